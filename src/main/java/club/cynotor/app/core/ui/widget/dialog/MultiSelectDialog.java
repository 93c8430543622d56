/*
 * A bottom-anchored dialog that shows one full-width tappable row per Item plus a cancel view, and
 * reports the tapped Item to a listener. Rows are built once in onCreate from the list given to
 * the constructor, so the list must be complete before the dialog is first shown. Each row carries
 * its Item as the view tag and shares one view id, which lets the single onClick tell rows from
 * the cancel view. Any tap on a row or on cancel dismisses the dialog, and a touch outside it does
 * nothing.
 */
package club.cynotor.app.core.ui.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;

public class MultiSelectDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Ids that callers compare against Item.id in their listener to learn which action was chosen.
     */
    public static final int ID_DELETE = 100;
    public static final int ID_EDIT = 101;
    public static final int ID_CUSTOM = 104;
    private ArrayList<Item> items;
    private OnItemSelectedListener listener;

    private LinearLayout container;

    public MultiSelectDialog(Context ctx, ArrayList<Item> items) {
        super(ctx, R.style.DialogTheme);
        this.items = items;
    }

    /**
     * Delete items are built with enabled false, so they are drawn in the dimmed text colour.
     */
    public static MultiSelectDialog.Item createDeleteItem() {
        return new MultiSelectDialog.Item(ID_DELETE,
                AppContext.getContext().getString(R.string.delete), false);
    }

    public static MultiSelectDialog.Item createDeleteItem(String text) {
        return new MultiSelectDialog.Item(ID_DELETE, text, false);
    }

    public static MultiSelectDialog.Item createEditItem() {
        return new MultiSelectDialog.Item(ID_EDIT,
                AppContext.getContext().getString(R.string.edit), true);
    }

    public static MultiSelectDialog.Item createEditItem(String text) {
        // Builds an enabled item with id 103 and the given text.
        return new MultiSelectDialog.Item(103, text, true);
    }

    public static MultiSelectDialog.Item createCustomItem(String text) {
        return new MultiSelectDialog.Item(ID_CUSTOM, text, true);
    }

    /**
     * Needs container, so it may only run from onCreate after the layout is inflated; a null or
     * empty list leaves only the cancel view.
     */
    private void addItems() {
        if (items == null || items.isEmpty()) return;

        for (Item item : items) {
            TextView tv = new TextView(getContext());
            tv.setText(item.text);
            tv.setTextSize(16);
            tv.setBackgroundResource(R.drawable.selector_bg_white);

            tv.setGravity(Gravity.CENTER);
            // enabled only changes the text colour here: a disabled row is drawn with alpha 0x8a
            // but still gets the click listener below.
            if (item.enabled)
                tv.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            else tv.setTextColor(Color.argb(0x8a, 0x33, 0x33, 0x33));

            // Every row gets the same id, so onClick recognises a row by id and reads the Item
            // back from the tag.
            tv.setId(R.id.dlg_multi_item);
            tv.setTag(item);

            tv.setOnClickListener(this);

            // Fixed 60dp row height at full container width.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(60)
            );

            container.addView(tv, param);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        listener = l;
    }

    /**
     * The listener runs before dismiss, so it sees the dialog still showing; with no listener a
     * row tap only dismisses.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            dismiss();
        } else if (id == R.id.dlg_multi_item) {
            if (listener != null) {
                Object tag = v.getTag();
                if (tag != null) {
                    listener.onItemSelected((Item) tag);
                }
            }

            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_multi_term, null);
        container = (LinearLayout) v.findViewById(R.id.ll_items);
        addItems();

        View cancel = v.findViewById(R.id.tv_cancel);
        cancel.setOnClickListener(this);

        getWindow().setGravity(Gravity.BOTTOM);

        // Width is the full screen width and, with BOTTOM gravity, the content sits as a sheet
        // along the bottom edge.
        setContentView(v, new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(), -1));
        setCanceledOnTouchOutside(false);
    }

    /**
     * Plain value holder; id is matched by the listener, text is the row label, enabled picks the
     * row colour.
     */
    public static class Item {
        public String text;
        public int id;
        public boolean enabled;

        public Item(int id, String text, boolean enabled) {
            this.id = id;
            this.text = text;
            this.enabled = enabled;
        }
    }

    public static interface OnItemSelectedListener {
        public void onItemSelected(MultiSelectDialog.Item item);
    }
}
