/*
 * Tangram cell showing a spinning loading image. initUI inflates the layout and builds one
 * rotation. postBindView attaches that rotation to the image, and postUnBindView clears it, so it
 * runs only while the cell is bound.
 */
package club.cynotor.app.ui.main.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import club.cynotor.app.R;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

public class LoadingMoreView extends LinearLayout implements ITangramViewLifeCycle {
    public static final int sItemType = 100008;
    private View mViewLoading;
    private RotateAnimation mLoadingAnimation;


    public LoadingMoreView(Context context) {
        super(context);
        initUI(context);
    }

    public LoadingMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public LoadingMoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    @Override
    public void cellInited(BaseCell cell) {

    }

    /**
     * All three constructors call this, so each view inflates its layout and builds its animation
     * once.
     */
    protected void initUI(Context context) {
        View viewContent = LayoutInflater.from(context).inflate(R.layout.home_more_loading, this);
        mViewLoading = viewContent.findViewById(R.id.img_loading);
        // A full turn around the view's own centre (0.5 of its width and height). It is linear,
        // takes 1000 ms per turn and restarts without end.
        mLoadingAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mLoadingAnimation.setInterpolator(new LinearInterpolator());
        mLoadingAnimation.setRepeatCount(Animation.INFINITE);
        mLoadingAnimation.setFillAfter(true);
        mLoadingAnimation.setRepeatMode(Animation.RESTART);
        mLoadingAnimation.setDuration(1000);
    }


    @Override
    public void postBindView(BaseCell cell) {
        showMoreLoading(true);
    }

    @Override
    public void postUnBindView(BaseCell cell) {
        showMoreLoading(false);
    }

    protected void showMoreLoading(boolean isLoading) {
        if (isLoading) {
            // Attaches the shared rotation to the loading image. clearAnimation in the other
            // branch detaches it when the cell is unbound.
            mViewLoading.setAnimation(mLoadingAnimation);
        } else {
            mViewLoading.clearAnimation();
        }
    }

}
