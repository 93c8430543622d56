/*
 * Draws a pulsing tap target of up to three concentric circles whose radii and view alpha follow a
 * progress value. mainAnimator plays an idle animation, then an exit animation. Idle waits 800 ms,
 * then runs 0 → 1 → 0.6 over 1 s; exit runs 0.6 → 1 over 600 ms. Each update sets progress and
 * stage and redraws. The exit's end listener restarts the sequence, so after startAnimation it
 * repeats while the view is attached. Detaching cancels the loop, and attaching again resumes it.
 */
package club.cynotor.app.content_creator.photos.tips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;

public class TipsThreeCircle extends View {
    /**
     * Drives both the circle radii and the view alpha.
     */
    private float progress;
    private int phase = 0;
    private AnimatorSet idleSet = new AnimatorSet(), exitSet = new AnimatorSet();
    private Handler handler = new Handler();
    /**
     * 0 while idle plays and 1 during exit; it decides whether onDraw paints the outer circle.
     */
    private int stage = 0;
    /**
     * In dp. Each circle grows from this radius toward its own target as progress nears 1.
     */
    private float baseRadius = 4;
    /**
     * looping records that startAnimation was called, so a reattach can resume. detached keeps the
     * end listener from restarting the loop.
     */
    private boolean looping, detached;
    AnimatorSet mainAnimator = new AnimatorSet();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TipsThreeCircle(Context context) {
        super(context);
        setupAnimations();
    }

    public TipsThreeCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAnimations();
    }

    private void setupAnimations() {
        ValueAnimator idleAnimation = ValueAnimator.ofFloat(0.0f, 1.0f, 0.6f);
        ValueAnimator exitAnimation = ValueAnimator.ofFloat(0.6f, 1.0f);
        idleAnimation.setDuration(1000);
        idleAnimation.setStartDelay(800);
        idleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                stage = 0;
                invalidate();
            }
        });
        exitAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                stage = 1;
                invalidate();
            }
        });
        exitAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Restarting the whole sequence when exit ends makes the loop endless while the view
                // is attached, and each round waits the 800 ms start delay again.
                if (!detached) {
                    mainAnimator.start();
                }
            }
        });
        exitAnimation.setDuration(600);
        mainAnimator.playSequentially(idleAnimation, exitAnimation);
    }

    public void startAnimation() {
        looping = true;
        mainAnimator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        // isStarted prevents a second start when the loop is already running.
        if (looping && !mainAnimator.isStarted()) {
            mainAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set before cancel, because cancelling can fire the exit animation's end listener, which
        // would otherwise restart the loop at once.
        detached = true;
        mainAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cenX = getMeasuredWidth() / 2;
        float cenY = getMeasuredHeight() / 2;
        // The view alpha follows progress, so the target fades in from clear during idle and ends
        // fully opaque at the end of exit.
        setAlpha(progress);
        if (stage == 1) {
            paint.setColor(getContext().getResources().getColor(R.color.black20));
            // The outer circle grows toward 30 dp only during exit. At progress 0.6 it is 4 + 26 ×
            // 0.6 = 19.6 dp, and at 1.0 it is 30 dp.
            canvas.drawCircle(cenX, cenY, ScreenUtils.dpToPx(baseRadius + (30.0f - baseRadius) * progress), paint);
            paint.setColor(getContext().getResources().getColor(R.color.black50));
            // Middle circle up to 18 dp, then a white inner circle up to 8 dp drawn on top.
            canvas.drawCircle(cenX, cenY, ScreenUtils.dpToPx(baseRadius + (18.0f - baseRadius) * progress), paint);
            paint.setColor(getContext().getResources().getColor(R.color.white));
            canvas.drawCircle(cenX, cenY, ScreenUtils.dpToPx(baseRadius + (8.0f - baseRadius) * progress), paint);
        } else {
            paint.setColor(getContext().getResources().getColor(R.color.black20));
            // During idle, the outer circle has radius 0, so only the middle and inner circles
            // show.
            canvas.drawCircle(cenX, cenY, 0, paint);
            paint.setColor(getContext().getResources().getColor(R.color.black50));
            canvas.drawCircle(cenX, cenY, ScreenUtils.dpToPx(baseRadius + (18.0f - baseRadius) * progress), paint);
            paint.setColor(getContext().getResources().getColor(R.color.white));
            canvas.drawCircle(cenX, cenY, ScreenUtils.dpToPx(baseRadius + (8.0f - baseRadius) * progress), paint);
        }
    }
}
