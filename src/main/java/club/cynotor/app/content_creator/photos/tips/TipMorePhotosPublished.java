/*
 * A text hint that fades in over 2.5 s or out over 1.5 s. setShown applies the change at once, and
 * showDelayed applies it after a delay. The public visible flag records the last state requested.
 */
package club.cynotor.app.content_creator.photos.tips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

public class TipMorePhotosPublished extends TextView {
    private static final int bottomMargin = ScreenUtils.dpToPx(20);
    public boolean visible = false;
    private AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
    private AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
    public TipMorePhotosPublished(Context context) {
        this(context, null);
    }
    public TipMorePhotosPublished(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }
    private void initText() {
        setText("<向左滑动查看更多图片");
    }
    /**
     * Each delayed call is independent, so several pending calls apply in the order their delays
     * expire.
     */
    public void showDelayed(int delay, final boolean visible) {
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                setShown(visible);
            }
        }, delay);
    }
    public void setShown(boolean visible) {
        this.visible = visible;
        if (visible) {
            setVisibility(VISIBLE);
            fadeIn.setDuration(2500);
            fadeIn.setRepeatCount(0);
            fadeIn.setFillAfter(true);
            startAnimation(fadeIn);
        } else {
            // Fading out leaves visibility unchanged. fillAfter keeps the view at zero alpha, so
            // it still takes its place in the layout.
            fadeOut.setDuration(1500);
            fadeOut.setRepeatCount(0);
            fadeOut.setFillAfter(true);
            startAnimation(fadeOut);
        }
    }
}
