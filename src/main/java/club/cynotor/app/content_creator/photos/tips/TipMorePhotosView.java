/*
 * Shows a swipe hint: an arrow that slides left and back without end, above a white speech bubble
 * with a line of blue text. When the width is not exact, onMeasure sets the arrow's resting offset
 * to two thirds of its width. After its delay, showAfter animates that offset to 0 and back and
 * redraws on each frame. Detaching from the window marks the view released so a pending showAfter
 * does nothing. release frees the arrow and the bubble bitmap shared by every instance.
 */
package club.cynotor.app.content_creator.photos.tips;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

public class TipMorePhotosView extends View {
    private static final int edgeMargin = ScreenUtils.dpToPx(20);
    /**
     * The arrow's shift beyond edgeMargin; initialOffset is the resting value. If the width is
     * measured exactly, onMeasure never sets either one, both stay 0, and the arrow does not move.
     */
    private float currentOffset, initialOffset;
    private Bitmap arrowBitmap;
    private int textWidth, arrowWidth, arrowHeight;
    private ValueAnimator bounceAnimator;
    private Paint textPaint;
    private boolean started;
    /**
     * Set on detach; once true, a pending showAfter callback returns without starting.
     */
    private boolean released;
    private BubbleDrawable bubble;
    /**
     * A static cache separate from the label tip's. Release on one instance frees it for all of
     * them, and the next draw renders it again.
     */
    private static Bitmap cachedBubble = null;
    // Renders the bubble once into a bitmap shared by all instances.
    private static Bitmap toBitmap(BubbleDrawable d) {
        if (cachedBubble == null) {
            cachedBubble = Bitmap.createBitmap(d.getBubbleWidth(), d.getBubbleHeight(),
                    d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(cachedBubble);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
        }
        return cachedBubble;
    }
    public TipMorePhotosView(Context context) {
        this(context, null);
    }
    public TipMorePhotosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ScreenUtils.spToPx(14));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Resources resources = context.getResources();
        textPaint.setColor(resources.getColor(R.color.bn_blue_normal));
        arrowBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_tips_more_photos);
        arrowWidth = arrowBitmap.getWidth();
        arrowHeight = arrowBitmap.getHeight();
        String text = "左滑可编辑下一张照片";
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textWidth = bounds.right - bounds.left;
        bubble = new BubbleDrawable();
    }
    public void release() {
        // Acts only after showAfter has run; before that, the bitmaps stay.
        if (started) {
            if (bounceAnimator != null) {
                bounceAnimator.cancel();
            }
            setVisibility(GONE);
            setVisibility(GONE);
            if (arrowBitmap != null) {
                arrowBitmap.recycle();
                arrowBitmap = null;
            }
            if (cachedBubble != null) {
                cachedBubble.recycle();
                cachedBubble = null;
            }
        }
    }
    public void showAfter(int delay) {
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                started = true;
                setVisibility(VISIBLE);
                // Keyframes run rest, 0, rest. A 30 px arrow has a resting offset of 20 px, so the
                // offset goes 20 → 0 → 20 px in each 1060 ms cycle.
                bounceAnimator = ObjectAnimator.ofFloat(new float[]{initialOffset, 0.0f, initialOffset});
                bounceAnimator.setDuration(1060);
                bounceAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                bounceAnimator.setInterpolator(new DecelerateInterpolator());
                bounceAnimator.start();
                bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame moves the arrow and redraws the view.
                        currentOffset = (float)animation.getAnimatedValue();
                        invalidate();
                    }
                });
            }
        }, delay);
    }
    /**
     * A showAfter still pending when the screen goes away no longer starts the endless animator.
     */
    @Override
    protected void onDetachedFromWindow() {
        released = true;
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arrowBitmap != null && !arrowBitmap.isRecycled()) {
            // The arrow is drawn at the top, edgeMargin plus the animated offset in from the left
            // edge.
            canvas.drawBitmap(arrowBitmap, currentOffset + edgeMargin, 0, null);
        }
        Bitmap bmp = toBitmap(bubble);
        // The bubble is centered at the bottom, and the text is centered on a baseline 17 dp above
        // the bottom.
        float x = (getWidth() - bubble.getBubbleWidth())/2;
        float y = getHeight() - bubble.getBubbleHeight();
        canvas.drawBitmap(bmp, x, y, null);
        String text = "左滑可编辑下一张照片";
        x = (getWidth() - textWidth)/2;
        y = getHeight() - ScreenUtils.dpToPx(17);
        canvas.drawText(text, x, y, textPaint);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        boolean exactly = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        if (!exactly) {
            // The width fits the arrow at its farthest point. A 30 px arrow gives offset 20 and
            // width 20 + 30 + 20 dp of margin, widened to the bubble width when that is larger.
            float offset = arrowWidth*2.0f/3.0f;
            initialOffset = offset;
            currentOffset = offset;
            w = (int) (offset + arrowWidth + edgeMargin);
            if (w <= bubble.getBubbleWidth()) {
                w = bubble.getBubbleWidth();
            }
        }
        int h = MeasureSpec.getSize(heightMeasureSpec);
        exactly = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        if (!exactly) {
            // The arrow sits directly above the bubble, with no gap.
            h = arrowHeight + bubble.getBubbleHeight();
        }
        setMeasuredDimension(w, h);
    }
}
