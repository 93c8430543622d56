/*
 * Draws one filled white circle at a given center and animates its radius and alpha so it repeats
 * as a ripple. configureWave must run before startWave or stopWave, because both call the
 * AnimatorSet that configureWave creates. Each property setter stores its value and invalidates
 * the view, and onDraw paints the circle with the latest values.
 */
package club.cynotor.app.core.content.overlay;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * WaveView.java
 * 水波效果
 */
public class WaveView extends View implements OverlayView{

    private Paint paint;
    private AnimatorSet waveAnimator;
    private int radius;
    private int alpha;
    private int centerX;
    private int centerY;
    private ArrowDirection direction;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    public void startWave() {
        waveAnimator.start();
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void configureWave(int initR, int finalR, int initA) {
        // ObjectAnimator finds setWaveRadius and setWaveAlpha by reflection from the names
        // "WaveRadius" and "WaveAlpha", so renaming those setters stops the animation.
        ObjectAnimator rda = ObjectAnimator.ofInt(this, "WaveRadius", new int[] {initR, finalR});
        rda.setRepeatCount(ValueAnimator.INFINITE);
        ObjectAnimator ada = ObjectAnimator.ofInt(this, "WaveAlpha", new int[] {initA, 0});
        ada.setRepeatCount(ValueAnimator.INFINITE);
        waveAnimator = new AnimatorSet();
        waveAnimator.playTogether(rda,ada);
        // Setting the duration on the set applies it to both children, so radius and alpha move
        // together over each 1300 ms cycle. For example, configureWave(10, 60, 255) grows the
        // circle from 10 to 60 px while it fades from 255 to 0.
        waveAnimator.setDuration(1300);
        waveAnimator.setInterpolator(new AccelerateInterpolator());
    }

    public void stopWave() {
        waveAnimator.end();
    }

    @Override
    public ArrowDirection getDirection() {
        return direction;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator exists only if configureWave has run before the view is detached.
        if (waveAnimator != null) {
            stopWave();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paint alpha takes values from 0 to 255, so the circle is fully transparent at the end of
        // each cycle.
        paint.setAlpha(alpha);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    public void setDirection(ArrowDirection direction) {
        this.direction = direction;
    }

    public void setWaveAlpha(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    public void setWaveRadius(int radius) {
        this.radius = radius;
        invalidate();
    }
}
