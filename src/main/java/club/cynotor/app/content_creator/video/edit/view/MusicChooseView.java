/*
 * Shows a horizontally scrolling strip of rounded bars standing for a music track, with a fixed
 * window centered in the view marking the part to keep. The strip is the window width times
 * musicLength / selectLength wide, so its scroll position maps linearly onto start time. Dragging
 * scrolls through a Scroller; on release it either flings or reports at once. computeScroll moves
 * the view, and once scrolling stops it reports start and end in milliseconds to the
 * RangedChangedListener. scrollOffset holds a saved position that notifyRangeChanged(true)
 * restores. A track shorter than the window ignores touches and is reported whole.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import club.cynotor.base.util.ScreenUtils;

public class MusicChooseView extends View implements View.OnTouchListener {

    public interface RangedChangedListener {
        public void onRangeChanged(long start, long end);
    }

    Paint barPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int barWidth = ScreenUtils.dpToPx(2);
    private int barGap = ScreenUtils.dpToPx(2);

    /**
     * Bar heights in dp, repeated in this order along the strip.
     */
    private int[] barHeights = new int[]{4, 4, 10, 16, 22, 26, 32, 28, 22, 16, 10, 4, 4};

    private long musicLength = 3 * 60 * 1000; // 3分钟的音乐
    private long selectLength = 30 * 1000; // 窗口长度

    /**
     * Width in pixels of the centered selection window; the strip's scale is derived from it.
     */
    private long cutViewWidth = ScreenUtils.dpToPx(200);

    RangedChangedListener rangedChangedListener;

    private int touchSlop; // 触发scroll的最小距离
    private int minFlingVelocity = 0; // 最小fling速度
    private int maxFlingVelocity; // 最大fling速度
    private VelocityTracker velocityTracker; // 随后速度的变化计算
    private Scroller scroller;
    private float lastTouchX = 0;
    private int cornerX = ScreenUtils.dpToPx(2);
    private int cornerY = ScreenUtils.dpToPx(2);
    /**
     * Number of bars, which sets how far the strip extends.
     */
    private long barCount = 0;
    /**
     * When set, the next time computeScroll finds the scroller idle it clears this instead of
     * reporting a range, so a restore does not produce an extra report.
     */
    private boolean needsInitialScroll = true;
    private boolean isDragging = false;
    /**
     * Saved scroll position in pixels, written by saveScrollOffset and cleared by
     * resetScrollOffset.
     */
    private int scrollOffset = 0;

    public MusicChooseView(Context context) {
        super(context);
        init();
    }

    public MusicChooseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void flingScroll(int velocityX) {
        // The scroller allows any x from 0 up, with no vertical movement; computeScroll applies
        // the upper limit.
        scroller.fling(getScrollX(), 0, velocityX, 0, 0, Integer.MAX_VALUE, 0, 0);
        invalidate();
    }

    private void smoothScrollTo(int xOffset, int yOffset) {
        int xOrigin = getScrollX();
        int yOrigin = getScrollY();
        // Zero-duration scroll: moves horizontally by xOffset at once
        scroller.startScroll(xOrigin, yOrigin, xOffset, 0, 0);
        invalidate();
    }

    private void init() {
        setOnTouchListener(this);
        scroller = new Scroller(getContext());

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // The cap is cut to an eighth of the system value so flings travel less far.
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 8;

        updateBarCount();
    }

    public void updateBarCount() {
        // Bars are 2 dp wide on a 4 dp stride. A short track fills just the window, e.g. 600 px
        // over 12 px per bar gives 50 bars. Otherwise the count scales with the length ratio:
        // 180000 / 30000 = 6, and 6 × 600 / 12 = 300 bars.
        if(musicLength < selectLength) {
            barCount = (long) (cutViewWidth / ScreenUtils.dpToPx(4));
        } else {
            barCount = (int)((musicLength * 1.0f / selectLength) * cutViewWidth / ScreenUtils.dpToPx(4));
        }
        invalidate();
    }

    public void notifyRangeChanged(boolean isFirst) {

        if(isFirst) {
            // Re-arms the skip flag, then jumps straight back to the saved offset.
            needsInitialScroll = true;
            smoothScrollTo(scrollOffset - getScrollX(), scroller.getCurrY());
        }
        // Nothing is reported while the view is GONE or has no listener; the restoring scroll
        // above still happens.
        if(getVisibility() == View.GONE) return;
        if(rangedChangedListener == null) return;
        // 计算需要的时间
        if(musicLength < selectLength) {
            rangedChangedListener.onRangeChanged(0, musicLength);
        } else {
            // Start = position / strip width × musicLength. With a 3600 px strip (6 × 600) and
            // 3-minute track, position 1800 gives 90000 ms and end 120000 ms. The end is capped at
            // musicLength. A restore uses the saved offset it just scrolled to; otherwise the
            // scroller's current x is used.
            long startValue = isFirst ? (long) (scrollOffset / ((musicLength * 1.0f / selectLength) * cutViewWidth) * musicLength)
                    : (long) (scroller.getCurrX() / ((musicLength * 1.0f / selectLength) * cutViewWidth) * musicLength);
            rangedChangedListener.onRangeChanged(startValue, Math.min(
                    musicLength, startValue + selectLength));
        }
    }

    /**
     * Reports from the saved offset with none of notifyRangeChanged's checks, so a listener must
     * already be set.
     */
    public void notifyRangeCurrent() {
         // 计算需要的时间
        if(musicLength < selectLength) {
            rangedChangedListener.onRangeChanged(0, musicLength);
        } else {
            long startValue = (long) (scrollOffset / ((musicLength * 1.0f / selectLength) * cutViewWidth) * musicLength);
            rangedChangedListener.onRangeChanged(startValue, Math.min(
                    musicLength, startValue + selectLength));
        }
    }

    public void saveScrollOffset() {
        scrollOffset = scroller.getCurrX();
    }

    @Override
    public void computeScroll() {
        // 先判断scroller是否完成了scroller过程
        if (scroller.computeScrollOffset()) {
            // The largest start position is one window short of the strip's end: (6 - 1) × 600 =
            // 3000 px in the example. Outside 0..that value the view is not moved and no redraw is
            // requested here.
            if (scroller.getCurrX() < 0
                    || ((musicLength * 1.0f / selectLength - 1) * cutViewWidth < scroller
                            .getCurrX())) {
                return;
            }
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else if(needsInitialScroll) {
            needsInitialScroll = false;
        } else if(!isDragging) {
            notifyRangeChanged(false);
        }
    }

    public void resetScrollOffset() {
        scrollOffset = 0;
    }

    public void prepareScroll() {
        needsInitialScroll = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int bottom = getMeasuredHeight();
        RectF bounds = new RectF();
        for(int i = 0; i < barCount; i++) {
            // Bars start at the left edge of the centered window and step by twice barWidth. Each
            // is centered vertically, with heights cycling through barHeights.
            bounds.left = (getMeasuredWidth() - cutViewWidth) / 2 + (2 * i) * barWidth;
            bounds.top = (bottom - ScreenUtils.dpToPx(barHeights[i % barHeights.length])) / 2;
            bounds.bottom = (ScreenUtils.dpToPx(barHeights[i % barHeights.length]) + bottom) / 2;
            bounds.right = bounds.left + barWidth;

            // Bars scrolled fully off the left are skipped; since x only grows, the first bar past
            // the right edge ends the loop.
            if(bounds.right - getScrollX() < 0)
                continue;
            if(bounds.left - getScrollX() > getMeasuredWidth())
                break;

            // Bars outside the centered window, after scrolling, get the lighter color; bars
            // inside are drawn opaque black.
            if(bounds.left - getScrollX() < (getMeasuredWidth() - cutViewWidth) / 2 || bounds.right - getScrollX() > (getMeasuredWidth() + cutViewWidth) / 2) {
                barPaint.setColor(0xFFD8D8D8);
            } else {
                barPaint.setColor(0xFF000000);
            }

            canvas.drawRoundRect(bounds, cornerX, cornerY, barPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A track no longer than the window cannot be scrolled, so touches are swallowed.
        if(musicLength < selectLength) return true;

        // 为touch事件enable相应的velocity追踪
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                isDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging right moves the content right, which lowers the scroll x, hence the
                // negated delta. Only the horizontal change is applied.
                smoothScrollTo((int) -(event.getX() - lastTouchX), (int) -event.getY());
                lastTouchX = event.getX();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                isDragging = false;

                VelocityTracker velTracker = velocityTracker;
                // Velocity is in pixels per second, capped at the reduced maximum.
                velTracker.computeCurrentVelocity(1000, (int) maxFlingVelocity);
                int initialVelocity = (int) velTracker.getXVelocity();
                if(Math.abs(initialVelocity) > minFlingVelocity) {
                    // The fling velocity is negated for the same reason as dragging and divided by
                    // 10 to shorten it. A slow release reports the range at once.
                    flingScroll(-initialVelocity / 10);
                } else {
                    notifyRangeChanged(false);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setMusicLength(long length) {
        musicLength = length;
    }

    public void setOnRangedChangedListener(RangedChangedListener listener) {
        rangedChangedListener = listener;
    }

    public void setVideoCutViewLength(int length) {
        cutViewWidth = length;
    }

    public void setVideoLength(long length) {
        // The window length is the video duration, so the bar count is rebuilt to match.
        selectLength = length;
        updateBarCount();
    }
}
