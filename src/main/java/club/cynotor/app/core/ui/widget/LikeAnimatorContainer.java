/*
 * Frame layout that pops a heart image at a given point. Each showLike call adds a new image,
 * bounces it in, fades and enlarges it out, then removes it, so several hearts can run at once.
 */
package club.cynotor.app.core.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import club.cynotor.app.core.R;
import club.cynotor.base.util.ScreenUtils;

public class LikeAnimatorContainer extends FrameLayout {

    private static final int ITEM_WIDTH = ScreenUtils.dpToPx(100);
    private static final int ITEM_HEIGHT = ScreenUtils.dpToPx(100);

    /**
     * Vertical shift added to every heart. Because it is static, all instances share it, and it is
     * reset to 0 when any instance leaves its window.
     */
    public static int offsetY = 0;


    public LikeAnimatorContainer(Context context) {
        super(context);
    }

    public LikeAnimatorContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LikeAnimatorContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void showLike(float x, float y) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(R.mipmap.ic_like_animator);
        LayoutParams params = new LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
        // Places the heart so its bottom centre sits at (x, y + offsetY). For example, with a
        // 300-pixel item and x = 500, y = 800, offsetY = 0, the left margin is 350 and the top
        // margin 500.
        params.setMargins((int) (x - ITEM_WIDTH * 0.5f),
                (int) (y - ITEM_HEIGHT) + offsetY,
                (int) (x + ITEM_WIDTH * 0.5f),
                (int) y + offsetY);
        addView(heart, params);
        // A pivot at the bottom centre makes the scaling grow upward from the given point rather
        // than from the image's middle.
        heart.setPivotX(ITEM_WIDTH * 0.5f);
        heart.setPivotY(ITEM_HEIGHT);
        AnimatorSet enter = new AnimatorSet();
        ObjectAnimator scaleIterX = ObjectAnimator.ofFloat(heart, "scaleX", 0f, 1.4f, 1.0f);
        ObjectAnimator scaleIterY = ObjectAnimator.ofFloat(heart, "scaleY", 0f, 1.4f, 1.0f);
        //构建组合
        enter.playTogether(scaleIterX, scaleIterY);
        enter.setInterpolator(new BounceInterpolator());
        enter.setDuration(600);

        // Runs after enter finishes, at full size, so the heart swells to twice its size while
        // fading to nothing.
        AnimatorSet exit = new AnimatorSet();//显示后消失时的缩放动画
        ObjectAnimator alpha = ObjectAnimator.ofFloat(heart, "alpha", 1f, 0f);
        ObjectAnimator pointUpX = ObjectAnimator.ofFloat(heart, "scaleX", 1f, 2f);
        ObjectAnimator pointUpY = ObjectAnimator.ofFloat(heart, "scaleY", 1f, 2f);
        exit.playTogether(alpha, pointUpX, pointUpY);
        exit.setDuration(600);

        AnimatorSet mainAnim = new AnimatorSet();

        // Enter runs 600 ms, then exit 600 ms, so each heart lives about 1200 ms before the end
        // listener removes it from the layout.
        mainAnim.playSequentially(enter, exit);
        mainAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                removeView(heart);
            }
        });
        mainAnim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        offsetY = 0;
    }

    public interface FinishListener {
        void onFinish();
    }
}
