/*
 * Hosts the adjust panel, with three layers stacked in one FrameLayout: the tool icon row, the
 * crop panel and a single progress bar shared by four tools. Tapping a tool icon hides the other
 * layers and records which of brightness, contrast, saturation or sharpness is being edited. It
 * then tells the ColorSizeActionListener that the tool started and fades the matching layer in
 * over 300 ms. Progress-bar changes come back through onPercentChanged and are routed by
 * currentMode to the matching listener method. Crop rotate and ratio events from STCropLayout are
 * forwarded unchanged, and closeCropPanel or closeProgressPanel fades the icon row back in.
 */
package club.cynotor.app.content_creator.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.filter.STProgressBar;

/**
 * 贴图，大小层
 */

public class STColorSizeLayout extends FrameLayout implements View.OnClickListener, STCropLayout.CropActionListener, STProgressBar.OnProgressChangedListener {

    /**
     * Mode of editing
     */
    private enum EditMode {
        /**
         * Decides which listener method receives progress changes, since one progress bar serves
         * all four tools.
         */
        BRIGHTNESS,
        CONTRAST,
        SATURATION,
        SHARPNESS
    }

    /**
     * Set only by the four show methods for the progress tools; the crop tool leaves it unchanged.
     */
    private EditMode currentMode;

    private LinearLayout colorSizeLayout;
    private STCropLayout cropLayout;
    private STProgressBar progressBar;

    private ColorSizeActionListener actionListener;
    /**
     * 当前切换动画
     */
    private AnimatorSet panelAnimator;

    public STColorSizeLayout(Context context) {
        this(context, null);
    }

    public STColorSizeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STColorSizeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_photo_color_and_size_selector, this);
        initViews();
    }

    /**
     * 切换至进度条
     *
     * @param isShow 是否展示
     */
    private void switchToProgress(final boolean isShow) {
        // Cancelling the running switch first stops two fades from driving the same views' alpha.
        // An AnimatorSet's cancel also delivers onAnimationEnd, so the cancelled set still hides
        // the layer it was fading out.
        if (panelAnimator != null) {
            panelAnimator.cancel();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        panelAnimator = animatorSet;

        ObjectAnimator objectAnimator1;
        ObjectAnimator objectAnimator2;

        if (isShow) {
            // The incoming layer is made visible before the fade, and the outgoing one is hidden
            // only in onAnimationEnd, so both are drawn during the 300 ms cross-fade.
            progressBar.setVisibility(VISIBLE);
            objectAnimator1 = ObjectAnimator.ofFloat(progressBar, "alpha", 0, 1);
            objectAnimator2 = ObjectAnimator.ofFloat(colorSizeLayout, "alpha", 1, 0);
        } else {
            colorSizeLayout.setVisibility(VISIBLE);
            objectAnimator1 = ObjectAnimator.ofFloat(progressBar, "alpha", 1, 0);
            objectAnimator2 = ObjectAnimator.ofFloat(colorSizeLayout, "alpha", 0, 1);
        }

        animatorSet.playTogether(objectAnimator1, objectAnimator2);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // isShow is captured as final so the end callback knows which layer to hide:
                // showing the bar hides the icon row, and closing it hides the bar.
                if (isShow) {
                    colorSizeLayout.setVisibility(INVISIBLE);
                } else {
                    progressBar.setVisibility(INVISIBLE);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * 切换至图片剪切
     *
     * @param isShow 是否展示
     */
    private void switchToCrop(final boolean isShow) {
        if (panelAnimator != null) {
            panelAnimator.cancel();
        }
        AnimatorSet animatorSet = new AnimatorSet();
        panelAnimator = animatorSet;

        ObjectAnimator objectAnimator1;
        ObjectAnimator objectAnimator2;

        if (isShow) {
            // As in switchToProgress, the crop panel becomes visible up front and the layer being
            // left is set INVISIBLE only when the animation ends.
            cropLayout.setVisibility(VISIBLE);
            objectAnimator1 = ObjectAnimator.ofFloat(cropLayout, "alpha", 0f, 1f);
            objectAnimator2 = ObjectAnimator.ofFloat(colorSizeLayout, "alpha", 0f, 1f);
        } else {
            colorSizeLayout.setVisibility(VISIBLE);
            objectAnimator1 = ObjectAnimator.ofFloat(cropLayout, "alpha", 1f, 0f);
            objectAnimator2 = ObjectAnimator.ofFloat(colorSizeLayout, "alpha", 0f, 1f);
        }

        animatorSet.playTogether(objectAnimator1, objectAnimator2);
        animatorSet.setDuration(300);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isShow) {
                    colorSizeLayout.setVisibility(INVISIBLE);
                } else {
                    cropLayout.setVisibility(INVISIBLE);
                }
            }
        });
        animatorSet.start();
    }

    private void initViews() {
        colorSizeLayout = findViewById(R.id.ll_color_size);
        cropLayout = findViewById(R.id.ll_crop);
        progressBar = findViewById(R.id.sb_photos_color);

        // Only the tool icons are wired here; rotate and ratio taps inside cropLayout reach this
        // class through the CropActionListener callbacks registered below.
        findViewById(R.id.iv_crop).setOnClickListener(this);
        findViewById(R.id.iv_brightness).setOnClickListener(this);
        findViewById(R.id.iv_contrast).setOnClickListener(this);
        findViewById(R.id.iv_saturation).setOnClickListener(this);
        findViewById(R.id.iv_sharpness).setOnClickListener(this);

        cropLayout.setICropActionListener(this);
        progressBar.setOnProgressChangedListener(this);
    }

    private void showCrop() {
        cropLayout.setVisibility(VISIBLE);
        // Visibility is set to the final state before switchToCrop starts, so only alpha changes
        // during the animation.
        colorSizeLayout.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);

        if (actionListener != null) {
            actionListener.onCropStarted();
        }
        switchToCrop(true);
    }

    private void showBrightness() {
        cropLayout.setVisibility(INVISIBLE);
        colorSizeLayout.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        // currentMode is set before the bar is shown, so the first onPercentChanged already
        // reaches the brightness callback.
        currentMode = EditMode.BRIGHTNESS;

        if (actionListener != null) {
            actionListener.onBrightnessStarted();
        }

        switchToProgress(true);
    }

    private void showContrast() {
        cropLayout.setVisibility(INVISIBLE);
        colorSizeLayout.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        currentMode = EditMode.CONTRAST;

        if (actionListener != null) {
            actionListener.onContrastStarted();
        }

        switchToProgress(true);
    }

    private void showSharpness() {
        cropLayout.setVisibility(INVISIBLE);
        colorSizeLayout.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        currentMode = EditMode.SHARPNESS;

        if (actionListener != null) {
            actionListener.onSharpnessStarted();
        }

        switchToProgress(true);
    }

    private void showSaturation() {
        cropLayout.setVisibility(INVISIBLE);
        colorSizeLayout.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        currentMode = EditMode.SATURATION;

        if (actionListener != null) {
            actionListener.onSaturationStarted();
        }

        switchToProgress(true);
    }

    @Override
    public void onRotate() {
        if (actionListener != null) {
            actionListener.onCropRotate();
        }
    }

    @Override
    public void onRatioChanged(float ratio) {
        if (actionListener != null) {
            actionListener.onCropRatioChanged(ratio);
        }
    }

    @Override
    public void onPercentChanged(int percent) {
        // Changes are dropped when no listener is set; otherwise the switch picks a single
        // callback. For example, in CONTRAST mode a drag to 40 calls onContrastChanged(40).
        if (actionListener != null) {
            switch (currentMode) {
                case BRIGHTNESS:
                    actionListener.onBrightnessChanged(percent);
                    break;
                case CONTRAST:
                    actionListener.onContrastChanged(percent);
                    break;
                case SHARPNESS:
                    actionListener.onSharpnessChanged(percent);
                    break;
                case SATURATION:
                    actionListener.onSaturationChanged(percent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 关闭图片剪切
     */
    public void closeCropPanel() {
        // Fades the crop panel out and the icon row back in; the crop panel becomes INVISIBLE when
        // the animation ends.
        switchToCrop(false);
    }

    /**
     * 设置剪切比率
     *
     * @param ratio 剪切比率
     */
    public void setCropRatio(float ratio) {
        cropLayout.highlightRatio(ratio);
    }

    /**
     * 关闭进度条
     */
    public void closeProgressPanel() {
        switchToProgress(false);
    }

    public int getBrightness() {
        // The four getters read the same progress bar, so each returns the bar's current value,
        // whichever tool is active.
        return progressBar.getPercent();
    }

    public int getContrast() {
        return progressBar.getPercent();
    }

    public int getSaturation() {
        return progressBar.getPercent();
    }

    public int getSharpness() {
        return progressBar.getPercent();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_crop) {
            showCrop();
        } else if (id == R.id.iv_brightness) {
            // Sharpness is the only tool that calls setIsMixed(false). The flag is set before the
            // show method, so the bar is already configured when it appears.
            progressBar.setIsMixed(true);
            showBrightness();
        } else if (id == R.id.iv_contrast) {
            progressBar.setIsMixed(true);
            showContrast();
        } else if (id == R.id.iv_sharpness) {
            progressBar.setIsMixed(false);
            showSharpness();
        } else if (id == R.id.iv_saturation) {
            progressBar.setIsMixed(true);
            showSaturation();
        }
    }

    public void setBrightnessPercent(int percent) {
        // Like the getters, the four setters write to the same bar, so the value shown is
        // whichever one was set last.
        progressBar.setPercent(percent);
    }

    public void setContrastPercent(int percent) {
        progressBar.setPercent(percent);
    }

    public void setIColorSizeActionListener(ColorSizeActionListener listener) {
        this.actionListener = listener;
    }

    public void setSaturationPercent(int percent) {
        progressBar.setPercent(percent);
    }

    public void setSharpnessPercent(int percent) {
        progressBar.setPercent(percent);
    }

    public interface ColorSizeActionListener {
        void onCropRotate();

        void onCropRatioChanged(float ratio);

        void onCropStarted();

        void onBrightnessStarted();

        void onContrastStarted();

        void onSaturationStarted();

        void onSharpnessStarted();

        void onBrightnessChanged(int percent);

        void onContrastChanged(int percent);

        void onSaturationChanged(int percent);

        void onSharpnessChanged(int percent);
    }
}
