package club.cynotor.app.core.permission.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * GridView that measures the height of all its rows instead of a bounded viewport, so every row is
 * shown.
 */
public class WrapHeightGridView extends GridView {

    /**
     * True from onMeasure until the next onLayout.
     */
    public boolean measuring;

    /**
     * Instantiates a new wrap height GridView.
     *
     * @param context
     *            the context
     */
    public WrapHeightGridView(final Context context) {
        super(context);
    }

    /**
     * Instantiates a new wrap height GridView.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public WrapHeightGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new wrap height GridView.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public WrapHeightGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        measuring = false;
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The two leftmost bits in the height measure spec have
        // a special meaning, hence we can't use them to describe height.
        measuring = true;
        // Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits. AT_MOST
        // lets the grid take the full height of its rows.
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
