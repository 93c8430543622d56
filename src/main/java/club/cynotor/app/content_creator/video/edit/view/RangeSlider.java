/*
 * Keeps the trim range as two fractions of the view width, left and right, which move only through
 * touch or reset, and draws masks, frame lines, handle icons and the progress line from them in
 * onDraw. A press picks the nearer handle, moves keep the two handles at least two handle widths
 * apart, and only the release reports the new range. The playback position is set from outside,
 * and it is drawn only while it lies inside the range.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ScreenUtils;

/**
 * Trim strip overlay. Two handles mark the kept range as fractions 0..1 of the clip, the area
 * outside it is masked, and a line shows the playback position. Releasing a handle reports the
 * range to the RangeChangeListener.
 */
public class RangeSlider extends View {
    /**
     * Read once from the application context when the class loads; the maskColor1 attribute can
     * override it per view.
     */
    private static final int defaultMaskColor = AppContext.getContext().getResources().getColor(R.color.white60);

    /**
     * Each icon is drawn inside the range at its handle, which is why the handles keep two widths
     * apart.
     */
    private final static int handleWidth = ScreenUtils.dpToPx(14);

    public interface RangeChangeListener {
        void onRangeChanged(float left, float right);
    }

    private float left = 0f;
    private float right = 1f;
    private float progressPos = 0f;
    /**
     * -1 none, 0 left handle, 1 right handle.
     */
    private int dragging = -1;

    private Paint maskPaint;
    private Paint framePaint;
    private Paint progressPaint;
    private Drawable leftIcon;
    private Drawable rightIcon;
    private RangeChangeListener rangeChangeListener;

    public RangeSlider(Context context) {
        this(context, null);
    }

    public RangeSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSlider, 0, 0);
        maskPaint = new Paint();
        maskPaint.setColor(a.getColor(R.styleable.RangeSlider_maskColor1, defaultMaskColor));
        maskPaint.setAntiAlias(true);
        a.recycle();

        framePaint = new Paint();
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(ScreenUtils.dpToPx(2));

        progressPaint = new Paint();
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStrokeWidth(ScreenUtils.dpToPx(2));

        leftIcon = context.getResources().getDrawable(R.mipmap.ic_video_cut_arrow_left);
        rightIcon = context.getResources().getDrawable(R.mipmap.ic_video_cut_arrow_right);
    }

    public void setRangeChangeListener(RangeChangeListener listener) {
        rangeChangeListener = listener;
    }

    /**
     * Playback position as a fraction of the whole clip, clamped to 0..1.
     */
    public void setProgressPos(float pos) {
        progressPos = Math.max(0f, Math.min(1f, pos));
        invalidate();
    }

    /**
     * Puts both handles back at the ends.
     */
    public void reset() {
        // Does not call the range listener; callers that need the new range report it themselves.
        left = 0f;
        right = 1f;
        progressPos = 0f;
        invalidate();
    }

    private float toX(float fraction) {
        // Uses the measured width, so all fractions map to 0 before the first measure.
        return fraction * getMeasuredWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getMeasuredHeight();
        float lx = toX(left);
        float rx = toX(right);
        // Masks only the parts outside the range; the kept segment stays unmasked.
        canvas.drawRect(0, 0, lx, height, maskPaint);
        canvas.drawRect(rx, 0, getMeasuredWidth(), height, maskPaint);
        // Frame lines sit 1px inside the top and bottom edges so the 2dp stroke is not cut off
        // completely.
        canvas.drawLine(lx, 1, rx, 1, framePaint);
        canvas.drawLine(lx, height - 1, rx, height - 1, framePaint);
        leftIcon.setBounds((int) lx, 0, (int) lx + handleWidth, height);
        leftIcon.draw(canvas);
        rightIcon.setBounds((int) rx - handleWidth, 0, (int) rx, height);
        rightIcon.draw(canvas);
        float px = toX(progressPos);
        // A playback position outside the kept range is not drawn.
        if (px >= lx && px <= rx) {
            canvas.drawLine(px, 0, px, height, progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getMeasuredWidth();
        // Before measurement there is no width to map touches onto, so the gesture is refused.
        if (width <= 0) return false;
        float fraction = Math.max(0f, Math.min(1f, event.getX() / width));
        // The handles may not come closer than two handle widths.
        float minGap = Math.min(1f, 2f * handleWidth / width);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer handle follows the finger.
                dragging = Math.abs(fraction - left) <= Math.abs(fraction - right) ? 0 : 1;
                // No break: the press moves the handle like a move.
            case MotionEvent.ACTION_MOVE:
                if (dragging == 0) {
                    left = Math.min(fraction, right - minGap);
                    // right - minGap can be below 0 when the gap is large, so left is pulled back
                    // to the start.
                    if (left < 0) left = 0;
                } else if (dragging == 1) {
                    right = Math.max(fraction, left + minGap);
                    if (right > 1) right = 1;
                }
                invalidate();
                break;
            // The range is reported once per gesture, on release or cancel; moves only redraw.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != -1 && rangeChangeListener != null) {
                    rangeChangeListener.onRangeChanged(left, right);
                }
                dragging = -1;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view after the press.
        return true;
    }
}
