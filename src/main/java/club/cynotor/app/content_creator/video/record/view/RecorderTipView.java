/*
 * Sits above the preview as a control layer that shows fading titles and turns touches into camera
 * actions. showTip fades the titles in over 200 ms and then schedules hideTipTask two seconds
 * later. tipVisible records whether a tip is fully shown, so a new tip shown then only restarts
 * the timer instead of fading in again. showTipWithSlide slides the old text out on helperTitle
 * while the main title slides in. onTouch sends events with two or more fingers to the scale
 * detector and one-finger events to the gesture detector. Flings change filters, pinches update a
 * zoom clamped to 0..1, and taps outside the edge bands request focus, all through
 * RecorderControlListener.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.listener.RecorderControlListener;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

/**
 * 视频录制控制层
 */
public class RecorderTipView extends RelativeLayout implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

    // 录制控制视图层实现类
    private RecorderControlListener recorderView;

    // 动画控制类
    private AnimatorSet tipAnimator = new AnimatorSet();

    // 手势探测器
    private GestureDetector gestureDetector;

    // 缩放探测器
    private ScaleGestureDetector scaleDetector;

    // 主标题
    private TextView mainTitle;

    // 辅助标题
    private TextView helperTitle;

    // 副标题
    private TextView subTitle;

    // 上次点击事件 防抖
    private long lastTapTime;

    // 是否可见Tip
    private boolean tipVisible;

    //录制模式 用于判断是否区分横竖屏
    private int mode;

    // 录制比例
    private int aspectRatio;

    // 当前缩放比例 范围0~1
    private float scaleFactor;

    // 上次手势缩放因子
    private float previousScaleFactor;

    // 隐藏Task
    private Runnable hideTipTask = new Runnable() {
        @Override
        public void run() {
            // Only the main title and subtitle fade out; helperTitle is left as it is. Starting at
            // 1f snaps both to full opacity first.
            ObjectAnimator mTitleAlphaAnimator = ObjectAnimator.ofFloat(mainTitle, "alpha", 1f, 0f);
            ObjectAnimator mSubTitleAlphaAnimator = ObjectAnimator.ofFloat(subTitle, "alpha", 1f, 0f);
            // Storing the fade in tipAnimator lets a later showTip or release cancel it as the
            // current animation.
            tipAnimator = new AnimatorSet();
            tipAnimator.play(mTitleAlphaAnimator).with(mSubTitleAlphaAnimator);
            tipAnimator.setDuration(200);
            tipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // With tipVisible false, the next showTip fades in from 0 instead of just
                    // restarting the timer.
                    tipVisible = false;
                    ThreadUtils.removeCallbacks(hideTipTask);
                }
            });
            tipAnimator.start();
        }
    };

    public RecorderTipView(Context context) {
        this(context, null);
    }

    public RecorderTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderTipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTextViews(context);
        initGestures(context);
    }

    /**
     * 初始化文字视图
     */
    private void initTextViews(Context context) {

        // mainTitle and helperTitle get their position only from setAspectRatio; until then
        // RelativeLayout leaves them at the top-left.
        mainTitle = new TextView(context);
        mainTitle.setId(R.id.tv_tips_main_view);
        mainTitle.setTextSize(44);
        mainTitle.setTextColor(getResources().getColor(R.color.white));
        mainTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mainTitle.setShadowLayer(ScreenUtils.dpToPx(8), 0, 0, getResources().getColor(R.color.black40));
        addView(mainTitle);

        // helperTitle has no text until showTipWithSlide copies the old main text into it.
        helperTitle = new TextView(context);
        helperTitle.setId(R.id.tv_tips_main_helper_view);
        helperTitle.setTextSize(44);
        helperTitle.setTextColor(getResources().getColor(R.color.white));
        helperTitle.setTypeface(Typeface.DEFAULT_BOLD);
        helperTitle.setShadowLayer(ScreenUtils.dpToPx(8), 0, 0, getResources().getColor(R.color.black40));
        addView(helperTitle);

        // The subtitle's BELOW rule ties it to mainTitle's id, so it follows wherever
        // setAspectRatio places the main title.
        subTitle = new TextView(context);
        subTitle.setId(R.id.tv_tips_sub_view);
        subTitle.setTextSize(14);
        subTitle.setTextColor(getResources().getColor(R.color.white));
        subTitle.setTypeface(Typeface.DEFAULT_BOLD);
        subTitle.setShadowLayer(ScreenUtils.dpToPx(4), 0, 0, getResources().getColor(R.color.black40));

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, R.id.tv_tips_main_view);
        params.setMargins(0, ScreenUtils.dpToPx(5), 0, 0);
        addView(subTitle, params);
    }

    /**
     * 初始化手势
     */
    private void initGestures(Context context) {
        // The view listens to its own touches, and setGestureEnable turns gestures off by swapping
        // this listener for null.
        this.setOnTouchListener(this);

        /*
         * 手势探测器 缩放探测器
         */
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * 释放资源
     */
    public void release() {

        // Dropping the callback makes any later fling, pinch or tap reach nothing.
        if (recorderView != null) {
            recorderView = null;
        }

        if (tipAnimator != null) {
            // Cancelling a running animator still fires its end listener, which can post
            // hideTipTask; the removal below runs afterwards and clears that post.
            tipAnimator.cancel();
        }

        if (hideTipTask != null) {
            ThreadUtils.removeCallbacks(hideTipTask);
            hideTipTask = null;
        }
    }

    /**
     * 设置录制模式
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 显示Tip
     *
     * @param flash  是否在副标题两侧显示箭头
     */
    public void showTip(String tip, String subTip, boolean flash) {
        //空判断
        if (TextUtils.isEmpty(tip)) {
            // A null or empty tip leaves the current text, alpha and timers untouched.
            return;
        }
        mainTitle.setText(tip);
        // Arrows appear only when subTip is non-empty and flash is true; an empty subTip clears
        // both the text and the drawables.
        if (!TextUtils.isEmpty(subTip)) {
            subTitle.setText(subTip);
            Drawable mLeftDrawable = null;
            Drawable mRightDrawable = null;

            if (flash) {
                mLeftDrawable = getResources().getDrawable(R.mipmap.ic_video_cut_arrow_left);
                mRightDrawable = getResources().getDrawable(R.mipmap.ic_video_cut_arrow_right);
            }
            subTitle.setCompoundDrawablesWithIntrinsicBounds(mLeftDrawable, null, mRightDrawable, null);
            subTitle.setCompoundDrawablePadding(ScreenUtils.dpToPx(10));
        } else {
            subTitle.setText("");
            subTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        // If the tip is already shown, the titles snap to full opacity, any fade-out is stopped
        // and the 2 s hide is rescheduled. Example: fully shown at 200 ms with the hide due at
        // 2200; a new tip at 1500 moves the hide to 3500.
        if (tipVisible) {
            mainTitle.setAlpha(1);
            subTitle.setAlpha(1);
            tipAnimator.cancel();
            // The removal comes after cancel, because a cancelled animation's end listener can
            // still post or change state.
            ThreadUtils.removeCallbacks(hideTipTask);
            ThreadUtils.postDelayed(hideTipTask, 2000);

        } else {
            // This path covers the first show and any show after a fade-out finished; the new fade
            // always starts from alpha 0.
            tipAnimator.cancel();
            ThreadUtils.removeCallbacks(hideTipTask);
            ObjectAnimator mainTitleAnim = ObjectAnimator.ofFloat(mainTitle, "alpha", 0, 1);
            ObjectAnimator subTitleAnim = ObjectAnimator.ofFloat(subTitle, "alpha", 0, 1);
            tipAnimator = new AnimatorSet();
            tipAnimator.play(mainTitleAnim).with(subTitleAnim);
            tipAnimator.setDuration(200);
            tipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    tipVisible = true;
                    // The 2 s countdown starts only once the fade-in is complete, so a tip is on
                    // screen for about 2.2 s in total.
                    ThreadUtils.postDelayed(hideTipTask, 2000);
                }
            });
            tipAnimator.start();
        }
    }

    public void showTipWithSlide(String tip, String subTip, boolean flash, boolean isRight) {
        //空判断
        if (TextUtils.isEmpty(tip)) {
            return;
        }
        // If there is no previous text there is nothing to slide out, so this falls back to a
        // plain showTip.
        if (TextUtils.isEmpty((String) mainTitle.getText())) {
            showTip(tip, subTip, flash);
            return;
        }
        // If the old tip has already faded to 0, helperTitle is not made visible or refilled, so
        // only the new text is seen sliding in.
        if (mainTitle.getAlpha() > 0) {
            helperTitle.setText(mainTitle.getText());
            helperTitle.setVisibility(View.VISIBLE);
        }
        // With isRight, the old text leaves to the left while the new one enters from the right.
        // Example: width 1080 moves the helper 0 → -1080 and the main title 1080 → 0; false
        // mirrors both.
        ObjectAnimator helperTranslationAnim = ObjectAnimator.ofFloat(helperTitle, "translationX", 0, isRight ? -getMeasuredWidth() : getMeasuredWidth());
        ObjectAnimator mainTranslationAnim = ObjectAnimator.ofFloat(mainTitle, "translationX", isRight ? getMeasuredWidth() : -getMeasuredWidth(), 0);
        AnimatorSet translationAnimatorSet = new AnimatorSet();
        translationAnimatorSet.play(helperTranslationAnim).with(mainTranslationAnim);
        translationAnimatorSet.setDuration(200);
        translationAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Resetting the helper to its centered position and hiding it readies it for the
                // next slide.
                helperTitle.setTranslationX(0f);
                helperTitle.setVisibility(View.INVISIBLE);
            }
        });
        translationAnimatorSet.start();
        // showTip runs while the slide is already going, so the text swap and the fade-in or timer
        // restart overlap the movement.
        showTip(tip, subTip, flash);
    }

    /**
     * 以下为实现自定义手势 以及录制缩放
     */

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Without a callback, a fling is ignored.
        if (recorderView == null) {
            return false;
        }
        // A fling counts only when X movement dominates and exceeds 50 px.
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        boolean isHorizontal = Math.abs(dx) > Math.abs(dy);
        // Moving the finger right (dx > 50) selects the previous filter and moving left selects
        // the next. Example: dx 120, dy 30 gives previous; dx 60, dy 80 does nothing because
        // vertical movement is larger.
        if (dx > 50 && isHorizontal) {
            recorderView.onPreviousFilter();
        } else if (dx < -50 && isHorizontal) {
            recorderView.onNextFilter();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        return;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Adds the change in the detector's factor since the last event and keeps scaleFactor
        // across pinches. Example: previous 1.00 and now 1.05 adds 0.05.
        scaleFactor += scaleDetector.getScaleFactor() - previousScaleFactor;
        previousScaleFactor = scaleDetector.getScaleFactor();

        // Clamps to 0..1. Example: 0.98 + 0.05 = 1.03 is stored as 1.
        if (scaleFactor < 0) {
            scaleFactor = 0;
        }
        if (scaleFactor > 1) {
            scaleFactor = 1;
        }
        if (recorderView != null) {
            recorderView.onZoomChanged(scaleFactor);
        }
        // Returning false keeps ScaleGestureDetector measuring from the span at the start of the
        // pinch, so getScaleFactor grows over the whole gesture; that is why onScale subtracts the
        // previous value.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Records the factor at the start of the pinch as the baseline for the first onScale
        // difference.
        previousScaleFactor = scaleDetector.getScaleFactor();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        return;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        return;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e1) {
        // Uses the same 200 ms throttle as the record button; a tap that is dropped does not
        // update lastTapTime.
        long timestamp = System.currentTimeMillis();

        //点击间隔200ms
        if (timestamp - lastTapTime < 200) {
            return false;
        } else {
            lastTapTime = timestamp;
        }

        boolean canFocus = true;

        // Mode 2 checks the raw x position and other modes check raw y. Example for other modes on
        // a 1920 px high screen at density 3: taps above 240 px or below 1920 - 528 = 1392 px do
        // not focus.
        if (mode != 2) {
            if (e1.getRawY() < ScreenUtils.dpToPx(80)
                    || e1.getRawY() > ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(176)) {
                canFocus = false;
            }
        } else {
            if (e1.getRawX() < ScreenUtils.dpToPx(80)
                    || e1.getRawX() > ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(176)) {
                canFocus = false;
            }
        }

        if (canFocus && recorderView != null) {
            // Band checks use raw screen coordinates, but focus gets view-local ones, which match
            // the preview because both views share size and margin.
            recorderView.focusAt((int) e1.getX(), (int) e1.getY());
        }

        return canFocus;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Events go to only one detector, chosen by pointer count, so a one-finger stream and a
        // pinch never feed the same detector.
        if (event.getPointerCount() >= 2) {
            //检测缩放手势
            scaleDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 1) {
            gestureDetector.onTouchEvent(event);
        }

        // Always consuming the event keeps the whole gesture stream coming, whatever the
        // detectors' callbacks return.
        return true;
    }

    /*****************************Tip布局相关*********************************/

    /**
     * 设置当前视频取景比例
     */
    public void setAspectRatio(int ratio) {
        // Fresh params are built on every call, so rules and margins from the previous ratio are
        // dropped.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switch (ratio) {
            case 1://正方形
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;

            case 2://16:9
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;

            case 3://9:16
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Depends on the previous ratio. Example at 1080x1920: coming from 2 gives a top
                // margin of 378 px, otherwise 672 px. Before the first call aspectRatio is 0, so
                // the height-based branch is used.
                if (aspectRatio == 2) {
                    // 之前是:16:9, 切换到9:16
                    params.setMargins(0, (int) (ScreenUtils.getScreenWidth() * 0.35f), 0, 0);
                } else {
                    // 之前是其他比例, 切换到9:16
                    params.setMargins(0, (int) (ScreenUtils.getScreenHeight() * 0.35f), 0, 0);
                }
                break;
        }

        // Both titles get the same rules and margins, so the helper overlaps the main title exactly
        // during a slide.
        mainTitle.setLayoutParams(params);
        helperTitle.setLayoutParams(new LayoutParams(params));
        // Saving the ratio after the layout means the next call sees this one as the previous
        // ratio.
        aspectRatio = ratio;
    }

    public void setGestureEnable(boolean enable) {
        // Disabling gestures only detaches the listener; scaleFactor and lastTapTime keep their
        // values for when it is enabled again.
        this.setOnTouchListener(enable ? this : null);
    }

    public void setIRecorderViewImpl(RecorderControlListener impl) {
        this.recorderView = impl;
    }
}
