/*
 * Singleton that snapshots a TextureView at a fixed interval into WebP frame files, then combines
 * them into one animated WebP. startCapture stores the view, output name and callback and
 * schedules FrameCaptureTask on the shared Timer. Once ten frames are saved, the task cancels
 * itself, calls WebP.encodeAnimation, posts the outcome to the callback through ThreadUtils.post
 * and deletes the frame files. release cancels the task and the timer and drops the instance, so
 * the next getInstance builds a fresh recorder with a new timer and an emptied directory.
 */
package club.cynotor.app.content_creator.video.edit;

import android.graphics.Bitmap;
import android.view.TextureView;

import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.ui.callback.ResultCallback;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.FileUtils;
import club.cynotor.base.util.ThreadUtils;
import club.cynotor.webp.WebP;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebpFrameRecorder {

    /**
     * Held weakly so the recorder does not keep the view alive; captures are skipped once it is
     * collected.
     */
    private WeakReference<TextureView> textureRef;

    private List<String> framePaths;

    private Timer timer;
    private FrameCaptureTask captureTask;
    private ResultCallback callback;

    private String framesDir;
    private String outputName;

    private static volatile WebpFrameRecorder instance;

    /**
     * Emptying the directory on construction removes frames and outputs left by an earlier
     * recorder.
     */
    private WebpFrameRecorder() {
        timer = new Timer();

        File dir = new File(StoragePaths.getWebpDir());
        if (dir.exists()) {
            FileUtils.clearDirectory(dir);
        }
        StorageDirs.ensureDir(dir);
        framesDir = dir.getAbsolutePath();
    }

    public static WebpFrameRecorder getInstance() {
        if (instance == null) {
            synchronized (WebpFrameRecorder.class) {
                if(instance == null){
                    instance = new  WebpFrameRecorder();
                }
            }
        }
        return instance;
    }

    private void encodeFrames() {
        // The animation is written into the same directory as the frames.
        final String outputPath = framesDir + "/" + outputName;
        final int result = WebP.encodeAnimation(framePaths, outputPath);
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the posted runnable runs; if release cleared it by
                // then, the result is dropped.
                ResultCallback cb = callback;
                if (cb == null) {
                    return;
                }
                // A return value of 0 means success and reports the output path; anything else
                // reports false with null.
                if (result == 0) {
                    cb.onResult(true, outputPath);
                } else {
                    cb.onResult(false, null);
                }
            }
        });

        // Frames are deleted on the timer thread after the result is posted, whatever the encode
        // result was.
        for (String path : framePaths) {
            File f = new File(path);
            FileUtils.deleteFile(f);
        }
    }

    private void stopCapture() {
        if (captureTask != null) {
            captureTask.cancel();
            captureTask = null;
        }
    }

    /**
     * Each call starts a new frame list and task; interval is the Timer period in milliseconds,
     * and the first capture runs with no delay.
     */
    public void startCapture(TextureView texture, final int interval, String outputName, ResultCallback callback) {
        this.textureRef = new WeakReference<>(texture);
        this.outputName = outputName;
        this.callback = callback;
        this.framePaths = new ArrayList<>();
        captureTask = new FrameCaptureTask();

        new Thread(new Runnable() {
            @Override
            public void run() {
                timer.schedule(captureTask, 0, interval);
            }
        }).start();
    }

    public void release() {
        stopCapture();
        // A cancelled Timer cannot schedule again, so the instance is dropped and getInstance
        // builds a new one.
        timer.cancel();
        if (callback != null) {
            callback = null;
        }
        if (instance != null) {
            instance = null;
        }
    }

    private class FrameCaptureTask extends TimerTask {

        @Override
        public void run() {
            // Once ten frames are saved, the next run encodes instead of capturing.
            if (framePaths.size() >= 10) {
                stopCapture();
                encodeFrames();
                return;
            }

            TextureView textureView = textureRef.get();
            if (textureView == null) {
                return;
            }

            // Frames are 300 pixels wide with the height scaled to keep the view's proportions, so
            // a 1080x1920 view gives 300x533.
            Bitmap bitmap = textureView.getBitmap(Bitmap.createBitmap(300, textureView.getMeasuredHeight() * 300 / textureView.getMeasuredWidth(), Bitmap.Config.RGB_565));
            String framePath = framesDir + "/frame_" + System.currentTimeMillis() + ".webp";
            File dest = new File(framePath);
            // Saved at quality 80; only frames that were written successfully count toward the
            // ten.
            if (BitmapUtils.saveBitmap(bitmap, dest, Bitmap.CompressFormat.WEBP, 80)) {
                framePaths.add(framePath);
            }

            if (bitmap != null) {
                bitmap.recycle();
            }

        }
    }

}
