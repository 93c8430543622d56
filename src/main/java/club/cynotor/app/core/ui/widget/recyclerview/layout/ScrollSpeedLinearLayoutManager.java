/*
 * Makes smooth scrolling slower than LinearLayoutManager's default by using a custom
 * LinearSmoothScroller. The scroller still relies on this layout manager to work out which
 * direction leads to the target position.
 */
package club.cynotor.app.core.ui.widget.recyclerview.layout;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class ScrollSpeedLinearLayoutManager extends LinearLayoutManager {



    public ScrollSpeedLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * 重写该方法,达到使滑动速度变慢的效果
     *
     * @param recyclerView recyclerView
     * @param state        state
     * @param position     目标位置
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built for each call and started toward the requested position.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            // Returns milliseconds per pixel; at 160 dpi this is 50/160 = 0.3125 ms, so 1000
            // pixels take about 312 ms, and denser screens get a smaller value per pixel.
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                //返回滑动一个pixel需要多少毫秒
                //这里指定返回50/densityDpi
                return 50f / displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Delegates to the enclosing layout manager so the scroller knows which way to
                // move toward the target.
                return ScrollSpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
