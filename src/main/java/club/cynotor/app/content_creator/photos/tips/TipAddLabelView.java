/*
 * Shows a tap hint: an icon that fades in while shrinking from 1.2x scale, then a pulsing white
 * ring under it, above a white speech bubble carrying a line of blue text. show waits 500 ms and
 * starts the icon animator. When that animator ends, bitmapShown switches onDraw from the scaled
 * copy to the original icon plus ring, and the endless wave animator begins. The animators reach
 * the view through setters named by property strings. release stops everything and frees the
 * bitmaps, including the bubble bitmap shared by every instance.
 */
package club.cynotor.app.content_creator.photos.tips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

public class TipAddLabelView extends View {
    /**
     * Top of the icon; the ring center and the measured height are both derived from it.
     */
    private static final int iconTop = ScreenUtils.dpToPx(20);
    /**
     * scaledBitmap is a scaled copy of iconBitmap, rebuilt on each scale step and drawn only until
     * the icon animator ends.
     */
    private Bitmap iconBitmap, scaledBitmap;
    private Paint textPaint;
    private BubbleDrawable bubble;
    private int blueColor, whiteColor;
    private int iconWidth, iconHeight;
    private int circleX, circleY, circleRadius, waveAlpha;
    private int textWidth;
    private AnimatorSet bitmapAnimator, waveAnimator;
    /**
     * Static, so one rendered bubble serves every instance. A release in any instance frees it for
     * all of them, and the next draw renders it again.
     */
    private static Bitmap cachedBubble = null;
    private Matrix scaleMatrix = new Matrix();
    private boolean bitmapShown = false;
    private boolean shown = false;
    /**
     * Incremented by each show and each release, so only the latest pending show callback acts.
     */
    private int showToken = 0;
    // Renders the bubble once into a bitmap shared by all instances.
    private static Bitmap toBitmap(BubbleDrawable d) {
        if (cachedBubble == null) {
            // Sized from the bubble's own width and height. The drawable reports translucent, so
            // ARGB_4444 is the config chosen.
            cachedBubble = Bitmap.createBitmap(d.getBubbleWidth(), d.getBubbleHeight(),
                    d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(cachedBubble);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
        }
        return cachedBubble;
    }
    public TipAddLabelView(Context context) {
        this(context, null);
    }
    public TipAddLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_tips_click);
        iconWidth = iconBitmap.getWidth();
        iconHeight = iconBitmap.getHeight();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ScreenUtils.spToPx(14));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Resources resources = context.getResources();
        blueColor = resources.getColor(R.color.bn_blue_normal);
        whiteColor = resources.getColor(R.color.white);
        String text = "点击任意位置添加标签";
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Measured once so onDraw can center the text at (view width − text width) / 2.
        textWidth = bounds.right - bounds.left;
        bubble = new BubbleDrawable();
        // Both animators are built here but started only from show. Over 500 ms, the icon goes
        // from 1.2x to 1.0x scale and from alpha 0 to 255.
        animateBitmap(1.2f, 1.0f, 255);
        // The ring grows from 13 dp to 40 dp while fading from alpha 128 to 0, every 800 ms, with
        // no end.
        animateWave(ScreenUtils.dpToPx(13), ScreenUtils.dpToPx(40), 128);
    }
    private void animateBitmap(float startScale, float endScale, int endAlpha) {
        // ObjectAnimator finds setBitmapScale and setBitmapAlpha by reflection from these names,
        // so renaming those setters stops the animation without a compile error.
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(this, "BitmapScale", startScale, endScale);
        ObjectAnimator alphaAnim= ObjectAnimator.ofInt(this, "BitmapAlpha", 0, endAlpha);
        bitmapAnimator = new AnimatorSet();
        bitmapAnimator.playTogether(scaleAnim, alphaAnim);
        bitmapAnimator.setDuration(500);
        bitmapAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bitmapShown = true;
                // This listener is the only place the wave animator is started.
                waveAnimator.start();
            }
        });
    }
    private void animateWave(int startRadius, int endRadius, int endAlpha) {
        ObjectAnimator radAnim = ObjectAnimator.ofInt(this, "WaveRadius", startRadius, endRadius);
        radAnim.setRepeatMode(ValueAnimator.RESTART);
        radAnim.setRepeatCount(ObjectAnimator.INFINITE);
        ObjectAnimator alphaAnim = ObjectAnimator.ofInt(this, "WaveAlpha", endAlpha, 0);
        alphaAnim.setRepeatMode(ValueAnimator.RESTART);
        alphaAnim.setRepeatCount(ObjectAnimator.INFINITE);
        waveAnimator = new AnimatorSet();
        waveAnimator.playTogether(radAnim, alphaAnim);
        waveAnimator.setDuration(800);
        waveAnimator.setInterpolator(new AccelerateInterpolator());
    }
    /**
     * release() cancels a pending task; it frees resources only after this delayed task has set
     * shown.
     */
    public void show() {
        // Capturing the token lets a later show or release cancel this one. For example, show
        // takes token 1, release raises showToken to 2 before 500 ms pass, and the callback sees 1
        // ≠ 2 and returns.
        final int token = ++showToken;
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != showToken) {
                    return;
                }
                shown = true;
                setVisibility(VISIBLE);
                bitmapAnimator.start();
            }
        }, 500);
    }
    public void release() {
        showToken++;
        if (shown) {
            setVisibility(GONE);
            // Ending the icon animator while it runs fires its end listener, which starts the
            // wave. That is why the wave animator is ended after it.
            bitmapAnimator.end();
            waveAnimator.end();
            if (iconBitmap != null) {
                iconBitmap.recycle();
                iconBitmap = null;
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
            if (cachedBubble != null) {
                cachedBubble.recycle();
                cachedBubble = null;
            }
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the icon animator ends, the scaled copy is drawn with textPaint so it picks up
        // the animated alpha. Afterwards, the original icon is drawn with the ring behind it.
        if (bitmapShown) {
            textPaint.setColor(whiteColor);
            // setColor also replaces the paint's alpha, so waveAlpha has to be applied after the
            // white color.
            textPaint.setAlpha(waveAlpha);
            canvas.drawCircle(circleX, circleY, circleRadius, textPaint);
            if (iconBitmap != null && !iconBitmap.isRecycled()) {
                canvas.drawBitmap(iconBitmap, (getWidth() - iconWidth)/2, iconTop, null);
            }
        } else {
            if (scaledBitmap != null) {
                // Keeps the scaled icon centered on the unscaled one. At 1.2x, a 50 px icon
                // becomes 60 px, the offset is 10, and the copy is drawn 5 px higher.
                int offset = scaledBitmap.getHeight() - iconHeight;
                canvas.drawBitmap(scaledBitmap, (getWidth() - scaledBitmap.getWidth())/2, iconTop - offset/2, textPaint);
            }
        }
        Bitmap bmp = toBitmap(bubble);
        // The bubble sits centered at the bottom, and the text baseline is 17 dp above the view's
        // bottom, inside the bubble.
        canvas.drawBitmap(bmp, (getWidth() - bubble.getBubbleWidth())/2, getHeight() - bubble.getBubbleHeight(), null);
        String text = "点击任意位置添加标签";
        // Setting the color here also resets the alpha left over from the ring and the icon fade.
        textPaint.setColor(blueColor);
        canvas.drawText(text, (getWidth() - textWidth)/2, getHeight() - ScreenUtils.dpToPx(17), textPaint);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The ring center sits 3 dp right of the view's center and 23 dp below the icon top; it is
        // recomputed on every layout.
        circleX = getWidth()/2 + ScreenUtils.dpToPx(3);
        circleY = iconTop + ScreenUtils.dpToPx(23);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        boolean exactly = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        if (!exactly) {
            // Without an exact width, the view is as wide as the wider of the icon and the bubble.
            w = iconWidth > bubble.getBubbleWidth() ? iconWidth : bubble.getBubbleWidth();
        }
        int h = MeasureSpec.getSize(heightMeasureSpec);
        exactly = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;
        if (!exactly) {
            // Without an exact height, the view stacks the top gap, the icon and the bubble.
            h = iconHeight + bubble.getBubbleHeight() + iconTop;
        }
        setMeasuredDimension(w, h);
    }
    public void setBitmapAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        invalidate();
    }
    public void setBitmapScale(float scale) {
        scaleMatrix.setScale(scale, scale);
        // Frees the previous copy unless createBitmap handed back the icon itself, then builds a
        // new copy at the current scale.
        if (scaledBitmap != null && scaledBitmap != iconBitmap) {
            scaledBitmap.recycle();
        }
        // Once release has cleared the icon, scale steps stop producing copies.
        if (iconBitmap != null) {
            scaledBitmap = Bitmap.createBitmap(iconBitmap, 0, 0, iconWidth, iconHeight, scaleMatrix, true);
        }
        invalidate();
    }
    public void setWaveAlpha(int alpha) {
        waveAlpha = alpha;
        invalidate();
    }
    public void setWaveRadius(int radius) {
        circleRadius = radius;
        invalidate();
    }
}
