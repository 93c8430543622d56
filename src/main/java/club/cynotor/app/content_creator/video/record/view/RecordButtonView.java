/*
 * Builds a round record button from four stacked ImageViews, each centered in the frame, and
 * animates between an idle look and a recording look. Only the outer ring has a click listener.
 * onClick drops taps that come within 200 ms of the last accepted one and forwards the rest to the
 * listener; it does not change the look itself. The caller sets the look with showRecording or
 * showIdle. Each scales both rings together over 200 ms and swaps the icons and ring drawables
 * only when that animation ends.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.listener.RecordActionListener;
import club.cynotor.base.util.ScreenUtils;

public class RecordButtonView extends FrameLayout implements View.OnClickListener {

    private ImageView outerRing;
    private ImageView innerRing;
    private ImageView recordIcon;
    private ImageView pauseIcon;
    private RecordActionListener listener;
    /**
     * Holds the time in ms of the last accepted click. It starts at 0, so the first click always
     * passes the 200 ms check.
     */
    private long lastClickTime;

    public RecordButtonView(Context context) {
        this(context, null);
    }

    public RecordButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Children are added back to front: the outer ring is drawn lowest and the record icon on top.
     * The views above the ring get no listener, so taps on them fall through to the ring's click
     * handler.
     */
    private void initViews(Context context) {
        // 外环视图
        outerRing = new ImageView(context);
        outerRing.setId(R.id.btn_video_controller);
        outerRing.setImageResource(R.drawable.bg_recorder_start_outer);
        outerRing.setOnClickListener(this);
        addCentered(outerRing, ScreenUtils.dpToPx(100), ScreenUtils.dpToPx(100));
        // Starts at the idle target scale of 0.92, so the first showIdle animates to the same
        // value and nothing jumps.
        outerRing.setScaleX(0.92f);
        outerRing.setScaleY(0.92f);
        
        // 内环视图
        innerRing = new ImageView(context);
        innerRing.setImageResource(R.drawable.bg_recorder_start_inner);
        addCentered(innerRing, ScreenUtils.dpToPx(80), ScreenUtils.dpToPx(80));
        
        // 暂停图标
        pauseIcon = new ImageView(context);
        pauseIcon.setVisibility(View.INVISIBLE);
        pauseIcon.setImageResource(R.mipmap.ic_video_pause);
        addCentered(pauseIcon, ScreenUtils.dpToPx(36), ScreenUtils.dpToPx(36));
        
        // 拍摄图标
        recordIcon = new ImageView(context);
        recordIcon.setImageResource(R.mipmap.ic_video_record);
        addCentered(recordIcon, ScreenUtils.dpToPx(36), ScreenUtils.dpToPx(36));
    }

    private void addCentered(View v, int width, int height) {
        // LayoutParams here resolves to FrameLayout.LayoutParams, and its gravity field is what
        // centers each child inside the button.
        LayoutParams params = new LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        addView(v, params);
    }

    /**
     * 按照录制状态播放动画
     */
    private void animateRecordState(boolean isRecording) {
        // Idle targets are outer 0.92 and inner 1.0; recording swaps them to outer 1.0 and inner
        // 0.9. Each animator below gets only an end value, so it starts from the ring's current
        // scale, and asking for the state already shown animates nothing visible.
        float outerScale = 0.92f;
        float innerScale = 1.0f;

        if (isRecording) {
            innerScale = 0.9f;
            outerScale = 1.0f;
        }

        AnimatorSet anim = new AnimatorSet();
        // 外环动画
        ObjectAnimator outerX = ObjectAnimator.ofFloat(outerRing, "scaleX", outerScale);
        ObjectAnimator outerY = ObjectAnimator.ofFloat(outerRing, "scaleY", outerScale);
        // The pivot is set to the measured center of each ring, so scaling grows and shrinks
        // around the middle of the button.
        outerRing.setPivotX(outerRing.getMeasuredWidth() / 2);
        outerRing.setPivotY(outerRing.getMeasuredHeight() / 2);
        outerRing.invalidate();

        // 内环动画
        ObjectAnimator innerX = ObjectAnimator.ofFloat(innerRing, "scaleX", innerScale);
        ObjectAnimator innerY = ObjectAnimator.ofFloat(innerRing, "scaleY", innerScale);
        innerRing.setPivotX(innerRing.getMeasuredWidth() / 2);
        innerRing.setPivotY(innerRing.getMeasuredHeight() / 2);
        innerRing.invalidate();

        // All four scale animators start together and share the 200 ms linear timing set below.
        anim.play(innerX).with(innerY).with(outerX).with(outerY);
        anim.setDuration(200);
        anim.setInterpolator(new LinearInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Icons and drawables are swapped only after the scaling finishes, so for the 200
                // ms the old images are the ones being scaled.
                super.onAnimationEnd(animation);

                // 拍摄图标
                recordIcon.setVisibility(isRecording
                        ? View.INVISIBLE
                        : View.VISIBLE);
                // 暂停图标
                pauseIcon.setVisibility(isRecording
                        ? View.VISIBLE
                        : View.INVISIBLE);
                // 外环
                outerRing.setImageResource(isRecording
                        ? R.drawable.bg_recorder_stop_outer
                        : R.drawable.bg_recorder_start_outer);
                // 内环
                innerRing.setImageResource(isRecording
                        ? R.drawable.bg_recorder_stop_inner
                        : R.drawable.bg_recorder_start_inner);
            }
        });
        anim.start();
    }

    /**
     * 显示状态：录制中
     */
    public void showRecording() {
        animateRecordState(true);
    }

    /**
     * 显示状态：非录制状态
     */
    public void showIdle() {
        animateRecordState(false);
    }

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        // A tap that is dropped does not move lastClickTime. Example: accepted at 1000 ms, dropped
        // at 1150 ms (150 < 200), accepted again at 1250 ms (250 ≥ 200).
        if (time - lastClickTime < 200) {
            return;
        }

        lastClickTime = time;
        // With no listener set, the tap still updates lastClickTime but triggers nothing.
        if (listener != null) {
            listener.onAction();
        }
    }

    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }
}
