/*
 * Abstract video player view that inflates the player layout, wires its controls and turns taps,
 * double taps and seek-bar drags into play, pause, seek and like actions. Subclasses supply the
 * engine through startPlay, pausePlay, resumePlay, stopPlay and seekTo, and report back by calling
 * updateProgress, showLoading, hideLoading and onPlayEnd. The started, playing, ended and seeking
 * flags decide what a tap or an engine report does. Full screen works by moving contentContainer
 * out of this view into the activity's content view and back, while the progress controls hide
 * themselves three seconds after playback starts or resumes.
 */
package club.cynotor.app.core.ui.widget.videoplayer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.LikeAnimatorContainer;
import club.cynotor.base.util.ThreadUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.Locale;

/**
 * 视频播放器基类
 */

public abstract class BaseVideoPlayer extends FrameLayout implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Shared log tag, also used by subclasses for their own messages.
     */
    protected static final String TAG = "STBaseVideoPlayer";

    protected TXCloudVideoView videoView;
    protected SimpleDraweeView coverImage;
    protected SeekBar progressBar;
    protected TextView durationText;

    protected ImageView playIcon;
    protected ImageView loadingIcon;
    protected ImageView fullScreenIcon;
    protected ImageView backIcon;

    private LikeAnimatorContainer likeContainer;
    protected FrameLayout contentContainer;


    private GestureDetector gestureDetector;
    /**
     * Called from onDoubleTap immediately after the like animation is started, not from inside the
     * container.
     */
    private LikeAnimatorContainer.FinishListener likeListener;
    private boolean likeEnabled;
    /**
     * Wall-clock millis of the last progress refresh, used to throttle UI updates to one per 500
     * ms.
     */
    private long lastUpdateTime;
    /**
     * Starts true and is cleared by the first fadeOutCover, so the cover fades at most once per
     * instance.
     */
    private boolean coverFadeNeeded = true;

    /**
     * Separates the first play (startPlayback) from a later resume in togglePlayPause; release
     * resets it.
     */
    private boolean started;
    private boolean playing;
    /**
     * Set by onPlayEnd and not cleared in this class, after which showLoading does nothing.
     */
    private boolean ended;
    /**
     * True while the user drags the seek bar; it stops engine progress from moving the thumb under
     * the finger.
     */
    private boolean seeking;

    private static final int SCREEN_MODE_NORMAL = 0;
    private static final int SCREEN_MODE_FULL = 1;
    private static final int SCREEN_MODE_FLOATING = 2;
    /**
     * Decides where contentContainer lives: NORMAL inside this view, FULL or FLOATING inside the
     * activity's content view.
     */
    private int screenMode = SCREEN_MODE_NORMAL;


    public BaseVideoPlayer(@NonNull Context context) {
        this(context, null);
    }

    public BaseVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoPlayer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attaching with this as root must happen before initViews, which looks up the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.layout_video_player, this);
        initViews();
    }

    private void initViews() {
        contentContainer = (FrameLayout) findViewById(R.id.fl_container);
        videoView = (TXCloudVideoView) findViewById(R.id.tx_video_view);
        coverImage = (SimpleDraweeView) findViewById(R.id.iv_video_cover);

        progressBar = (SeekBar) findViewById(R.id.sb_video_progress);
        durationText = (TextView) findViewById(R.id.tv_video_duration);
        playIcon = (ImageView) findViewById(R.id.iv_video_play_status);
        loadingIcon = (ImageView) findViewById(R.id.iv_video_play_loading);
        fullScreenIcon = (ImageView) findViewById(R.id.iv_full_screen);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        likeContainer = (LikeAnimatorContainer) findViewById(R.id.fl_like_animator);

        // Only touches on the video surface go to the gesture detector; icons and the seek bar use
        // their own listeners.
        videoView.setOnTouchListener(this);
        playIcon.setOnClickListener(this);
        fullScreenIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        gestureDetector = new GestureDetector(getContext(), this, null);
        // With a double-tap listener set, a single tap reaches onSingleTapConfirmed only once the
        // double-tap window has passed, so a double tap does not also toggle playback.
        gestureDetector.setOnDoubleTapListener(this);
    }

    private void startPlayback() {
        // Flags are set before startPlay so togglePlayPause treats any later tap as pause rather
        // than as a second start.
        started = true;
        playing = true;
        playIcon.setVisibility(INVISIBLE);

        scheduleHideControls();

        startPlay();

        Log.d(TAG, "onStart");
    }

    private void showControls() {
        progressBar.setVisibility(VISIBLE);
        durationText.setVisibility(VISIBLE);
        // Cancels a pending hide so the controls stay up while paused.
        ThreadUtils.removeCallbacks(hideControlsTask);
    }

    private void scheduleHideControls() {
        ThreadUtils.postDelayed(hideControlsTask, 3000);
    }

    public void enterFullScreen() {
        backIcon.setVisibility(VISIBLE);

        // A repeated call only re-shows the back icon; the view tree is changed once per entry.
        if (screenMode != SCREEN_MODE_FULL) {
            WindowUtils.hideStatusBar(getContext());
            WindowUtils.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ViewGroup parent = (ViewGroup) WindowUtils.getActivity(getContext()).findViewById(android.R.id.content);

            // The container is removed from whichever parent currently holds it, this view in
            // normal mode or the content view in floating mode, before it is added to the content
            // view at full size.
            if (screenMode == SCREEN_MODE_FLOATING) {
                parent.removeView(contentContainer);
            } else {
                removeView(contentContainer);
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            parent.addView(contentContainer, params);
            screenMode = SCREEN_MODE_FULL;
            fullScreenIcon.setSelected(true);
        }
    }

    protected abstract void seekTo(int playTime);

    /**
     * The three values are treated as whole seconds: duration, current position and buffered
     * position. Any buffered content fades the cover, even when the throttle skips the redraw.
     */
    protected void updateProgress(int playDuration, int playTime, int playEnableTime) {
        if (playEnableTime > 0) {
            fadeOutCover();
        }

        if (shouldUpdateProgress()) {
            progressBar.setMax(playDuration);
            progressBar.setProgress(playTime);
            progressBar.setSecondaryProgress(playEnableTime);
            int leftTime = playDuration - playTime;
            // Shows time remaining, e.g. duration 125 and playTime 20 leave 105, shown as 01:45.
            durationText.setText(String.format(Locale.CHINA, "%02d:%02d", leftTime / 60, leftTime % 60));

            Log.d(TAG, "duration = " + playDuration + ", playTime = " + playTime + ", playEnableTime = " + playEnableTime);
        }
    }


    /**
     * Hides only the seek bar and time text; it first removes any other queued copy of itself.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (hideControlsTask != null) {
                ThreadUtils.removeCallbacks(hideControlsTask);
            }
            if (progressBar != null) {
                progressBar.setVisibility(INVISIBLE);
            }
            if (durationText != null) {
                durationText.setVisibility(INVISIBLE);
            }
        }
    };

    public void setFullScreenVisible(boolean visible) {
        fullScreenIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The back icon is hidden in every mode, but true is returned, and the container moved back
     * into this view, only when leaving full screen.
     */
    public boolean exitFullScreen() {
        backIcon.setVisibility(GONE);
        boolean success = false;
        if (screenMode == SCREEN_MODE_FULL) {
            WindowUtils.showStatusBar(getContext());
            WindowUtils.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ViewGroup parent = (ViewGroup) WindowUtils.getActivity(getContext()).findViewById(android.R.id.content);
            parent.removeView(contentContainer);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(contentContainer, params);
            screenMode = SCREEN_MODE_NORMAL;
            success = true;
            fullScreenIcon.setSelected(false);

        }
        return success;
    }

    /**
     * Returns true only when the player was floating; the container is put back into this view at
     * full size.
     */
    public boolean exitFloatingMode() {
        boolean success = false;
        if (screenMode == SCREEN_MODE_FLOATING) {
            ViewGroup parent = (ViewGroup) WindowUtils.getActivity(getContext()).findViewById(android.R.id.content);
            parent.removeView(contentContainer);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(contentContainer, params);
            screenMode = SCREEN_MODE_NORMAL;
            success = true;
        }
        return success;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_video_play_status) {
            togglePlayPause();
        } else if (id == R.id.iv_full_screen) {
            if (isFullScreen()) {
                exitFullScreen();
            } else {
                enterFullScreen();
            }
        } else if (id == R.id.iv_back) {
            exitFullScreen();
        }
    }

    /**
     * Three cases: not started calls startPlayback, started but paused calls resumePlayback,
     * playing calls pausePlayback.
     */
    protected void togglePlayPause() {
        if (!playing) {
            if (!started) {
                startPlayback();
            } else {
                resumePlayback();
            }
        } else {
            pausePlayback();
        }
    }

    public void resumePlayback() {
        playing = true;
        playIcon.setVisibility(INVISIBLE);

        scheduleHideControls();
        resumePlay();

        Log.d(TAG, "onResume");
    }

    public void pausePlayback() {
        playing = false;
        playIcon.setVisibility(VISIBLE);

        showControls();
        pausePlay();
        Log.d(TAG, "onPause");
    }

    /**
     * Clearing started makes the next toggle go through startPlayback and startPlay again instead
     * of resuming.
     */
    public void release() {
        playing = false;
        started = false;

        videoView.onDestroy();

        stopPlay();
        Log.d(TAG, "onDestroy");
    }

    public boolean isFullScreen() {
        return screenMode == SCREEN_MODE_FULL;
    }

    public boolean isFloating() {
        return screenMode == SCREEN_MODE_FLOATING;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        togglePlayPause();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // The like effect needs both a logged-in user and setLikeClickEnable(true); a double tap
        // is consumed either way.
        if (ToolbarActivity.isLoggedInOrPrompt()) {
            if (likeEnabled) {
                likeContainer.showLike(event.getX(), event.getY());
                if (likeListener != null) {
                    likeListener.onFinish();
                }
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Returns false while seeking or within 500 ms of the last accepted call, e.g. accepted at
     * 1000 ms, then 1300 is refused and 1500 accepted. Math.abs also lets a clock that moved
     * backwards by 500 ms or more pass.
     */
    protected boolean shouldUpdateProgress() {
        boolean updateProgress = false;
        if (!seeking) {
            long now = System.currentTimeMillis();
            if (Math.abs(now - lastUpdateTime) >= 500) {
                lastUpdateTime = now;
                updateProgress = true;
            }
        }
        return updateProgress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        ThreadUtils.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        // Resetting the timestamp holds off engine updates for 500 ms so the thumb is not pulled
        // back before the seek applies.
        lastUpdateTime = System.currentTimeMillis();
        // Controls stay visible after a seek while paused, matching pausePlayback.
        if (playing) {
            scheduleHideControls();
        }
        seekTo(seekBar.getProgress());
    }

    /**
     * Cover alpha goes from 1 to 0 over 200 ms; the view stays in the layout, only transparent.
     */
    protected void fadeOutCover() {
        if (coverFadeNeeded) {
            coverFadeNeeded = false;
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(coverImage, "alpha", 1.0f, 0.0f);
            objectAnimator.setDuration(200);
            objectAnimator.start();
        }
    }

    protected void hideLoading() {
        loadingIcon.setVisibility(INVISIBLE);
        // clearAnimation stops the endless rotation started by showLoading; hiding the view alone
        // would not end it.
        loadingIcon.clearAnimation();
    }

    protected void onPlayEnd() {
        ended = true;
        // ended is set before resumePlay, so loading events that follow no longer show the
        // spinner.
        resumePlay();
    }

    protected void showLoading() {
        if (!ended) {
            loadingIcon.setVisibility(VISIBLE);
            // Spins around the icon's own centre, one full turn every 800 ms, restarting forever
            // until hideLoading.
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lin = new LinearInterpolator();
            rotateAnimation.setInterpolator(lin);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
            rotateAnimation.setDuration(800);
            loadingIcon.startAnimation(rotateAnimation);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    protected abstract void startPlay();

    protected abstract void pausePlay();

    protected abstract void resumePlay();

    protected abstract void stopPlay();


    public void setCoverUri(String coverUri) {
        // Null or empty URIs are ignored, leaving any earlier cover in place.
        if (!TextUtils.isEmpty(coverUri)) {
            coverImage.setImageURI(coverUri);
            Log.d(TAG, "coverUri = " + coverUri);
        }
    }

    public void setLikeClickEnable(boolean likeEnable) {
        likeEnabled = likeEnable;
        // Disabling also hides the like container as well as blocking the double-tap effect.
        likeContainer.setVisibility(likeEnable ? VISIBLE : GONE);
    }

    public void setOnLikeClickListener(LikeAnimatorContainer.FinishListener listener) {
        this.likeListener = listener;
    }

}
