/*
 * Builds a strip of six image buttons in code (close, size, beauty, camera, music and confirm) and
 * forwards their taps to a RecorderControlListener set through setIRecorderViewImpl. The owner
 * controls its look through setAspectRatio, which swaps icon colours and background for ratio
 * values 1, 2 and 3. It also calls setLayoutOrientation, which turns the row into a vertical
 * column in landscape. The size button opens an AspectRatioPopup that reports back through
 * onAspectRatioChanged, and the layout passes the new ratio on to the listener. updateMusicState
 * spins the music icon with a lazily built animator, which is cancelled when the view is detached.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.listener.AspectRatioListener;
import club.cynotor.app.content_creator.video.record.listener.RecorderControlListener;
import club.cynotor.base.util.ScreenUtils;

/**
 * 视频录制视图的头部控制层
 * 包含关闭、确认、切换镜头、美颜、音乐等功能
 */

public class RecorderTopControllerLayout extends LinearLayout implements View.OnClickListener, AspectRatioListener {
    /**
     * Receives every user action. It may stay null, and then taps only change local state such as
     * the beauty toggle.
     */
    private RecorderControlListener recorderView;


    private ImageView closeButton;
    private ImageView sizeButton;
    private ImageView beautyButton;
    private ImageView cameraButton;
    private ImageView musicButton;
    private ImageView okButton;
    /**
     * Created on the first tap of the size button and reused afterwards; null until then.
     */
    private AspectRatioPopup sizePopup;
    /**
     * Starts true, so the beauty button starts selected. Each tap flips it and reports the new
     * value to the listener.
     */
    private boolean beautyEnabled = true;
    /**
     * Last value passed to setLayoutOrientation; handed to the popup so it places itself for the
     * current axis.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Built on the first call to updateMusicState with music and not paused, then reused; null
     * before that.
     */
    private ObjectAnimator musicRotateAnimator;
    /**
     * Starts at 0, so the first onAspectRatioChanged with 1, 2 or 3 always counts as a change.
     */
    private int aspectRatio;

    public RecorderTopControllerLayout(Context context) {
        this(context, null);
    }

    public RecorderTopControllerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderTopControllerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Creates the children in portrait order and with portrait sizes: MATCH_PARENT width and a
     * fixed 30dp height, except the confirm button at 44dp. setLayoutOrientation later resizes and
     * reorders them.
     */
    private void initViews(Context context) {
        setGravity(Gravity.CENTER);
        closeButton = new ImageView(context);
        // onClick dispatches on these ids, so each button needs its own distinct id.
        closeButton.setId(R.id.iv_close_recorder);
        closeButton.setImageResource(R.mipmap.ic_recorder_close_black);
        closeButton.setOnClickListener(this);
        addChildWithSize(closeButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));

        sizeButton = new ImageView(context);
        sizeButton.setId(R.id.iv_size_selector);
        sizeButton.setImageResource(R.mipmap.ic_video_size_1_1_black);
        sizeButton.setOnClickListener(this);
        addChildWithSize(sizeButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));

        beautyButton = new ImageView(context);
        beautyButton.setId(R.id.iv_beauty_switch);
        beautyButton.setImageResource(R.drawable.selector_beauty_black);

        beautyButton.setSelected(beautyEnabled);
        beautyButton.setOnClickListener(this);
        addChildWithSize(beautyButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));

        cameraButton = new ImageView(context);
        cameraButton.setId(R.id.iv_camera_changer);
        cameraButton.setImageResource(R.mipmap.ic_camera_change_black);
        cameraButton.setOnClickListener(this);
        addChildWithSize(cameraButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));

        musicButton = new ImageView(context);
        musicButton.setId(R.id.iv_music_select);
        musicButton.setImageResource(R.mipmap.ic_music_select_black);
        musicButton.setOnClickListener(this);
        addChildWithSize(musicButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));

        okButton = new ImageView(context);
        okButton.setId(R.id.iv_ok_recorder);
        okButton.setImageResource(R.drawable.selector_video_recorder_ok);
        // The confirm button starts disabled until the owner calls setRecordOkButtonEnable(true).
        okButton.setEnabled(false);
        okButton.setOnClickListener(this);
        addChildWithSize(okButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(44f));

    }

    /**
     * Weight 1 makes every button take an equal share of the leftover space along the layout's
     * current axis.
     */
    private void addChildWithSize(View child, int width, int height) {
        LayoutParams lp = new LayoutParams(width, height, 1f);
        addView(child, lp);
    }

    /**
     * Edits the view's existing LayoutParams, so they must be non-null. For this layout itself,
     * that means it must already have been added to a parent before setLayoutOrientation runs.
     */
    private void setViewSize(View v, int width, int height) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = width;
        lp.height = height;
        v.setLayoutParams(lp);
    }

    /**
     * A tap while the popup is already visible does nothing, so repeated taps never stack popups.
     */
    private void showSizePopup() {
        if (null == sizePopup) {
            sizePopup = new AspectRatioPopup(getContext(), this);
        }
        if (!sizePopup.isShowing()) {
            sizePopup.showAtPosition(sizeButton, this.aspectRatio, orientation);
        }
    }

    /**
     * INVISIBLE keeps the button's slot, so the other buttons do not shift. Clickability is
     * cleared too, so the hidden button cannot be tapped.
     */
    public void hideSizeSelector() {
        sizeButton.setClickable(false);
        sizeButton.setVisibility(INVISIBLE);
    }

    /**
     * The popup is dismissed on every call, even when the ratio is unchanged. Only a real change
     * updates the size icon and notifies the listener. A value other than 1, 2 or 3 is still
     * stored and forwarded, but the icon stays as it was.
     */
    @Override
    public void onAspectRatioChanged(int aspectRatio) {
        if (null != sizePopup && sizePopup.isShowing()) {
            sizePopup.dismiss();
        }
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            switch (aspectRatio) {
                case 1:
                    sizeButton.setImageResource(R.mipmap.ic_video_size_1_1_black);
                    break;
                case 2:
                    sizeButton.setImageResource(R.mipmap.ic_video_size_16_9_black);
                    break;
                case 3:
                    sizeButton.setImageResource(R.mipmap.ic_video_size_9_16_white);
                    break;
            }
            if (recorderView != null) {
                recorderView.onAspectRatioChanged(aspectRatio);
            }
        }
    }

    /**
     * Uses the aspectRatio argument, not the field. With music, the icon spins while recording and
     * stops at 0° while paused. Without music, it stops, and the icon is blank once recording has
     * started or otherwise coloured by the ratio.
     */
    public void updateMusicState(int aspectRatio, boolean hasMusic, boolean recordStarted, boolean recordPaused) {
        if (hasMusic) {
            musicButton.setImageResource(R.mipmap.ic_video_music_selected);
            // While paused, the music icon stays selected but is frozen upright: the animator is
            // cancelled and the rotation reset to 0.
            if (recordPaused) {
                if (null != musicRotateAnimator) {
                    musicRotateAnimator.cancel();
                }
                musicButton.setRotation(0);
            } else {
                if (musicRotateAnimator == null) {
                    // One full 0 to 360 turn every 3000 ms, linear and repeating without end, so
                    // the spin looks continuous.
                    musicRotateAnimator = ObjectAnimator.ofFloat(musicButton, "rotation", 0, 360);
                    musicRotateAnimator.setDuration(3000);
                    musicRotateAnimator.setInterpolator(new LinearInterpolator());
                    musicRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    musicRotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
                }
                musicRotateAnimator.start();
            }

        } else {
            if (null != musicRotateAnimator) {
                musicRotateAnimator.cancel();
            }
            musicButton.setRotation(0);
            if (recordStarted) {
                musicButton.setImageResource(0);
            } else {
                // A ratio other than 1, 2 or 3 leaves the current image in place.
                switch (aspectRatio) {
                    case 1:
                        musicButton.setImageResource(R.mipmap.ic_music_select_black);
                        break;
                    case 2:
                        musicButton.setImageResource(R.mipmap.ic_music_select_white);
                        break;
                    case 3:
                        musicButton.setImageResource(R.mipmap.ic_music_select_white);
                        break;

                }
            }
        }
    }

    public void showSizeSelector() {
        sizeButton.setClickable(true);
        sizeButton.setVisibility(VISIBLE);
    }

    /**
     * Landscape makes the strip an 80dp-wide column with 30dp-wide buttons (44dp for confirm).
     * Portrait makes it a 90dp-high row with 30dp-high buttons. Any other value only stores the
     * orientation and re-shows an open popup.
     */
    public void setLayoutOrientation(int orientation) {
        this.orientation = orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setViewSize(this, ScreenUtils.dpToPx(80f), ViewGroup.LayoutParams.MATCH_PARENT);
            setViewSize(closeButton, ScreenUtils.dpToPx(30f), ViewGroup.LayoutParams.MATCH_PARENT);
            setViewSize(sizeButton, ScreenUtils.dpToPx(30f), ViewGroup.LayoutParams.MATCH_PARENT);
            setViewSize(beautyButton, ScreenUtils.dpToPx(30f), ViewGroup.LayoutParams.MATCH_PARENT);
            setViewSize(cameraButton, ScreenUtils.dpToPx(30f), ViewGroup.LayoutParams.MATCH_PARENT);
            setViewSize(musicButton, ScreenUtils.dpToPx(30f), ViewGroup.LayoutParams.MATCH_PARENT);
            setViewSize(okButton, ScreenUtils.dpToPx(44f), ViewGroup.LayoutParams.MATCH_PARENT);
            setOrientation(VERTICAL);
            // bringToFront moves a child to the end of the child list. Calling it from confirm
            // through close leaves the order confirm, music, camera, beauty, size, close, so in
            // the column close sits at the bottom and confirm at the top.
            okButton.bringToFront();
            musicButton.bringToFront();
            cameraButton.bringToFront();
            beautyButton.bringToFront();
            sizeButton.bringToFront();
            closeButton.bringToFront();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setViewSize(this, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(90f));
            setViewSize(closeButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));
            setViewSize(sizeButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));
            setViewSize(beautyButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));
            setViewSize(cameraButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));
            setViewSize(musicButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30f));
            setViewSize(okButton, ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(44f));
            setOrientation(HORIZONTAL);
            // The opposite sequence restores the row order close, size, beauty, camera, music,
            // confirm from left to right.
            closeButton.bringToFront();
            sizeButton.bringToFront();
            beautyButton.bringToFront();
            cameraButton.bringToFront();
            musicButton.bringToFront();
            okButton.bringToFront();
        }
        // An open popup is still anchored to the size button's old position, so it is closed and
        // shown again for the new orientation.
        if (sizePopup != null && sizePopup.isShowing()) {
            sizePopup.dismiss();
            sizePopup.showAtPosition(sizeButton, this.aspectRatio, this.orientation);
        }
    }

    /**
     * Dispatches on the tapped view's id. With no listener set, only the beauty tap has an effect:
     * it flips the local flag and the selected state.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close_recorder) {
            if (recorderView != null) {
                recorderView.onExitRequested();
            }
        } else if (id == R.id.iv_size_selector) {
            showSizePopup();
        } else if (id == R.id.iv_beauty_switch) {
            //切换美颜开关
            this.beautyEnabled = !this.beautyEnabled;
            beautyButton.setSelected(this.beautyEnabled);
            if (recorderView != null) {
                recorderView.onBeautyChanged(beautyEnabled);
            }
        } else if (id == R.id.iv_camera_changer) {
            //切换前后摄像头
            if (recorderView != null) {
                // This button reports only through onLayoutToggle; the listener does the actual
                // switching.
                recorderView.onLayoutToggle();
            }
        } else if (id == R.id.iv_music_select){
            if(recorderView != null){
                recorderView.onMusicRequested();
            }
        } else if (id == R.id.iv_ok_recorder) {
            if (recorderView != null) {
                recorderView.onFinishRequested();
            }
        }
    }

    /**
     * Cancelling here stops the endlessly repeating rotation once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (null != musicRotateAnimator) {
            musicRotateAnimator.cancel();
        }
    }

    /**
     * Unlike onAspectRatioChanged, this restyles every icon and the background at once and neither
     * notifies the listener nor touches the popup. Because it stores the value, a later
     * onAspectRatioChanged with the same ratio returns early.
     */
    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        switch (aspectRatio) {
            case 1:
                setBackground(null);
                closeButton.setImageResource(R.mipmap.ic_recorder_close_black);
                sizeButton.setImageResource(R.mipmap.ic_video_size_1_1_black);
                beautyButton.setImageResource(R.drawable.selector_beauty_black);
                cameraButton.setImageResource(R.mipmap.ic_camera_change_black);
                musicButton.setImageResource(R.mipmap.ic_music_select_black);
                break;

            case 2:
                setBackgroundResource(R.drawable.bg_video_recorder_top_when_full_screen_landscape);
                closeButton.setImageResource(R.mipmap.ic_recorder_close_white);
                sizeButton.setImageResource(R.mipmap.ic_video_size_16_9_white);
                beautyButton.setImageResource(R.drawable.selector_beauty_white);
                cameraButton.setImageResource(R.mipmap.ic_camera_change_white);
                musicButton.setImageResource(R.mipmap.ic_music_select_white);
                break;
            case 3:
                setBackgroundResource(R.drawable.bg_video_recorder_top_when_full_screen_portrait);
                closeButton.setImageResource(R.mipmap.ic_recorder_close_white);
                sizeButton.setImageResource(R.mipmap.ic_video_size_9_16_white);
                beautyButton.setImageResource(R.drawable.selector_beauty_white);
                cameraButton.setImageResource(R.mipmap.ic_camera_change_white);
                musicButton.setImageResource(R.mipmap.ic_music_select_white);
                break;
        }
    }

    public void setIRecorderViewImpl(RecorderControlListener recorderView) {
        this.recorderView = recorderView;
    }

    /**
     * Only close, beauty and camera change visibility. Music keeps its visibility but follows the
     * same clickability, and size and confirm are left alone. Clickable is true only for VISIBLE,
     * so INVISIBLE and GONE both block taps.
     */
    public void setOptionVisibility(int visibility) {
        closeButton.setVisibility(visibility);
        beautyButton.setVisibility(visibility);
        cameraButton.setVisibility(visibility);
        boolean clickable = visibility == VISIBLE;
        closeButton.setClickable(clickable);
        beautyButton.setClickable(clickable);
        cameraButton.setClickable(clickable);
        musicButton.setClickable(clickable);
    }

    public void setRecordOkButtonEnable(boolean enable) {
        okButton.setEnabled(enable);
    }
}
