/*
 * Shows a small modal progress dialog that downloads one track into the music folder and reports
 * the outcome through DownloadListener. The static show only builds the dialog. Once it is shown,
 * onCreate lays it out and posts startDownload. startDownload checks the track, names the file
 * title-author.mp3, confirms the target stays inside the music folder and starts a DownloadTask.
 * Progress drives the ring; on completion the track's path and downloaded flag are set before
 * onResult(true) is called. The cancel button stops a running task and sets cancelled, so a later
 * completion deletes the file instead of reporting it.
 */
package club.cynotor.app.content_creator.video.music;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.core.content.video.model.MusicList;
import club.cynotor.app.core.ui.widget.RoundProgressBar;
import club.cynotor.base.net.Response;
import club.cynotor.base.net.download.DownloadTask;
import club.cynotor.base.util.ScreenUtils;

import java.io.File;
import java.io.IOException;

public class MusicDownloadDialog extends Dialog implements View.OnClickListener {

    private MusicList.MusicTrack music;

    private RoundProgressBar progressBar;
    private DownloadListener listener;
    private DownloadTask downloadTask;
    /**
     * Checked in the completion callback, which can still run after the cancel button.
     */
    private boolean cancelled; // 是否取消下载

    private MusicDownloadDialog(Context context, MusicList.MusicTrack music, DownloadListener listener){
        super(context);
        this.music = music;
        this.listener = listener;
    }

    /**
     * Does not display the dialog; callers chain show() on the returned instance.
     */
    public static MusicDownloadDialog show (Context context, MusicList.MusicTrack music,DownloadListener listener) {
        MusicDownloadDialog dialog = new MusicDownloadDialog(context,music,listener);
        return dialog;
    }

    private void startDownload () {
        cancelled = false;
        // With no track or no URL, the dialog closes without calling the listener.
        if (music == null || TextUtils.isEmpty(music.fileUrl)){
            dismiss();
            return;
        }

        // 下载文件名
        String fileName = music.title + "-" + music.author + ".mp3";
        File dest = new File(StoragePaths.getMusicDir(), "/" + fileName);
        // A title or author containing segments such as "../" could make dest resolve outside the
        // folder; that case is reported as a failed download and nothing is written.
        if (!isInsideDir(new File(StoragePaths.getMusicDir()), dest)) {
            if (listener != null) {
                listener.onResult(false, music);
            }
            dismiss();
            return;
        }
        downloadTask = new DownloadTask(music.fileUrl,dest);
        // 如果文件未下载,开始下载
        if(downloadTask.needsDownload()) {
            downloadTask.setProgressListener(new DownloadTask.DownloadProgressListener() {
                @Override
                public void onProgress(DownloadTask task, int percent) {
                    progressBar.setProgress(percent);
                }
            });
            // 下载完成回调
            downloadTask.addCallback(new DownloadTask.DownloadCallback() {
                @Override
                public void onComplete(DownloadTask task, Response response) {
                    // A completion after the cancel button is not reported, because the listener
                    // has already received onCancel.
                    if (!cancelled) {
                        if (response.isSuccess()) {
                            progressBar.setProgress(100);

                            // 设置音乐属性
                            music.path = task.getPath();
                            music.isDownloaded = true;
                            if (listener != null) {
                                listener.onResult(true, music);
                            }

                            // Asks the media scanner to index the new file.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(music.path)));
                            getContext().sendBroadcast(intent);
                        } else {
                            if (listener != null) {
                                listener.onResult(false, music);
                            }
                        }
                    } else {
                        if (response.isSuccess()) {
                            // A download that finished despite the cancel is removed, so
                            // refreshDownloadState will not count it as downloaded.
                            downloadTask.delete();
                        }
                    }
                    dismiss();
                }
            });
            downloadTask.start();
        }else{
            if (listener != null) {
                listener.onResult(true,music);
            }
            dismiss();
        }
    }

    private static boolean isInsideDir (File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as /music2/a.mp3 from matching the
            // folder /music.
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    private void bindViews (View view){
        progressBar = (RoundProgressBar) view.findViewById(R.id.pb_download);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick (View view) {
        // Only the cancel button has this listener; it stops a running download, and otherwise
        // just closes the dialog.
        if (downloadTask != null &&downloadTask.isRunning()) {
            downloadTask.cancel();
            cancelled = true;
            if (listener != null) {
                listener.onCancel();
            }
        }
        dismiss();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_music_download, null);
        bindViews(view);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ScreenUtils.dpToPx(150.0F), ScreenUtils.dpToPx(162.0F));
        params.gravity = Gravity.CENTER;
        setContentView(view, params);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(false);
        // Back presses and outside taps are disabled, so the dialog closes through the cancel
        // button or the download flow.
        setCancelable(false);

        // Started once the window is attached: a dismiss from inside show() would do nothing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        });
    }

    public interface DownloadListener {
        void onResult (boolean downloaded, MusicList.MusicTrack music);
        void onCancel ();
    }
}
