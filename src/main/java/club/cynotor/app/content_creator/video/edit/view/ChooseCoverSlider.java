/*
 * Draws a horizontal cover-frame picker: a thumb icon of fixed width that the user drags along the
 * view, with a mask paint covering the strip on either side of the thumb. Touch events move the
 * thumb's center and clamp it. When the finger lifts, the position becomes a fraction from 0 to 1,
 * which is passed to the hosting ActivityEditVideo to fetch that frame. The view's context must
 * therefore be an ActivityEditVideo.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.ActivityEditVideo;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ScreenUtils;

public class ChooseCoverSlider extends View {
    private static final int defaultMaskColor = AppContext.getContext().getResources().getColor(R.color.white60);

    /**
     * Thumb width in pixels; half of it keeps the thumb's center clear of both edges so the icon
     * never leaves the view.
     */
    private final static int thumbWidth = ScreenUtils.dpToPx(42);

    /**
     * Center of the thumb in view pixels. Touch handling keeps it between thumbWidth / 2 and the
     * measured width minus thumbWidth / 2.
     */
    private int cursorX = 0;

    private Paint maskPaint;

    private Drawable selectedIcon;

    public ChooseCoverSlider(Context context) {
        super(context);
    }

    public ChooseCoverSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Starts with the thumb flush against the left edge, which maps to fraction 0.
        cursorX = thumbWidth / 2;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSlider, 0, 0);
        maskPaint = new Paint();
        maskPaint.setColor(a.getColor(R.styleable.RangeSlider_maskColor1, defaultMaskColor));
        maskPaint.setAntiAlias(true);

        selectedIcon = context.getResources().getDrawable(R.drawable.ic_filter_selected);

        // The attributes are read into maskPaint before the TypedArray is recycled, since a
        // recycled array must not be read again.
        a.recycle();
    }

    public ChooseCoverSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void reset(){
        // Returns the thumb to the left edge and asks the activity for the frame at fraction 0, so
        // the frame shown matches the thumb.
        cursorX = thumbWidth / 2;
        ((ActivityEditVideo) getContext()).getFrameAt(0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingTop = ScreenUtils.dpToPx(2);
        // Masks from the left edge up to the thumb's left side, inset 2 dp at top and bottom; the
        // right-hand mask below mirrors it.
        canvas.drawRect(0, paddingTop, cursorX - thumbWidth / 2, getMeasuredHeight() - paddingTop, maskPaint);
        canvas.drawRect(cursorX + thumbWidth / 2, paddingTop, getMeasuredWidth(), getMeasuredHeight() - paddingTop, maskPaint);
        // Unlike the masks, the icon spans the full height.
        selectedIcon.setBounds(cursorX - thumbWidth / 2, 0, cursorX + thumbWidth / 2, getMeasuredHeight());
        selectedIcon.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This case has no break, so it runs into ACTION_MOVE, which takes the same x and
                // clamps it.
                cursorX = (int) event.getX();

            case MotionEvent.ACTION_MOVE:
                cursorX = (int) event.getX();
                // With thumbWidth 126 px and width 1080, the center is held within 63..1017.
                if(cursorX < thumbWidth / 2)
                    cursorX = thumbWidth / 2;
                if(cursorX > getMeasuredWidth() - thumbWidth / 2)
                    cursorX = getMeasuredWidth() - thumbWidth / 2;
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The track usable for the center is the width minus one thumb. With the numbers
                // above, cursorX 540 gives (540 - 63) / 954 = 0.5.
                float percent = (float)(cursorX - thumbWidth / 2) / (getMeasuredWidth() - thumbWidth);
                ((ActivityEditVideo)getContext()).getFrameAt(percent);
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture, including ACTION_UP.
        return true;
    }
}
