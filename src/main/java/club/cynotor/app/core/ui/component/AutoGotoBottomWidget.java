package club.cynotor.app.core.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AutoGotoBottomWidget extends FrameLayout {
    public AutoGotoBottomWidget(Context context) {
        super(context);
    }

    public AutoGotoBottomWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the widget down so its bottom meets the parent's bottom edge, keeping its measured height.
     * The parent must be a ViewGroup.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewGroup parent = (ViewGroup)getParent();
        int maxOffset = parent.getHeight();

        // pin the widget to the parent's bottom edge
        if (bottom < maxOffset) {
            bottom = maxOffset;
            top = bottom - getMeasuredHeight();
            super.layout(left, top, right, bottom);
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }

    }
}
