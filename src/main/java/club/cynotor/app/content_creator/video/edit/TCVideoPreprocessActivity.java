/*
 * Runs a full-screen preprocessing step on one video clip before it is edited. onCreate parses the
 * clip from the "video_info" JSON extra, clears the shared VideoEditManager, creates a
 * TXVideoEditer for the clip's path and registers it there. A background PreprocessInfoChecker
 * reads the file's video info and posts RESULT_SUCCESS or RESULT_FAILED to PreprocessHandler.
 * Success starts processVideo, and failure shows a toast and closes the screen. A successful
 * process result opens ActivityEditVideo with the clip's JSON and sets finished, which stops
 * cancelProcessing and onDestroy from cancelling a completed run.
 */
package club.cynotor.app.content_creator.video.edit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.RoundProgressBar;

import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;
import com.tencent.ugc.TXVideoInfoReader;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 视频文件预处理界面
 * <p>
 * 用于生成关键的视频文件信息
 */
public class TCVideoPreprocessActivity extends ToolbarActivity implements View.OnClickListener,
        TXVideoEditer.TXVideoProcessListener {

    private TXVideoEditer editer;

    private RoundProgressBar progressBar;

    private VideoClip videoItem;

    private TCVideoPreprocessActivity.PreprocessHandler handler;

    /**
     * Read from the "resolution" extra in onCreate, staying -1 when the extra is absent.
     */
    private int resolution = -1;

    /**
     * Set only when processing succeeds; once true, cancel taps are ignored and onDestroy leaves
     * the editer running and attached.
     */
    private boolean finished;
    private Thread thread;

    /**
     * info must be a JSON string that VideoClip's JSONObject constructor can read, since onCreate
     * parses it back from the "video_info" extra.
     */
    public static void startPreprocess(Activity activity, int resolution, String info) {
        Intent intent;
        intent = new Intent(activity, TCVideoPreprocessActivity.class);
        intent.putExtra("video_info", info);
        intent.putExtra("resolution", resolution);
        activity.startActivity(intent);
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    protected void onInitViews() {
        // Both branches hide the status bar; from Lollipop on, the status bar colour is also made
        // transparent.
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            cancelProcessing();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_processor);
        getRootView().setBackgroundColor(Color.TRANSPARENT);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        progressBar = findViewById(R.id.pb_download);

        // Disables the enter animation; onPause does the same for the exit.
        overridePendingTransition(0, 0);

        // Clears any editer, positions and preview callbacks left in the shared manager before
        // this screen registers its own editer below.
        VideoEditManager.getInstance().reset();
        Log.v("pengfeng", "TCVideoPreprocessActivity  onCreate");
        // Any failure to read or parse the extra is caught and only printed.
        try {
            String path = getIntent().getStringExtra("video_info");
            JSONObject object = new JSONObject(path);

            videoItem = new VideoClip(object);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (TextUtils.isEmpty(videoItem.getOriVideoPath())) {
            showToast("发生未知错误,路径不能为空");
            finish();
        }

        resolution = getIntent().getIntExtra("resolution", -1);

        // The manager installs its preview listener on the editer when it is set, so preview
        // events are relayed to its callbacks.
        editer = new TXVideoEditer(this);
        editer.setVideoPath(videoItem.getOriVideoPath());
        VideoEditManager.getInstance().setEditer(editer);
        prepareEditor();

        // The handler must exist before the checker thread starts, because the checker posts its
        // result through activity.handler; it is created on the main thread, so results are
        // handled there.
        handler = new TCVideoPreprocessActivity.PreprocessHandler(this);

        // Reading the file's video info runs off the main thread; its outcome comes back only as a
        // handler message.
        thread = new Thread(new TCVideoPreprocessActivity.PreprocessInfoChecker(this));
        thread.start();
    }

    final private void prepareEditor() {
    }

    private void startProcessing() {
        processVideo();
    }

    final private void processVideo() {
        // The cast applies to duration before the division, so a duration of 12345 gives 12.
        int dulation = (int) editer.getTXVideoInfo().duration / 1000;

        // Asks for one 100x100 thumbnail; thumbnailListener recycles it as soon as it arrives.
        TXVideoEditConstants.TXThumbnail txThumbnail = new TXVideoEditConstants.TXThumbnail();
        txThumbnail.count = 1;
        txThumbnail.width = 100;
        txThumbnail.height = 100;

        editer.setThumbnail(txThumbnail);
        editer.setThumbnailListener(thumbnailListener);

        // This activity receives progress updates and the final result through onProcessProgress
        // and onProcessComplete.
        editer.setVideoProcessListener(this);
        editer.processVideo();
    }

    private void finishWithResult() {
        // Passes -1 and the clip serialized back to JSON to the edit screen, then closes this one.
        ActivityEditVideo.launch(this, -1, VideoClip.toJson(videoItem).toString());
        finish();
    }

    private void cancelProcessing() {
        // After a successful run this returns at once, so the shared manager and its editer are
        // not reset or cancelled.
        if (finished) return;
        VideoEditManager.getInstance().reset();
        Toast.makeText(this, "取消预处理", Toast.LENGTH_SHORT).show();
        if (editer != null) {
            editer.cancel();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("pengfeng", "TCVideoPreprocessActivity  onDestroy");
        // The listener is detached before cancelling, so no progress or completion callback
        // reaches this destroyed activity.
        if (!finished && editer != null) {
            editer.setVideoProcessListener(null);
            editer.cancel();
        }
        // Interrupts the info checker only while it is still running, then drops the reference.
        if (thread != null && !thread.isInterrupted() && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onProcessComplete(TXVideoEditConstants.TXGenerateResult result) {
        // On a failure code only a toast is shown; the screen stays open until the user cancels.
        if (result.retCode == TXVideoEditConstants.GENERATE_RESULT_OK) {
            finished = true;
            finishWithResult();
        } else {
            showToast("发生错误");
        }
    }

    @Override
    public void onProcessProgress(float progress) {
        Log.i("TCVideoPreActivity", "onProcessProgress: progress = " + progress);
        // Progress is a fraction scaled to a percentage, so 0.37 shows as 37.
        progressBar.setProgress((int) (progress * 100));
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive, and drops any message
     * once the activity is gone or finishing.
     */
    private static class PreprocessHandler extends Handler {
        private WeakReference<TCVideoPreprocessActivity> activityRef;

        PreprocessHandler(TCVideoPreprocessActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final TCVideoPreprocessActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            switch (msg.what) {
                case RESULT_SUCCESS:
                    activity.startProcessing();
                    break;
                case RESULT_FAILED:
                    TCVideoPreprocessActivity.showToastShort("编辑失败,暂不支持Android 4.3以下的系统");
                    activity.finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Background task that decides whether the clip can be edited, by whether the SDK can read the
     * file's video info.
     */
    private static class PreprocessInfoChecker implements Runnable {

        private WeakReference<TCVideoPreprocessActivity> activityRef;

        PreprocessInfoChecker(TCVideoPreprocessActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void run() {
            // If the activity has already been collected, nothing is posted and the run simply
            // ends.
            if (activityRef == null || activityRef.get() == null) return;
            TCVideoPreprocessActivity activity = activityRef.get();
            if (activity == null) return;

            TXVideoEditConstants.TXVideoInfo info
                    = TXVideoInfoReader.getInstance().getVideoFileInfo(activity.videoItem.getOriVideoPath());
            // Unreadable video info is reported as RESULT_FAILED, otherwise as RESULT_SUCCESS.
            if (info == null) {
                activity.handler.sendEmptyMessage(RESULT_FAILED);
            } else {
                activity.handler.sendEmptyMessage(RESULT_SUCCESS);
            }
        }
    }

    /**
     * Message codes exchanged between PreprocessInfoChecker and PreprocessHandler.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILED = -1;

    // 缩略图不使用，收到后直接回收
    private TXVideoEditer.TXThumbnailListener thumbnailListener = new TXVideoEditer.TXThumbnailListener() {
        @Override
        public void onThumbnail(int index, long timeMs, Bitmap bitmap) {
            if (bitmap != null){
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    };

}
