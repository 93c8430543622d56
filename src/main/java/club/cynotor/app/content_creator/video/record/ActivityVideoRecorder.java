/*
 * Full-screen camera screen that records a clip in pausable segments through RecorderVideoView,
 * joins the segments into one file and opens the preprocess screen with the result. The view and
 * controller layouts call back into this activity through the listener interfaces it implements.
 * The activity owns the shared state (recordStarted, recordPaused, aspectRatio, orientation,
 * musicInfo) and pushes it back to the controllers, mostly through updateMusicState and
 * setAspectRatio. A session runs startRecording, then any number of
 * pauseRecording/continueRecording pairs, then finishRecording, which composes the parts with
 * VideoComposer on API 18 and above and otherwise calls stopRecord, whose onResult opens the
 * preprocess screen on success. The camera preview follows onResume/onPause and is restarted on
 * every configuration change.
 */
package club.cynotor.app.content_creator.video.record;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.video.edit.ActivityVideoSelector;
import club.cynotor.app.content_creator.video.edit.TCVideoPreprocessActivity;
import club.cynotor.app.content_creator.video.music.ActivityMusicSelector;
import club.cynotor.app.content_creator.video.record.listener.RecordStateListener;
import club.cynotor.app.content_creator.video.record.listener.RecorderControlListener;
import club.cynotor.app.content_creator.video.record.view.RecorderBottomControllerLayout;
import club.cynotor.app.content_creator.video.record.view.RecorderFilterRecyclerView;
import club.cynotor.app.content_creator.video.record.view.RecorderProgressView;
import club.cynotor.app.content_creator.video.record.view.RecorderTopControllerLayout;
import club.cynotor.app.content_creator.video.record.view.RecorderVideoView;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.content.video.model.MusicList;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.dialog.MultiSelectDialog;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.util.ThreadUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.ugc.TXRecordCommon;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityVideoRecorder extends ToolbarActivity implements View.OnClickListener, RecorderControlListener, RecordStateListener,
        MultiSelectDialog.OnItemSelectedListener {
    /**
     * Child views looked up in initViews, where each one also gets this activity as its listener;
     * no field here is assigned anywhere else.
     */
    private RecorderVideoView videoView;
    private RecorderTopControllerLayout topController;
    private RecorderBottomControllerLayout bottomController;
    private RecorderProgressView progressView;
    private RecorderFilterRecyclerView filterRecycler;
    private FrameLayout rotationTip;

    /**
     * Chosen background track, or null for none; set from the music selector result, cleared by
     * removeMusic, applied with setBGM when recording starts and attached to publishParams in
     * openPreprocess.
     */
    private MusicList.MusicTrack musicInfo;

    /**
     * Built anew by each startRecording with the part output and cover paths; finishRecording uses
     * its original video path as the compose output, so it needs startRecording to have run first.
     */
    private VideoClip publishParams;

    /**
     * Tracks the orientation reported by onConfigurationChanged; onLayoutSwitch compares it with
     * the requested ratio to decide whether to rotate the screen.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * onLayoutSwitch pairs ratio 2 with landscape and ratios 1 and 3 with portrait.
     */
    private int aspectRatio = 2;
    /**
     * True only on a launch where the stored tip flag was still 0; it defers the start hints until
     * the tip is dismissed.
     */
    private boolean rotationTipShown = false;
    private boolean previewStarted = false;
    /**
     * recordStarted stays true while paused and is cleared by onResult or by deleting the last
     * part; recordPaused is true whenever the recorder is not capturing, including before the
     * first start.
     */
    private boolean recordStarted = false;
    private boolean recordPaused = true;
    /**
     * Two-step delete for onRecordTouched: the first touch marks the last segment, the second
     * deletes it.
     */
    private boolean recordToggled = false;
    /**
     * Total recorded milliseconds from the latest onProgress, or re-read after a part is deleted;
     * continueRecording checks it against the 20000 ms cap.
     */
    private long recordDuration;
    /**
     * Previous filter index, compared with the new one to choose the slide direction of the filter
     * tip.
     */
    private int filterIndex;
    private boolean cameraFailed = false;
    /**
     * Set when the preprocess screen is opened and cleared in onResume, so the compose callback
     * and onResult together open it once.
     */
    private boolean resumePending = false;

    private void initViews() {
        videoView = findViewById(R.id.rl_recorder_view);
        bottomController = findViewById(R.id.ll_recorder_bottom_controller);
        topController = findViewById(R.id.ll_recorder_top_controller);
        filterRecycler = findViewById(R.id.rv_filter_selector);
        progressView = findViewById(R.id.pb_recorder);
        rotationTip = findViewById(R.id.fl_rotation_tip);

        videoView.setIRecorderViewImpl(this);
        videoView.setVideoRecorderListener(this);
        bottomController.setIRecorderViewImpl(this);
        topController.setIRecorderViewImpl(this);
        filterRecycler.setIRecorderViewImpl(this);
        rotationTip.setOnClickListener(this);
        findViewById(R.id.ic_close_rotation_tip).setOnClickListener(this);

        // The preference works as a show-once flag: a stored 0 (the default) shows the tip and
        // stores 1, so later launches skip it.
        Preferences prefs = AppContext.getDefaultPreference();
        rotationTipShown = prefs.getInt("show_video_record_rotation_tip", 0) == 0;
        if (rotationTipShown) {
            rotationTip.setVisibility(View.VISIBLE);
            prefs.putInt("show_video_record_rotation_tip", 1);
        }
    }

    /**
     * Requires initViews to have run, since it reads the views and rotationTipShown; while the tip
     * is visible, the start hints are shown later by onClick.
     */
    private void initControls() {
        updateLayout();
        if (!rotationTipShown) {
            bottomController.showToastMessage(getString(R.string.video_click_to_record_toast));
            videoView.showTip(getString(R.string.video_recorder_tip_beauty_open));
        }

    }

    /**
     * The bottom controller keeps its ratio while a recording is started, so its layout does not
     * change partway through a session.
     */
    private void updateLayout() {
        videoView.setAspectRatio(aspectRatio);
        topController.setAspectRatio(aspectRatio);
        topController.updateMusicState(aspectRatio, musicInfo != null, recordStarted, recordPaused);
        if (!recordStarted) {
            bottomController.setAspectRatio(aspectRatio);
        }
    }

    private void stopPreview() {
        if (previewStarted) {
            videoView.stopPreview();
            previewStarted = false;
        }
    }

    private void startPreview() {
        if (!previewStarted) {
            // Marked before starting so a second call does nothing. cameraFailed is cleared so
            // onCameraUnavailable may retry once for this preview.
            previewStarted = true;
            cameraFailed = false;
            videoView.startPreview(orientation, aspectRatio);
            videoView.setBeauty(videoView.isBeautyEnabled());
        }
    }

    /**
     * Stop runs now, but start runs 50 ms later in a posted runnable that reads aspectRatio when
     * it runs, so a ratio set after this call still takes effect.
     */
    private void restartPreview() {
        stopPreview();
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPreview();
                videoView.postOrientationChange(aspectRatio);
            }
        }, 50);
    }

    private void openMusicSelector() {
        // Request code 1001 is the one handled in onActivityResult.
        ActivityMusicSelector.launch(this, musicInfo, 1001);
    }

    private void showMusicMenu() {
        ArrayList<MultiSelectDialog.Item> items = new ArrayList<>();
        // Item ids 1 and 2 are the cases onItemSelected maps to change and remove.
        items.add(new MultiSelectDialog.Item(1, getString(R.string.video_recorder_change_music), true));
        items.add(new MultiSelectDialog.Item(2, getString(R.string.video_recorder_remove_music), false));
        MultiSelectDialog menu = new MultiSelectDialog(this, items);
        menu.setOnItemSelectedListener(this);
        menu.show();
    }

    /**
     * Resets the publish preferences, locks the options and gestures, then starts the recorder
     * into paths the view provides.
     */
    private void startRecording() {
        Preferences prefs = AppContext.getDefaultPreference();
        // 清空原有的内容
        prefs.putString("publish_content", "");

        // 任务流程编排：第一步：录制
        prefs.putInt("publish_flag", 2);

        bottomController.setOptionVisibility(View.INVISIBLE);
        topController.setOptionVisibility(View.INVISIBLE);
        // hide size options
        topController.hideSizeSelector();
        // disable gestures while recording
        videoView.setGestureEnable(false);
        // hide import option
        bottomController.hideImportOption();
        // Index 0 is the video output path and index 1 the cover path; both are stored in
        // publishParams and passed to startRecord.
        String[] paths = videoView.getVideoCoverSavePath();
        String oriVideoPath = paths[0];
        String coverPath = paths[1];

        publishParams = new VideoClip();
        publishParams.setHasUseFilter(filterRecycler.hasSelection());
        publishParams.setOriVideoPath(oriVideoPath);
        publishParams.setCoverPath(coverPath);

        // A track with an empty path counts as none, and any previous BGM is stopped so it is not
        // recorded.
        if (musicInfo != null && !TextUtils.isEmpty(musicInfo.path)) {
            videoView.setBGM(musicInfo.path);
        } else {
            videoView.stopBGM();
        }

        int result = videoView.startRecord(oriVideoPath, coverPath);

        // A nonzero code shows a toast and goes straight to finishRecording; recordStarted stays
        // false in that case.
        if (result != 0) {
            showToast("录制失败，错误码：" + result);
            finishRecording();
        } else {
            recordStarted = true;
            recordPaused = false;
            topController.updateMusicState(aspectRatio, musicInfo != null, recordStarted, recordPaused);
        }
    }

    /**
     * At or past the 20000 ms cap (for example 20050 ms) the session finishes instead of resuming;
     * otherwise the pending-delete mark is dropped and capture resumes.
     */
    private void continueRecording() {
        if (recordDuration >= 20000) {
            finishRecording();
        } else {
            recordToggled = false;
            topController.setOptionVisibility(View.INVISIBLE);
            bottomController.hideImportOption();
            videoView.resumeRecord();
            recordPaused = false;
            topController.updateMusicState(aspectRatio, musicInfo != null, recordStarted, recordPaused);
        }
    }

    /**
     * recordStarted stays true, so the next record click continues rather than starting a new
     * session.
     */
    private void pauseRecording() {
        topController.setOptionVisibility(View.VISIBLE);
        bottomController.resetRecordButton();
        videoView.pauseRecord();
        recordPaused = true;
        topController.updateMusicState(aspectRatio, musicInfo != null, recordStarted, recordPaused);
    }

    /**
     * Pauses and marks paused before joining, then hands the view's part list to VideoComposer
     * with publishParams' original path as the output.
     */
    private void finishRecording() {
        showLoading();
        topController.setOptionVisibility(View.VISIBLE);
        bottomController.resetRecordButton();
        videoView.pauseRecord();
        recordPaused = true;
        topController.updateMusicState(aspectRatio, musicInfo != null, recordStarted, recordPaused);
        // the recorded parts are joined with MediaMuxer, which needs API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            new VideoComposer().compose(videoView.getPartsPathList(), publishParams.getOriVideoPath(), new VideoComposer.CompositionListener() {
                @Override
                public void onFinished(boolean success, String output) {
                    hideLoading();
                    if (success) {
                        // The preprocess screen opens only while this activity is resumed;
                        // otherwise nothing is opened from this callback.
                        if (ActivityVideoRecorder.this.isResumed())
                            openPreprocess();
                    } else {
                        videoView.stopRecord();
                    }
                }
            });
        } else {
            videoView.stopRecord();
        }
    }

    /**
     * Reads the duration from the view, so it must run before the parts are deleted; the clip is
     * passed to the next screen as a JSON string.
     */
    private void openPreprocess() {
        // opened at most once per resume
        if (!resumePending) {
            resumePending = true;
            publishParams.setDuration(videoView.getDuration());
            publishParams.setMusicItem(musicInfo);
            TCVideoPreprocessActivity.startPreprocess(this,
                    -1,
                    VideoClip.toJson(publishParams).toString());
        }
    }

    private void removeMusic() {
        musicInfo = null;
        topController.updateMusicState(aspectRatio, false, recordStarted, recordPaused);
    }

    /**
     * Also true while paused, since it reports recordStarted.
     */
    public boolean isRecording() {
        return recordStarted;
    }

    /**
     * Scales the slider fraction to the camera range and rounds, e.g. max 90 at 0.5 gives zoom 45;
     * a max of 0 leaves zoom unchanged.
     */
    @Override
    public void onZoomChanged(float percentage) {
        int maxZoom = videoView.getMaxZoom();
        if (maxZoom == 0) return;
        int zoom = Math.round(maxZoom * percentage);
        videoView.setZoom(zoom);
    }

    /**
     * aspectRatio is not assigned here, so the progress bar animates from the ratio still in
     * effect to newRatio.
     */
    @Override
    public void onAspectRatioChanged(int newRatio) {
        progressView.animateTranslationY(aspectRatio, newRatio);
        progressView.setAspectRatio(newRatio);
        progressView.hide();
        videoView.hideTip();
        videoView.animateLayoutSwitch(newRatio, false);
    }

    @Override
    public void onRecordPause() {
        progressView.splitSegment();
    }

    @Override
    public void focusAt(int x, int y) {
        if (filterRecycler.isFilterListShown()) {
            filterRecycler.hideWithAnimation();
            bottomController.fadeIn();
        }
        videoView.focusAt(x, y);
    }

    /**
     * With switchCamera the camera flips and the ratio animation runs 600 ms later while
     * aspectRatio is left unchanged; otherwise the new ratio is stored and the preview relaid.
     */
    @Override
    public void onLayoutSwitch(int newRatio, boolean switchCamera) {
        boolean skipPreview = false;
        if (switchCamera) {
            videoView.switchCamera();
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAnimateAspectRatio(newRatio);
                }
            }, 600);
        } else {
            aspectRatio = newRatio;
            // an orientation change restarts the preview from onConfigurationChanged
            if ((newRatio == 1 || newRatio == 3) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                skipPreview = true;
            } else if (newRatio == 2 && orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                skipPreview = true;
            }
            videoView.layoutPreview(newRatio);
            if (!skipPreview)
                restartPreview();
        }
    }

    /**
     * cameraFailed is set after the restart is scheduled, so further failure reports before that
     * restart runs schedule no more restarts.
     */
    @Override
    public void onCameraUnavailable() {
        Log.v("RecorderDebug", "摄像头打开失败，请检查权限");
        if (!cameraFailed) {
            restartPreview();
            cameraFailed = true;
        }
    }

    /**
     * Duration is in milliseconds: above 5000 the OK button is enabled, the toast shows whole
     * seconds (7350 gives "07s"), and 20000 or more finishes the session.
     */
    @Override
    public void onProgress(long duration) {
        recordDuration = duration;
        if (progressView != null) {
            progressView.setProgress((int) duration);
            topController.setRecordOkButtonEnable(duration > 5 * 1000);
            bottomController.showToastMessage(String.format("%02d", duration / 1000) + "s");
            if (duration >= 20000) {
                finishRecording();
            }
        }
    }

    @Override
    public void onMicrophoneUnavailable() {
        showToast("麦克风打开失败，请检查权限");
    }

    @Override
    public void onFilterChanged(FilterPreset filter, int index) {
        videoView.setFilter(filter);
        // The last argument picks the slide direction from whether the new index is higher than
        // the previous one.
        videoView.showTipWithSlide(filter.presetName,
                getString(R.string.video_recorder_filter_slide_tips),
                true,
                index > filterIndex);
        filterIndex = index;
    }

    @Override
    public void onItemSelected(MultiSelectDialog.Item item) {
        switch (item.id) {
            case 1:
                openMusicSelector();
                break;
            case 2:
                removeMusic();
                break;
        }
    }

    @Override
    public void onResult(TXRecordCommon.TXRecordResult result) {
        hideLoading();
        recordStarted = false;
        if (result.retCode < 0) {
            showToast("录制失败，原因：" + result.descMsg);
        } else {
            // The clip's duration is read from the parts, so they are deleted after the
            // preprocess screen is opened.
            openPreprocess();
            videoView.deleteAllParts();
            topController.setRecordOkButtonEnable(false);
            topController.showSizeSelector();
            progressView.reset();
        }
    }

    @Override
    public void onBeautyChanged(boolean enable) {
        videoView.setBeauty(enable);
        videoView.showTip(enable ? getString(R.string.video_recorder_tip_beauty_open) : getString(R.string.video_recorder_tip_beauty_close));
    }

    @Override
    public void onAnimateAspectRatio(int ratio) {
        videoView.animateToAspectRatio(ratio);
    }

    /**
     * A capturing session is paused before asking; confirming deletes the parts and cover cache
     * before finishing, cancelling leaves the session paused.
     */
    @Override
    public void onExitRequested() {
        if (recordStarted) {
            if (!recordPaused) {
                pauseRecording();
            }
            createDialogBuilder(this)
                    .content(getString(R.string.dlg_exit_video_recorder))
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if (DialogAction.POSITIVE == which) {
                                dialog.dismiss();
                                videoView.deleteAllParts();
                                videoView.clearCoverCache();
                                finish();
                            } else if (DialogAction.NEGATIVE == which) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .show();
        } else finish();
    }

    /**
     * updateLayout applies the current aspectRatio; the tip is shown only when it differs from the
     * selected ratio.
     */
    @Override
    public void onAspectRatioSelected(int newRatio) {
        updateLayout();
        progressView.fadeIn();
        if (aspectRatio != newRatio) {
            videoView.showAspectRatioTip(aspectRatio);
        }
    }

    /**
     * Music can be changed only before recording starts; with a track chosen, a menu offers change
     * or remove instead of opening the selector.
     */
    @Override
    public void onMusicRequested() {
        if (!recordStarted) {
            if (musicInfo != null) {
                showMusicMenu();
            } else {
                openMusicSelector();
            }
        } else showToastRes(R.string.video_recorder_could_not_change_music);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onLayoutToggle() {
        videoView.animateLayoutSwitch(aspectRatio, true);
    }

    @Override
    public void onFinishRequested() {
        finishRecording();
    }

    @Override
    public void onFilterDismissed() {
        if (filterRecycler.isFilterListShown()) {
            filterRecycler.hideWithAnimation();
            bottomController.fadeIn();
        }
    }

    @Override
    public void onNextFilter() {
        FilterPreset filter = filterRecycler.getNextSTFilter();
        filterIndex = filterRecycler.getSelectedIndex();
        if (filter != null) {
            videoView.setFilter(filter);
            videoView.showTipWithSlide(filter.presetName,
                    getString(R.string.video_recorder_filter_slide_tips),
                    true,
                    true);
        }
    }

    @Override
    public void onPreviousFilter() {
        FilterPreset filter = filterRecycler.getPreSTFilter();
        filterIndex = filterRecycler.getSelectedIndex();
        if (filter != null) {
            videoView.setFilter(filter);
            videoView.showTipWithSlide(filter.presetName,
                    getString(R.string.video_recorder_filter_slide_tips),
                    true,
                    false);
        }
    }

    /**
     * Not started starts; started and capturing pauses; started and paused starts fresh when no
     * parts exist and continues otherwise.
     */
    @Override
    public void onRecordClicked() {
        if (recordStarted) {
            if (recordPaused) {
                if (videoView.getPartsPathList().size() == 0) {
                    startRecording();
                } else {
                    continueRecording();
                }
            } else {
                pauseRecording();
            }
        } else {
            startRecording();
        }
    }

    @Override
    public void onFilterOpen() {
        filterRecycler.showWithAnimation();
        bottomController.fadeOut();
    }

    @Override
    public void onVideoSelectRequested() {
        openActivity(this, ActivityVideoSelector.class);
    }

    @Override
    public void onRecordStart() {
    }

    /**
     * For request 1001, OK with a JSON track replaces musicInfo, a parse failure keeps the
     * previous track, and a cancelled result removes the music.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("music");
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            musicInfo = new MusicList.MusicTrack(json);
                            topController.updateMusicState(aspectRatio, true, recordStarted, recordPaused);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    removeMusic();
                }
                break;
        }
    }

    /**
     * Back closes the filter list first; only with the list closed does it take the exit path.
     */
    @Override
    public void onBackPressed() {
        if (filterRecycler.isFilterListShown()) {
            filterRecycler.hideWithAnimation();
            bottomController.fadeIn();
        } else {
            onExitRequested();
        }
    }

    @Override
    public void onClick(View v) {
        // Either the close icon or the overlay itself dismisses the tip and shows the hints that
        // initControls held back.
        if (v.getId() == R.id.ic_close_rotation_tip || v.getId() == R.id.fl_rotation_tip) {
            rotationTip.setVisibility(View.GONE);
            bottomController.showToastMessage(getString(R.string.video_click_to_record_toast));
            videoView.showTip(getString(R.string.video_recorder_tip_beauty_open));
        }
    }

    /**
     * Also the point where rotations requested by onLayoutSwitch take effect: the controllers are
     * relaid for the new orientation and the preview restarted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        videoView.setControllerMode(orientation);
        topController.setLayoutOrientation(orientation);
        bottomController.applyLayoutMode(orientation);
        filterRecycler.applyLayoutMode(orientation);
        restartPreview();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide status bar
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Turn and keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The orientation field keeps its portrait default until onConfigurationChanged reports
        // the new configuration.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_video_recorder);

        // initViews must run first, since initControls uses the views and the rotationTipShown
        // flag.
        initViews();
        initControls();
        Log.v("RecorderDebug", "ActivityVideoRecorder  oncreate");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is released only while a session is still started.
        stopPreview();
        if (videoView != null) {
            videoView.setFilter(null);
            // if canceled
            if (recordStarted) videoView.release();
        }
        if (filterRecycler != null) filterRecycler.releaseThumbnails();
    }

    /**
     * Leaving the screen stops the preview and, when capturing, pauses so the current part ends.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopPreview();
        if (recordStarted && !recordPaused) {
            pauseRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag lets the preprocess screen open again after returning here.
        resumePending = false;
        startPreview();
    }

    /**
     * Ignored while capturing; while paused the first touch marks the last segment and the second
     * deletes that part and its progress segment.
     */
    @Override
    public void onRecordTouched() {
        if (recordStarted && !recordPaused) {
            return;
        }

        if (!recordToggled) {
            recordToggled = true;
            progressView.markPendingSegment();
        } else {
            recordToggled = false;
            progressView.removeLastSegment();
            videoView.deleteLastPart();
            // Duration is re-read after the delete, e.g. parts of 4000 and 3000 ms leave 4000,
            // which disables the OK button since it is not above 5000.
            recordDuration = videoView.getDuration();

            topController.setRecordOkButtonEnable(videoView.getDuration() > 5 * 1000);

            // With no parts left the session returns to its unstarted state: options, size
            // selector and gestures come back.
            if (videoView.getPartsPathList().isEmpty()) {
                recordPaused = true;
                recordStarted = false;
                progressView.reset();
                topController.setRecordOkButtonEnable(false);
                topController.showSizeSelector();
                topController.updateMusicState(aspectRatio, musicInfo != null, recordStarted, recordPaused);
                bottomController.setOptionVisibility(View.VISIBLE);
                videoView.setGestureEnable(true);
            }
        }
    }
}
