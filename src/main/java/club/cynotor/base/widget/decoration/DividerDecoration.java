/*
 * Paints a solid horizontal line along the bottom edge of each attached RecyclerView child except
 * the last, inset by the parent's side padding and the given margins.
 */
package club.cynotor.base.widget.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private int height;
    private int leftMargin;
    private int rightMargin;
    private Paint paint;

    public DividerDecoration(int color, int height, int leftMargin, int rightMargin) {
        this.height = height;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        paint = new Paint();
        paint.setColor(color);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int childCount = parent.getChildCount();
        final int left = parent.getPaddingLeft() + leftMargin;
        final int right = parent.getWidth() - parent.getPaddingRight() - rightMargin;
        // Stopping at childCount - 1 leaves the last attached child without a line.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            // The line covers the child's own bottom pixels because this class adds no item
            // offsets; for example, height 2 and bottom 100 fill the rows from 98 to 100.
            c.drawRect(left, child.getBottom() - height, right, child.getBottom(), paint);
        }
    }
}
