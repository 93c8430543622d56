/*
 * Stacks a camera preview, two white masks and a RecorderTipView controller layer, and passes tip,
 * focus, gesture and ratio calls on to those children. Field initializers work out mask and
 * controller geometry from the screen size before the constructor body runs. initViews then reads
 * those values to size the masks and move them off screen. layoutPreview resizes the preview and
 * controller for a ratio code, and setAspectRatio updates the controller and two offset fields.
 * The class declares no abstract methods, but it is abstract, so it is only created through
 * subclasses.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.listener.RecorderControlListener;
import club.cynotor.base.util.ScreenUtils;

import com.tencent.rtmp.ui.TXCloudVideoView;

public abstract class RecorderPreviewLayout extends RelativeLayout {

    /**
     * 屏幕实际宽度
     */
    private int screenWidth = ScreenUtils.getScreenWidth();

    /**
     * 屏幕实际高度
     */
    private int screenHeight = ScreenUtils.getScreenHeight();

    /**
     * 相机全屏取景 顶部Mask高度
     */
    private int topMaskHeight = screenWidth / 2 + ScreenUtils.dpToPx(90);

    /**
     * 相机全屏取景 底部Mask 高度
     */
    private int bottomMaskHeight = screenHeight - topMaskHeight;

    /**
     * 相机全屏取景 视频控制层默认高度
     */
    protected int controllerHeight = screenWidth + ScreenUtils.dpToPx(90);

    /**
     * 相机全屏取景 视频控制层默认顶部Margin
     */
    protected int controllerTopMargin = topMaskHeight;

    /**
     * 相机全屏取景 顶部Mask初始Y轴偏移
     */
    protected int topMaskOffsetY = -topMaskHeight;

    /**
     * 相机全屏取景 视频取景窗口X轴中心偏移
     */
    protected int centerOffsetX = -screenWidth / 2;

    /**
     * 相机全屏取景 视频取景窗口Y轴偏移
     */
    protected int aspectOffsetY = 0;

    /**
     * 相机全屏取景 底部Mask初始Y轴偏移
     */
    protected int bottomMaskOffsetY = screenHeight;

    /**
     * 相机比例类型
     */
    protected int aspectRatioType = 2;

    /**
     * 视频取景窗口
     */
    protected TXCloudVideoView videoView;

    /**
     * 全屏取景顶部遮罩
     */
    protected View topMask;

    /**
     * 全屏取景底部遮罩
     */
    protected View bottomMask;

    /**
     * 录制控制层
     */
    protected RecorderTipView controllerView;

    /**
     * 录制控制层回调
     */
    protected RecorderControlListener recorderView;

    public RecorderPreviewLayout(Context context) {
        this(context, null);
    }

    public RecorderPreviewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Field initializers run after super returns and before this call, so initViews sees the
        // computed geometry. Example: a 1080x1920 px screen at density 3 (90dp = 270 px) gives
        // topMaskHeight 540 + 270 = 810 and bottomMaskHeight 1920 - 810 = 1110.
        initViews(context);
    }

    /**
     * 初始化视图
     */
    private void initViews(Context context) {
        /*
         * 视频取景窗口
         */
        videoView = new TXCloudVideoView(context);
        videoView.enableHardwareDecode(true);
        addView(videoView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        /*
         * 全屏取景顶部遮罩
         */
        topMask = new View(context);
        topMask.setBackgroundColor(getResources().getColor(R.color.white));
        // This is RelativeLayout.LayoutParams with no rules, so the mask is placed at the top-left
        // and positioned only by its translation.
        LayoutParams topMaskParams = new LayoutParams(LayoutParams.MATCH_PARENT, topMaskHeight);
        addView(topMask, topMaskParams);
        // Translating by minus its own height puts the mask just above the top edge, so it starts
        // out of sight.
        topMask.setTranslationY(topMaskOffsetY);

        /*
         * 全屏取景底部遮罩
         */
        bottomMask = new View(context);
        bottomMask.setBackgroundColor(getResources().getColor(R.color.white));
        LayoutParams bottomMaskParams = new LayoutParams(LayoutParams.MATCH_PARENT, bottomMaskHeight);
        addView(bottomMask, bottomMaskParams);
        // The bottom mask also starts at the top and is pushed down by the full screen height,
        // which leaves it just below the visible area.
        bottomMask.setTranslationY(bottomMaskOffsetY);

        /*
         * 录制控制层
         */
        controllerView = new RecorderTipView(context);
        // Added last, so it is drawn above the preview and masks and receives touches before them.
        addView(controllerView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 隐藏录制控制层
     */
    public void hideTip() {
        // While INVISIBLE the controller still keeps its space, but it gets no touch events, so
        // tap focus, fling and pinch are off until a tip is shown again.
        controllerView.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置录制控制层模式
     */
    public void setControllerMode(int mode) {
        this.controllerView.setMode(mode);
    }

    /**
     * 点触手动对焦
     */
    public void focusAt(int x, int y) {
        videoView.onTouchFocus(x, y);
    }

    /**
     * 显示主标题
     */
    public void showTip(String tip) {
        // Passing a null subtitle clears any earlier subtitle text and arrow drawables.
        showTipWithSub(tip, null, false);
    }

    /**
     * 显示主标题+副标题
     *
     * @param flash  是否在副标题两侧显示箭头
     */
    public void showTipWithSub(String tip, String subTip, boolean flash) {
        controllerView.setVisibility(View.VISIBLE);
        controllerView.showTip(tip, subTip, flash);
    }

    public void showTipWithSlide(String tip, String subTip, boolean flash, boolean isRight) {
        controllerView.setVisibility(View.VISIBLE);
        controllerView.showTipWithSlide(tip, subTip, flash, isRight);
    }

    /**
     * 释放资源
     */
    public void release() {
        // The preview is destroyed without a check. The controller then releases its own animator,
        // hide task and callback reference.
        videoView.onDestroy();
        if (controllerView != null) {
            controllerView.release();
        }
        if (recorderView != null) {
            recorderView = null;
        }
    }

    /**
     * 布局视频取景窗口 根据不同比例布局
     */
    public void layoutPreview(int ratio) {
        // Starts from full screen with no margin; every ratio except 1 keeps these values, and
        // cases 2 and 3 set them again explicitly.
        int viewWidth = ScreenUtils.getScreenWidth();
        int viewHeight = ScreenUtils.getScreenHeight();
        int topMargin = 0;

        switch (ratio) {
            /************************************正方形取景**************************************/
            case 1:
                // Square: both sides equal the screen width, moved down 90dp. Example: on a 1080
                // px wide screen at density 3 this is 1080x1080 at a 270 px top margin.
                viewHeight = ScreenUtils.getScreenWidth();
                viewWidth = viewHeight;
                topMargin = ScreenUtils.dpToPx(90);
                break;
            /************************************16:9取景**************************************/
            case 2:
                viewWidth = ScreenUtils.getScreenWidth();
                viewHeight = ScreenUtils.getScreenHeight();
                topMargin = 0;
                break;
            /************************************9:16取景**************************************/
            case 3:
                viewWidth = ScreenUtils.getScreenWidth();
                viewHeight = ScreenUtils.getScreenHeight();
                topMargin = 0;
                break;
        }

        // The preview and the controller get the same size and margin, so tap coordinates local to
        // the controller line up with the preview passed to focusAt.
        LayoutParams mPreviewParams = (LayoutParams) videoView.getLayoutParams();
        mPreviewParams.width = viewWidth;
        mPreviewParams.height = viewHeight;
        mPreviewParams.setMargins(0, topMargin, 0, 0);
        videoView.setLayoutParams(mPreviewParams);

        LayoutParams mControllerParams = (LayoutParams) controllerView.getLayoutParams();
        mControllerParams.width = viewWidth;
        mControllerParams.height = viewHeight;
        mControllerParams.setMargins(0, topMargin, 0, 0);
        controllerView.setLayoutParams(mControllerParams);
    }

    /**
     * 显示视频取景窗口比例Tip
     */
    public void showAspectRatioTip(int ratio) {

        // The 9:16 text is the default, so a ratio code outside 1 to 3 still shows a tip, with no
        // subtitle.
        String title = getContext().getString(R.string.video_recorder_tip_aspect_ratio_9_16);
        String subTitle = null;

        switch (ratio) {
            case 2:
                title = getContext().getString(R.string.video_recorder_tip_aspect_ratio_16_9);
                // Only 16:9 adds the rotation subtitle; arrows stay off for every ratio.
                subTitle = getContext().getString(R.string.video_recorder_rotation_tip);
                break;
            case 1:
                title = getContext().getString(R.string.video_recorder_tip_aspect_ratio_1_1);
                break;
            case 3:
                title = getContext().getString(R.string.video_recorder_tip_aspect_ratio_9_16);
                break;
        }

        showTipWithSub(title, subTitle, false);
    }

    /**
     * 设置视频取景比例
     */
    public void setAspectRatio(int ratio) {
        // The controller places its titles using the ratio it held before this call, so it must be
        // told about every change.
        this.controllerView.setAspectRatio(ratio);
        if (ratio == 2) {
            // Example at 1080 px width and density 3: ratio 2 sets aspectOffsetY to -270 and
            // controllerTopMargin to 540. Any other ratio sets 0 and topMaskHeight (810). These
            // fields are only stored here.
            aspectOffsetY = -ScreenUtils.dpToPx(90);
            controllerTopMargin = ScreenUtils.getScreenWidth() / 2;
        } else {
            aspectOffsetY = 0;
            controllerTopMargin = topMaskHeight;
        }
    }

    /**
     * 是否允许手势监听
     */
    public void setGestureEnable(boolean enable) {
        controllerView.setGestureEnable(enable);
    }

    /**
     * 设置录制控制层回调
     */
    public void setIRecorderViewImpl(RecorderControlListener impl) {
        this.recorderView = impl;
        // This layout and the controller keep the same callback, and each clears its own reference
        // in release.
        this.controllerView.setIRecorderViewImpl(impl);
    }
}
