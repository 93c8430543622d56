/*
 * Draws a horizontal recording progress bar: closed segments laid end to end and scaled against
 * maxDuration, a growing current segment, a minimum-duration marker and a blinking cursor at the
 * end. While recording, callers pass the total elapsed time to setProgress. splitSegment closes
 * the current segment and appends a zero-length marker after it. markPendingSegment followed by
 * removeLastSegment grays out and then deletes the last clip. recordedDuration holds the sum of
 * the closed segments so setProgress can derive the current segment's length. The cursor blinks
 * every 500 ms between recordings and is drawn steadily once setProgress runs.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class RecorderProgressView extends View {

    private Paint progressPaint;
    private Paint disabledPaint;
    private Paint markerPaint;
    private Paint maskPaint;
    private int minMarkerColor;

    private ArrayList<Segment> segments;
    private Segment currentSegment;

    /**
     * Sum of the durations of the segments closed by splitSegment. removeLastSegment subtracts
     * from it, and setProgress subtracts it from the total to get the current segment's length.
     */
    private int recordedDuration;

    /**
     * Durations use the same unit as setProgress. The defaults of 20000 and 5000 apply when the
     * styled attributes are absent.
     */
    private int maxDuration;
    private int minDuration;

    private boolean blinkVisible = false;
    /**
     * Set by setProgress and cleared by splitSegment and reset. While it is true, the cursor is
     * drawn whatever the blink phase.
     */
    private boolean progressUpdated = false;
    /**
     * True after markPendingSegment, so setProgress knows to return the pending segment to
     * STATE_DONE.
     */
    private boolean hasPendingMark = false;

    /**
     * Reposts itself before invalidating, so the cursor keeps toggling every 500 ms until its
     * callbacks are removed.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            blinkVisible = !blinkVisible;
            ThreadUtils.postDelayed(blinkRunnable, 500L);
            RecorderProgressView.this.invalidate();
        }
    };

    public RecorderProgressView(Context context) {
        this(context, null);
    }

    public RecorderProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecorderProgressView, defStyleAttr, 0);
        maxDuration = a.getInteger(R.styleable.RecorderProgressView_maxDuration, 20000);
        minDuration = a.getInteger(R.styleable.RecorderProgressView_minDuration, 5000);
        a.recycle();

        initPaints();

    }

    private void initPaints() {
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(getResources().getColor(R.color.main_blue));

        disabledPaint = new Paint();
        disabledPaint.setAntiAlias(true);
        disabledPaint.setColor(getResources().getColor(R.color.bn_blue_disable));

        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(getResources().getColor(R.color.black_4d_30));

        minMarkerColor = getResources().getColor(R.color.white);

        segments = new ArrayList<>();
        currentSegment = new Segment();

        startBlink();
    }

    private void startBlink() {
        // Removing first stops repeated startBlink calls, such as one per splitSegment, from
        // stacking several cycles that would toggle the cursor faster.
        ThreadUtils.removeCallbacks(blinkRunnable);
        ThreadUtils.postDelayed(blinkRunnable, 500L);
    }

    private void stopBlink() {
        ThreadUtils.removeCallbacks(blinkRunnable);
    }

    private void releaseBlink() {
        stopBlink();
        blinkRunnable = null;
    }

    public void reset() {
        segments.clear();
        currentSegment = new Segment();
        recordedDuration = 0;
        progressUpdated = false;
        blinkVisible = false;
        hasPendingMark = false;
        invalidate();
    }

    /**
     * Only the codes 1, 2 and 3 are compared. A fromHeight of 1 starts at screen width plus 90dp.
     * A toHeight of 1 ends at screen width plus 90dp when coming from 3, or at screen height plus
     * 90dp when coming from 2. Every other position is 0, so going from 2 to 1 animates from 0 to
     * screenHeight + 90dp over 200 ms.
     */
    public void animateTranslationY(float fromHeight, float toHeight) {
        int fromY = 0;
        int toY = 0;
        if (fromHeight == 1) {
            fromY = ScreenUtils.getScreenWidth() + ScreenUtils.dpToPx(90);
        }
        if (toHeight == 1) {
            if (fromHeight == 3) {
                toY = ScreenUtils.getScreenWidth() + ScreenUtils.dpToPx(90);
            } else if (fromHeight == 2) {
                toY = ScreenUtils.getScreenHeight() + ScreenUtils.dpToPx(90);
            }
        }

        ValueAnimator animator = ValueAnimator.ofFloat(fromY, toY);
        animator.setTarget(this);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTranslationY((float) animation.getAnimatedValue());
            }
        });
        animator.start();
        Log.d("RecorderProgressView", "fromY = " + fromY + ", toY = " + toY);
    }

    /**
     * The list alternates recorded segment and marker. The new current segment has duration 0 and
     * state 0, so nothing is drawn for it until setProgress.
     */
    public void splitSegment() {
        progressUpdated = false;
        recordedDuration += currentSegment.duration;
        segments.add(currentSegment);

        Segment marker = new Segment();
        marker.state = STATE_MARKER;
        marker.duration = 0;
        segments.add(marker);

        currentSegment = new Segment();
        startBlink();
        invalidate();
    }

    public void markPendingSegment() {
        // The last entry is a marker, so the one before it is the most recent recorded segment.
        if (segments.size() >= 2) {
            segments.get(segments.size() - 2).state = STATE_PENDING;
            hasPendingMark = true;
            invalidate();
        }
    }

    public void removeLastSegment() {
        if (segments.size() >= 2) {
            segments.remove(segments.size() - 1);
            // The first remove drops the marker. This second remove returns the recorded segment,
            // whose duration is taken back out of the total.
            Segment last = segments.remove(segments.size() - 1);
            recordedDuration -= last.duration;
        }
        invalidate();
    }

    public void fadeIn() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0.f, 1.f);
        animator.setDuration(200);
        animator.start();
    }

    public void hide() {
        setAlpha(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBlink();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dark backdrop across the whole view, drawn before the segments so they sit on top.
        canvas.drawRect(0, 0, getRight(), getBottom(), maskPaint);

        int progress = 0;
        float from = 0;
        float to;
        for (Segment segment : segments) {
            // End x is the cumulative duration's share of maxDuration. For example, with
            // maxDuration 20000 and width 1000, a 5000 segment after 2000 of earlier progress ends
            // at 350.
            to = (float) (segment.duration + progress) / maxDuration * getWidth();
            switch (segment.state) {
                case STATE_DONE:
                    canvas.drawRect(from, 0, to, getHeight(), progressPaint);
                    break;
                case STATE_PENDING:
                    canvas.drawRect(from, 0, to, getHeight(), disabledPaint);
                    break;
                case STATE_MARKER:
                    markerPaint.setColor(getResources().getColor(R.color.white));
                    // A marker has duration 0, so from equals to. The rectangle reaches 2dp back
                    // into the previous segment to show a white divider.
                    canvas.drawRect(from - ScreenUtils.dpToPx(2), 0, to, getHeight(), markerPaint);
                    break;
            }

            progress += segment.duration;
            from = to;
        }

        if (currentSegment != null && currentSegment.duration != 0) {
            // The current segment is not in the list and is drawn after the closed ones. Advancing
            // from places the cursor at its end.
            canvas.drawRect(from, 0, from + (float) currentSegment.duration / maxDuration * getWidth(), getHeight(), progressPaint);
            from += (float) currentSegment.duration / maxDuration * getWidth();
        }

        // Minimum duration marker, shown until the recording reaches it
        if (currentSegment != null && currentSegment.duration + progress < minDuration) {
            markerPaint.setColor(minMarkerColor);
            // Fraction of the width where the minimum falls. For example, 5000 / 20000 = 0.25
            // gives a 4dp bar at a quarter of the width, hidden once the closed plus current
            // duration reaches minDuration.
            float minSegmentStart = (float) minDuration / maxDuration;
            canvas.drawRect(minSegmentStart * getWidth(), 0, minSegmentStart * getWidth() + ScreenUtils.dpToPx(4), getHeight(), markerPaint);
        }
        // Drawn at the live end of the progress, steadily while recording and on alternate blink
        // ticks otherwise.
        if (blinkVisible || progressUpdated) {
            markerPaint.setColor(getResources().getColor(R.color.white));
            canvas.drawRect(from, 0, from + ScreenUtils.dpToPx(4), getHeight(), markerPaint);
        }
    }

    public void setAspectRatio(int ratio) {
        // 1 switches to the background color mask and a darker minimum marker. 2 and 3 use the
        // same translucent black mask and white marker. Any other value only redraws.
        switch (ratio) {
            case 1: // 1:1
                maskPaint.setColor(getResources().getColor(R.color.background));
                minMarkerColor = getResources().getColor(R.color.black_38);
                break;
            case 2: // 16:9
                maskPaint.setColor(getResources().getColor(R.color.black_4d_30));
                minMarkerColor = getResources().getColor(R.color.white);
                break;
            case 3: // 9:16
                maskPaint.setColor(getResources().getColor(R.color.black_4d_30));
                minMarkerColor = getResources().getColor(R.color.white);
                break;
        }
        invalidate();
    }

    /**
     * Takes effect at the next draw, since no redraw is requested here.
     */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setMinDuration(int minDuration) {
        this.minDuration = minDuration;
    }

    private static final int STATE_DONE = 1;
    private static final int STATE_PENDING = 2;
    private static final int STATE_MARKER = 3;

    /**
     * progress is the total elapsed time, including closed segments. For example, with
     * recordedDuration 6000 and progress 8500, the current segment becomes 2500. The first pending
     * segment found is returned to STATE_DONE, which undoes markPendingSegment when recording
     * resumes.
     */
    public void setProgress(int progress) {
        progressUpdated = true;
        stopBlink();
        if (hasPendingMark) {
            for (Segment segment : segments) {
                if (segment.state == STATE_PENDING) {
                    segment.state = STATE_DONE;
                    hasPendingMark = false;
                    break;
                }
            }
        }
        currentSegment.state = STATE_DONE;
        currentSegment.duration = progress - recordedDuration;
        invalidate();
    }

    /**
     * A fresh instance has state 0, which matches no case in onDraw, so it is skipped until a
     * state is assigned.
     */
    private class Segment {
        int duration;
        int state;
    }

}
