/*
 * Wraps a TXUGCRecord in a preview layout. startPreview obtains and configures the recorder and
 * must run first, because nearly every other method uses it without a null check. release tears
 * the recorder down and sets it to null. Start, pause, resume and stop also drive background
 * music, and the recorder's callbacks are turned into RecordStateListener calls. The two translate
 * animations slide the top and bottom masks between offsets and report the finished change to
 * recorderView. PollTask waits until the recorder's private capture flag turns true, then forwards
 * an orientation change.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.video.record.listener.RecordStateListener;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.base.util.FileUtils;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

import com.tencent.ugc.TXRecordCommon;
import com.tencent.ugc.TXUGCRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * 视频录制核心视图
 */

public class RecorderVideoView extends RecorderPreviewLayout implements TXRecordCommon.ITXVideoRecordListener {

    /**
     * Null until startPreview runs, and null again after release.
     */
    private TXUGCRecord recorder;
    /**
     * Kept so startPreview can reapply the filter when it sets up the recorder again.
     */
    private FilterPreset filterHolder;
    /**
     * Starts on the back camera; startPreview reads it and switchCamera flips it.
     */
    private boolean frontCamera = false;
    /**
     * startPreview reads this, so the beauty choice carries over to a new preview.
     */
    private boolean beautyEnabled = true;
    private RecordStateListener recordListener;

    public RecorderVideoView(Context context) {
        this(context, null);
    }

    public RecorderVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Plays both mask translations together over 500 ms with deceleration; callers attach their
     * end listeners to the returned set.
     */
    private Animator createTranslateAnimator(int originTopOffset, int endTopOffset, int oringBottomOffset, int endBottomOffset) {
        ObjectAnimator topAnimator = ObjectAnimator.ofFloat(topMask, "translationY", originTopOffset, endTopOffset);
        ObjectAnimator bottomAnimator = ObjectAnimator.ofFloat(bottomMask, "translationY", oringBottomOffset, endBottomOffset);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(topAnimator).with(bottomAnimator);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.setDuration(500);
        return animatorSet;
    }

    /***
     * Capturing是TXUGCRecord的私有属性，这里需要通过反射获取这个值
     * @return 是否处于录制中
     */
    final boolean isCapturing() {
        if (recorder == null) {
            return false;
        }
        // Any failure, such as the field being absent, is swallowed after printing the trace and
        // reported as false, so PollTask keeps waiting.
        try {
            Class recorderClazz = recorder.getClass();
            Field capturingField = recorderClazz.getDeclaredField("mCapturing");
            capturingField.setAccessible(true);
            return capturingField.getBoolean(recorder);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 开始录制视频
     *
     * @param videoPath 视频保存路径
     * @param coverPath 封面图片保存路径
     * @return 录制启动结果
     */
    public int startRecord(String videoPath, String coverPath) {
        Log.v("jdoe", "startRecord");
        return recorder.startRecord(videoPath, coverPath);
    }

    /**
     * curR is 1 when the requested ratio equals the current aspectRatioType. Ratios 1 and 3 start
     * from centerOffsetX/controllerHeight when unchanged and from the mask offsets otherwise;
     * ratio 2 does the reverse. For example, current type 2 and ratio 2 move the top mask from
     * topMaskOffsetY to aspectOffsetY and the bottom mask from bottomMaskOffsetY to half the
     * screen height.
     */
    public void animateLayoutSwitch(final int ratio, final boolean isManual) {
        int curR = aspectRatioType == ratio ? 1 : 0;
        int originTopOffset = 0;
        int endTopOffset = 0;
        int orginBottomOffset = 0;
        // Any other ratio leaves both start offsets at 0.
        switch (ratio) {
            case 3:
                originTopOffset = curR == 1 ? centerOffsetX : topMaskOffsetY;
                orginBottomOffset = curR == 1 ? controllerHeight : bottomMaskOffsetY;
                break;
            case 1:
                originTopOffset = curR == 1 ? centerOffsetX : topMaskOffsetY;
                orginBottomOffset = curR == 1 ? controllerHeight : bottomMaskOffsetY;
                break;
            case 2:
                originTopOffset = curR == 1 ? topMaskOffsetY : centerOffsetX;
                orginBottomOffset = curR == 1 ? bottomMaskOffsetY : controllerHeight;
                break;
        }
        endTopOffset = aspectOffsetY;
        int endBottomOffset = aspectRatioType == 2 ? ScreenUtils.getScreenHeight() / 2 : controllerTopMargin;
        Animator animatorSet = createTranslateAnimator(originTopOffset, endTopOffset, orginBottomOffset, endBottomOffset);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (recorderView != null) {
                    recorderView.onLayoutSwitch(ratio, isManual);
                }
            }
        });
        animatorSet.start();
    }

    /**
     * 开始视频预览
     *
     * @param homeOrientation  录制方向
     * @param aspectRatioType  视频尺寸
     * @return 预览启动结果
     */
    public int startPreview(int homeOrientation, int aspectRatioType) {
        Log.v("jdoe", "startPreview");
        TXRecordCommon.TXUGCSimpleConfig config = new TXRecordCommon.TXUGCSimpleConfig();
        config.videoQuality = 2;
        config.minDuration = 5000;
        config.maxDuration = 21000;
        config.isFront = frontCamera;
        // The recorder is fetched and reconfigured on every call, so each setting below is applied
        // again each time.
        recorder = TXUGCRecord.getInstance(getContext());
        recorder.setRecordSpeed(2);
        recorder.setVideoRecordListener(this);
        if (beautyEnabled) {
            recorder.setBeautyDepth(0, 5, 3, 2);
        }
        // View ratio types map to recorder codes: type 1 uses code 2, and types 2 and 3 both use
        // code 0. Any other type leaves the recorder's setting untouched.
        switch (aspectRatioType) {
            case 1:
                recorder.setAspectRatio(2);
                break;
            case 2:
                recorder.setAspectRatio(0);
                break;
            case 3:
                recorder.setAspectRatio(0);
                break;
        }
        // Only portrait sends 1; landscape and any other value send 0.
        if (homeOrientation == Configuration.ORIENTATION_PORTRAIT) {
            recorder.setHomeOrientation(1);
        } else {
            recorder.setHomeOrientation(0);
        }
        // Reapplies a filter chosen earlier, skipping presets that have no lookup bitmap.
        if (null != filterHolder && filterHolder.getLookupBitmap() != null) {
            recorder.setFilter(filterHolder.getLookupBitmap());
        }
        return recorder.startCameraSimplePreview(config, videoView);
    }

    /**
     * Runs the parent's release, then detaches this listener, releases the recorder, deletes all
     * recorded parts and drops the reference. Any later call that uses the recorder throws
     * NullPointerException until startPreview runs again.
     */
    @Override
    public void release() {
        super.release();
        recorder.setVideoRecordListener(null);
        recorder.release();
        recorder.getPartsManager().deleteAllParts();
        recorder = null;
    }

    /**
     * 结束视频预览
     */
    public void stopPreview() {
        Log.v("jdoe", "stopPreview");
        recorder.stopCameraPreview();
    }

    /**
     * 继续录制
     *
     * @return 操作结果
     */
    public int resumeRecord() {
        Log.v("jdoe", "resumeRecord");
        // Music resumes along with recording; only the record result is returned.
        int result = recorder.resumeRecord();
        recorder.resumeBGM();
        return result;
    }

    /**
     * 设置摄像头缩放倍数
     *
     * @param value 缩放系数
     * @return true设置成功，false设置失败
     */
    public boolean setZoom(int value) {
        return recorder.setZoom(value);
    }

    /**
     * 暂停录制
     *
     * @return 操作结果
     */
    public int pauseRecord() {
        Log.v("jdoe", "pauseRecord");
        // Music pauses along with recording; only the record result is returned.
        int result = recorder.pauseRecord();
        recorder.pauseBGM();
        return result;
    }

    /**
     * Both masks start from the resting offsets aspectOffsetY and controllerTopMargin. Type 1 ends
     * at centerOffsetX/controllerHeight, type 2 sends the bottom mask to the full screen height,
     * and type 3 or any other value ends at the mask offsets.
     */
    public void animateToAspectRatio(final int aspectRatioType) {
        int originTopOffset = aspectOffsetY;
        int orginBottomOffset = controllerTopMargin;
        int endTopOffset = topMaskOffsetY;
        int endBottomOffset = bottomMaskOffsetY;
        switch (aspectRatioType) {
            case 3:
                endTopOffset = topMaskOffsetY;
                endBottomOffset = bottomMaskOffsetY;
                break;
            case 1:
                endTopOffset = centerOffsetX;
                endBottomOffset = controllerHeight;
                break;
            case 2:
                endTopOffset = topMaskOffsetY;
                endBottomOffset = ScreenUtils.getScreenHeight();
                break;

        }
        Animator animatorSet = createTranslateAnimator(originTopOffset, endTopOffset, orginBottomOffset, endBottomOffset);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (recorderView != null) {
                    // The listener gets the type held before this animation, and the field takes
                    // the new type only after that call. With no listener set, the field is not
                    // updated.
                    recorderView.onAspectRatioSelected(RecorderVideoView.this.aspectRatioType);
                    RecorderVideoView.this.aspectRatioType = aspectRatioType;
                }
            }
        });
        animatorSet.start();
    }

    /**
     * 停止录制
     *
     * @return 操作结果
     */
    public int stopRecord() {
        Log.v("jdoe", "stopRecord");
        int result = recorder.stopRecord();
        recorder.stopBGM();
        return result;
    }

    /**
     * 轮询录制器是否已恢复采集，恢复后再回调方向
     */
    abstract class PollTask implements Runnable {
        /**
         * Orientation to forward once capture resumes; postOrientationChange writes it before
         * posting.
         */
        int orientation;
    }

    /**
     * There is a single shared task, so a second postOrientationChange overwrites the orientation
     * still waiting to be sent.
     */
    PollTask pendingTask = new PollTask() {
        @Override
        public void run() {
            // Checks again every 50 ms while not capturing, and keeps doing so as long as capture
            // stays off. Once capturing, it removes any queued copy of itself and forwards the
            // orientation 200 ms later.
            if (isCapturing()) {
                //当Recorder中恢复了录制后，尝试更新回调方向
                ThreadUtils.removeCallbacks(this);
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recorderView != null) {
                            // Reads the field when it fires, so the most recently posted
                            // orientation is the one delivered.
                            recorderView.onAnimateAspectRatio(pendingTask.orientation);
                        }
                    }
                }, 200);
            } else {
                ThreadUtils.postDelayed(this, 50);
            }
        }
    };

    public void postOrientationChange(final int orientation) {
        pendingTask.orientation = orientation;
        ThreadUtils.post(pendingTask);
    }

    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    /**
     * 返回目前已录制部分的总长度
     *
     * @return 返回录制的时长
     */
    public int getDuration() {
        return recorder.getPartsManager().getDuration();
    }

    /**
     * 获取摄像头支持的最大缩放倍数
     *
     * @return 缩放倍数
     */
    public int getMaxZoom() {
        return recorder.getMaxZoom();
    }

    /**
     * 返回内部片段文件地址集合
     */
    public List<String> getPartsPathList() {
        return recorder.getPartsManager().getPartsPathList();
    }

    /**
     * 获取视频及封面图片缓存路径
     *
     * @return 路径字符串数组，第一个是视频，第二个是图片
     */
    public String[] getVideoCoverSavePath() {
        // Empties the publish cache directory first, which deletes files returned by earlier
        // calls, then recreates it. Both names come from one timestamp, so they share a base name:
        // if the format yields X, the result is {dir/X.mp4, dir/X.jpg}.
        File saveDir = new File(StoragePaths.getPublishCacheDir());
        if (saveDir.exists()) {
            FileUtils.clearDirectory(saveDir);
        }
        StorageDirs.ensureDir(saveDir);
        long now = System.currentTimeMillis();
        String videoPath = saveDir + "/" + TimeFormats.FileNameFormat.format(new Date(now)) + ".mp4";
        String imagePath = saveDir + "/" + TimeFormats.FileNameFormat.format(new Date(now)) + ".jpg";
        return new String[]{videoPath, imagePath};
    }

    public void switchCamera() {
        // The flag is flipped before switching, so a later startPreview opens the same camera.
        frontCamera = !frontCamera;
        recorder.switchCamera(frontCamera);
    }

    public void stopBGM() {
        recorder.stopBGM();
    }

    public void deleteAllParts() {
        recorder.getPartsManager().deleteAllParts();
    }

    public void deleteLastPart() {
        recorder.getPartsManager().deleteLastPart();
    }

    /**
     * Returns false when the directory does not exist; otherwise returns the result of clearing
     * it.
     */
    public boolean clearCoverCache() {
        File saveDir = new File(StoragePaths.getPublishCacheDir());
        if (saveDir.exists()) {
            return FileUtils.clearDirectory(saveDir);
        }
        return false;
    }

    @Override
    public void onRecordComplete(final TXRecordCommon.TXRecordResult result) {
        if (recordListener != null) {
            recordListener.onResult(result);
        }
    }

    @Override
    public void onRecordEvent(int eventId, Bundle bundle) {
        // Event 2 maps to camera unavailable, 1 to microphone unavailable, 3 to record start and 4
        // to record pause. Other ids are dropped, and so is every event when no listener is set.
        if (recordListener != null) {
            if (eventId == 2) {
                recordListener.onCameraUnavailable();
            } else if (eventId == 1) {
                recordListener.onMicrophoneUnavailable();
            } else if (eventId == 3) {
                recordListener.onRecordStart();
            } else if (eventId == 4) {
                recordListener.onRecordPause();
            }
        }
    }

    @Override
    public void onRecordProgress(final long milliSecond) {
        if (recordListener != null) {
            recordListener.onProgress(milliSecond);
        }
    }

    public void setBGM(String bgmPath) {
        // The value setBGM returns becomes the second argument to playBGMFromTime, with 0 as the
        // first.
        int result = recorder.setBGM(bgmPath);
        recorder.playBGMFromTime(0, result);
    }

    public void setBeauty(boolean enable) {
        this.beautyEnabled = enable;
        // Enabling reapplies the same depths startPreview uses; disabling passes all zeros.
        if (enable) {
            recorder.setBeautyDepth(0, 5, 3, 2);
        } else {
            recorder.setBeautyDepth(0, 0, 0, 0);
        }
    }

    public void setFilter(FilterPreset filterHolder2SDK) {
        // The preset is stored even when null, so a later startPreview applies the same choice;
        // null clears the filter now.
        this.filterHolder = filterHolder2SDK;
        if (null != filterHolder2SDK) {
            recorder.setFilter(filterHolder2SDK.getLookupBitmap());
        } else {
            recorder.setFilter(null);
        }
    }

    public void setVideoRecorderListener(RecordStateListener listener) {
        this.recordListener = listener;
    }
}
