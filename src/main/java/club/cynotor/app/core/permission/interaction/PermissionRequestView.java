/*
 * Builds the permission request panel by inflating a layout into this FrameLayout, and exposes
 * setters for its title, message, button listener, grid adapter and colors. Every constructor ends
 * in initViews, so the child views are found once and every setter can use them right away.
 * setStyle and setFilterColor cast the grid's adapter to PermissionAdapter. So setGridViewAdapter
 * must be given a PermissionAdapter before either of them is called with a value that passes its
 * checks.
 */
package club.cynotor.app.core.permission.interaction;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import club.cynotor.app.core.R;

/**
 * View to show the permission to user
 */
public class PermissionRequestView extends FrameLayout {

    private Button settingsButton;
    private TextView titleView;
    private TextView descView;
    /**
     * Grid of permission items. setStyle and setFilterColor expect its adapter to be a
     * PermissionAdapter.
     */
    private WrapHeightGridView gridView;
    private LinearLayout rootLayout;

    public PermissionRequestView(Context context) {
        this(context, null);
    }

    public PermissionRequestView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PermissionRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflating with this view as the parent attaches the layout as a child and returns this
        // view, so the lookups below search the inflated children.
        View root = View.inflate(getContext(), R.layout.permission_layout_dialog_request, this);
        titleView = (TextView) root.findViewById(R.id.tv_title);
        rootLayout = (LinearLayout) root.findViewById(R.id.layout_root);
        descView = (TextView) root.findViewById(R.id.tv_desc);
        settingsButton = (Button) root.findViewById(R.id.btn_goto_settings);
        gridView = (WrapHeightGridView) root.findViewById(R.id.grid_view_permission);
    }

    /**
     * set 1-dimension text data in grid view
     *
     * @param listAdapter adapter
     */
    public void setGridViewAdapter(ListAdapter listAdapter) {
        gridView.setAdapter(listAdapter);
    }

    /**
     * set grid view column number
     *
     * @param num number
     */
    public void setGridViewColumn(int num) {
        gridView.setNumColumns(num);
    }

    /**
     * Set message
     *
     * @param message message
     */
    public void setMessage(String message) {
        descView.setText(message);
    }

    /**
     * Set click listener
     *
     * @param listener listener on click listener
     */
    public void setOnButtonClickListener(OnClickListener listener) {
        settingsButton.setOnClickListener(listener);
    }

    /**
     * set style like text color
     *
     * @param styleRes style res id
     */
    public void setStyle(int styleRes) {
        // A styleRes of zero or less skips all styling and leaves the colors from the layout.
        if (styleRes > 0) {
            int[] sets = new int[]{
                    R.attr.PermissionMessageColor,
                    R.attr.PermissionTitleColor,
                    R.attr.PermissionItemTextColor,
                    R.attr.PermissionButtonTextColor,
                    R.attr.PermissionBackground,
                    R.attr.PermissionButtonBackground
            };
            // A new Theme is built from the resources, so the style is read without changing the
            // hosting activity's theme. Passing force as true lets the style's values win.
            Resources.Theme theme = getResources().newTheme();
            theme.applyStyle(styleRes, true);
            // Indices into typedArray follow the order of sets: 0 message color, 1 title, 2 item
            // text, 3 button text, 4 layout background, 5 button background.
            TypedArray typedArray = theme.obtainStyledAttributes(sets);
            // -1 is the default that marks a color as not set. It equals opaque white, so a style
            // that sets exactly white is treated the same as unset and not applied.
            int tvMessageColor = typedArray.getColor(0, -1);
            int tvTitleColor = typedArray.getColor(1, -1);
            int tvItemTextColor = typedArray.getColor(2, -1);
            int tvButtonTextColor = typedArray.getColor(3, -1);
            Drawable layoutBackground = typedArray.getDrawable(4);
            Drawable buttonBackground = typedArray.getDrawable(5);
            if (tvTitleColor != -1) {
                titleView.setTextColor(tvTitleColor);
            }
            if (layoutBackground != null) {
                rootLayout.setBackground(layoutBackground);
            }
            if (tvMessageColor != -1) {
                descView.setTextColor(tvMessageColor);
            }
            // Item text color goes to the adapter rather than to a view, because the adapter
            // creates the grid cells.
            if (tvItemTextColor != -1) {
                ((PermissionAdapter) (gridView.getAdapter())).setHighlightColor(tvItemTextColor);
            }
            if (buttonBackground != null) {
                settingsButton.setBackground(buttonBackground);
            }
            if (tvButtonTextColor != -1) {
                settingsButton.setTextColor(tvButtonTextColor);
            }
            // Recycled only after all six values are read; typedArray must not be used after this.
            typedArray.recycle();
        }
    }

    /**
     * set title
     *
     * @param title title
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * set color of the icon
     *
     * @param iconColor color
     */
    public void setFilterColor(int iconColor) {
        // -1 means no filter color and leaves the adapter's icons untouched.
        if (iconColor != -1) {
            ((PermissionAdapter) (gridView.getAdapter())).setIconColor(iconColor);
        }
    }
}
