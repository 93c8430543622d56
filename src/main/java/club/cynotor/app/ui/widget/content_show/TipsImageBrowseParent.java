/*
 * A full-screen overlay that walks the user through three image-browsing tips. Each tap on the
 * next button advances step; updateStep swaps the tip text and button label and starts that step's
 * visuals. After the last step the overlay hides itself and records 0 under a preference key.
 * Children are placed by hand in onLayout, relative to topOffset: the mask and next button sit
 * below it and the hints sit above it. Every touch reaching the overlay is consumed.
 */
package club.cynotor.app.ui.widget.content_show;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.photos.tips.BubbleDrawable;
import club.cynotor.app.content_creator.photos.tips.TipsThreeCircle;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.base.util.ScreenUtils;

public class TipsImageBrowseParent extends FrameLayout implements View
        .OnClickListener {

    private View mask;
    private Button nextButton;
    private TipsThreeCircle threeCircle;
    private TipStepOne indicationText;

    private BubbleDrawable tipDrawable;
    private ImageView indicateRight;
    private ImageView indicateLeft;
    /**
     * Tutorial position: 0 to 2 are tips, and 3 means finished.
     */
    private int step;
    /**
     * Vertical line in pixels that the whole layout is measured from; it is changed through
     * setTopOffset.
     */
    private int topOffset = 0;
    private String[] tips = {
            "双指操作可以放大图片",
            "单击可隐藏标签\n再次单击右出现标签哦!",
            "双击可为图片点赞"
    };

    public TipsImageBrowseParent(Context context) {
        super(context);
    }

    public TipsImageBrowseParent(Context context, AttributeSet attrs) {
        super(context, attrs);
        tipDrawable = new BubbleDrawable();
    }

    public TipsImageBrowseParent(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Step 2 only changes the text and the button label, so the circles started in step 1 stay
     * visible.
     */
    private void updateStep() {
        if (step == 3) {
            this.setVisibility(GONE);
            AppContext.getDefaultPreference().putInt("activity_news_image_tips", 0);
        } else {
            indicationText.setTextId(step);
            nextButton.setText(step == 2 ? "棒棒哒" : "下一步");
            switch (step) {
                case 0:
                    startIndicateAnimation();
                    break;
                case 1:
                    showCircleStep();
                    break;
            }
        }
    }

    private void startIndicateAnimation() {
        indicateRight.setVisibility(VISIBLE);
        indicateLeft.setVisibility(VISIBLE);
        threeCircle.setVisibility(GONE);
        // Each arrow grows horizontally from 0 to full width over 2 s and repeats forever (repeat
        // count -1). The right arrow is pinned at its left edge and the left arrow at its right
        // edge, so both grow outward from the center gap.
        ScaleAnimation rightAnimation = new ScaleAnimation(0, 1, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0f);
        rightAnimation.setDuration(2000);
        rightAnimation.setRepeatCount(-1);
        rightAnimation.setInterpolator(new AccelerateInterpolator());
        indicateRight.setAnimation(rightAnimation);
        rightAnimation.start();
        ScaleAnimation leftAnimation = new ScaleAnimation(0, 1, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF,
                0f);
        leftAnimation.setDuration(2000);
        indicateLeft.setAnimation(leftAnimation);
        leftAnimation.setRepeatCount(-1);
        leftAnimation.setInterpolator(new AccelerateInterpolator());
        leftAnimation.start();
        // The bubble pops in from its top center after an 1800 ms delay, overshooting over 300 ms,
        // and plays once.
        ScaleAnimation indicationAnimation = new ScaleAnimation(0, 1, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 0f);
        indicationAnimation.setDuration(300);
        indicationAnimation.setInterpolator(new OvershootInterpolator());
        indicationText.setAnimation(indicationAnimation);
        indicationAnimation.setRepeatCount(0);
        indicationAnimation.setStartOffset(1800);
        indicationAnimation.start();
    }

    /**
     * The looping arrow animations are cleared before the arrows are hidden, so they do not keep
     * running.
     */
    private void showCircleStep() {
        threeCircle.setVisibility(VISIBLE);
        indicateRight.clearAnimation();
        indicateLeft.clearAnimation();
        indicateRight.setVisibility(GONE);
        indicateLeft.setVisibility(GONE);
        threeCircle.startAnimation();
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, normally the main thread. The relayout runs after the current message.
     */
    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /**
     * Only the counter is reset here; the visuals stay at whatever step updateStep last applied.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        step = 0;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                step++;
                updateStep();
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Step 0 is shown as soon as the children exist. Every id looked up here must be present in
     * the inflated children, or the later calls fail.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mask = findViewById(R.id.mask);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);
        threeCircle = (TipsThreeCircle) findViewById(R.id.three_circle);
        indicationText = (TipStepOne) findViewById(R.id.indication_text);
        indicateLeft = (ImageView) findViewById(R.id.indicate_left);
        indicateRight = (ImageView) findViewById(R.id.indicate_right);

        updateStep();
    }

    /**
     * The next button sits 15 dp in from the right edge and 15 dp below topOffset. The tip bubble,
     * arrows and circles sit 104 dp, 129 dp and 189 dp above topOffset.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        //Layout mask
        mask.layout(0, topOffset, getMeasuredWidth(), getMeasuredHeight());

        //Layout Next Button
        nextButton.layout((getMeasuredWidth() - ScreenUtils.dpToPx(15)) -
                        nextButton
                                .getMeasuredWidth(),
                (topOffset + ScreenUtils.dpToPx(15)),
                (getMeasuredWidth() - ScreenUtils.dpToPx(15)),
                (topOffset + ScreenUtils.dpToPx(15))
                        + nextButton.getMeasuredHeight());
        indicationText.layout((getMeasuredWidth() - indicationText
                        .getMeasuredWidth()) / 2,
                topOffset - ScreenUtils.dpToPx(104),
                (getMeasuredWidth() - indicationText.getMeasuredWidth()) / 2
                        + indicationText.getMeasuredWidth(),
                topOffset - ScreenUtils.dpToPx(104) + indicationText
                        .getMeasuredHeight());
        // The arrows straddle the center with a 20 dp gap. With width 1080, a 60 px gap and 100 px
        // arrows, the left arrow spans x 410 to 510 and the right arrow spans 570 to 670.
        indicateLeft.layout((getMeasuredWidth() - indicateLeft.getMeasuredWidth() * 2 - ScreenUtils.dpToPx(20)) /
                        2,
                topOffset - ScreenUtils.dpToPx(129) - indicateLeft.getMeasuredHeight(),
                (getMeasuredWidth() - ScreenUtils.dpToPx(20)) / 2,
                topOffset - ScreenUtils.dpToPx(129));
        indicateRight.layout((getMeasuredWidth() + ScreenUtils.dpToPx(20)) /
                        2,
                topOffset - ScreenUtils.dpToPx(129) - indicateLeft.getMeasuredHeight(),
                (getMeasuredWidth() + ScreenUtils.dpToPx(20)) / 2 +
                        indicateRight.getMeasuredWidth(),
                topOffset - ScreenUtils.dpToPx(129));
        threeCircle.layout((getMeasuredWidth() - threeCircle
                        .getMeasuredWidth()) / 2,
                topOffset - ScreenUtils.dpToPx(189),
                (getMeasuredWidth() - threeCircle.getMeasuredWidth()) / 2
                        + threeCircle.getMeasuredWidth(),
                topOffset - ScreenUtils.dpToPx(189) + threeCircle
                        .getMeasuredHeight());
    }

    /**
     * Returning true keeps touches from reaching the views underneath while the overlay is
     * visible.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
