// Stand-in for the Tencent UGC SDK's com.tencent.ugc.TXVideoEditer (the SDK is not served). The real editor
// decodes, renders and re-encodes video; this host has no codec for it. The stand-in keeps the editor's
// settings and states: initWithPreview puts a TextureView into the given layout (the preview surface),
// playback reports its position on the main thread and finishes at the segment end, processVideo hands out
// thumbnails, and generateVideo writes the output file (a copy of the source) before reporting success.
package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TXVideoEditer {
    public interface TXVideoPreviewListener {
        /** Position in microseconds. */
        void onPreviewProgress(int time);

        void onPreviewFinished();
    }

    public interface TXVideoProcessListener {
        void onProcessProgress(float progress);

        void onProcessComplete(TXVideoEditConstants.TXGenerateResult result);
    }

    public interface TXThumbnailListener {
        void onThumbnail(int index, long timeMs, Bitmap bitmap);
    }

    public interface TXVideoGenerateListener {
        void onGenerateProgress(float progress);

        void onGenerateComplete(TXVideoEditConstants.TXGenerateResult result);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String videoPath;
    private TXVideoEditConstants.TXVideoInfo videoInfo;
    private TXVideoEditConstants.TXThumbnail thumbnail;
    private TXThumbnailListener thumbnailListener;
    private TXVideoProcessListener processListener;
    private TXVideoPreviewListener previewListener;
    private TXVideoGenerateListener generateListener;
    private TextureView surface;
    private long playFrom, playTo, playPos, playStartedAt;
    private boolean playing;
    private volatile int task;
    private String bgmPath;
    private long bgmStart, bgmEnd, cutFrom, cutTo;
    private float bgmVolume = 1f, videoVolume = 1f;
    private Bitmap filter;

    private final Runnable playTick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            // Playback is only a clock kept from uptime, and no picture or sound is produced,
            // whereas the SDK plays the video.
            long pos = playPos + (SystemClock.uptimeMillis() - playStartedAt);
            if (pos >= playTo) {
                playing = false;
                playPos = playTo;
                if (previewListener != null) previewListener.onPreviewProgress((int) (playTo * 1000));
                if (previewListener != null) previewListener.onPreviewFinished();
                return;
            }
            if (previewListener != null) previewListener.onPreviewProgress((int) (pos * 1000));
            handler.postDelayed(this, 50);
        }
    };

    public TXVideoEditer(Context context) {
        this.context = context;
    }

    public int setVideoPath(String path) {
        videoPath = path;
        videoInfo = TXVideoInfoReader.getInstance().getVideoFileInfo(path);
        if (videoInfo == null) videoInfo = new TXVideoEditConstants.TXVideoInfo();
        return 0;
    }

    public TXVideoEditConstants.TXVideoInfo getTXVideoInfo() {
        return videoInfo;
    }

    public void setThumbnail(TXVideoEditConstants.TXThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailListener(TXThumbnailListener listener) {
        thumbnailListener = listener;
    }

    public void setVideoProcessListener(TXVideoProcessListener listener) {
        processListener = listener;
    }

    /** Reports progress, the requested thumbnails, then completion, on the main thread. */
    public void processVideo() {
        final int id = ++task;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = thumbnail == null ? 0 : thumbnail.count;
                long duration = videoInfo == null ? 0 : videoInfo.duration;
                for (int i = 0; i < count && id == task; i++) {
                    final int index = i;
                    final long timeMs = count <= 1 ? 0 : duration * i / count;
                    Bitmap frame = TXVideoInfoReader.getInstance().getSampleImage(timeMs, videoPath);
                    final Bitmap bmp = thumbnail.width > 0 && thumbnail.height > 0
                            ? Bitmap.createScaledBitmap(frame, thumbnail.width, thumbnail.height, true) : frame;
                    final float progress = (i + 1f) / count;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (id != task) return;
                            if (processListener != null) processListener.onProcessProgress(progress);
                            if (thumbnailListener != null) thumbnailListener.onThumbnail(index, timeMs, bmp);
                        }
                    });
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != task) return;
                        TXVideoEditConstants.TXGenerateResult result = new TXVideoEditConstants.TXGenerateResult();
                        result.retCode = videoPath != null && new File(videoPath).isFile()
                                ? TXVideoEditConstants.GENERATE_RESULT_OK : TXVideoEditConstants.GENERATE_RESULT_FAILED;
                        result.descMsg = result.retCode == 0 ? "ok" : "file not found";
                        if (processListener != null) {
                            processListener.onProcessProgress(1f);
                            processListener.onProcessComplete(result);
                        }
                    }
                });
            }
        }, "TXVideoEditer-process").start();
    }

    /** Puts the preview surface (a TextureView filling the layout) into param.videoView. */
    public void initWithPreview(TXVideoEditConstants.TXPreviewParam param) {
        FrameLayout layout = param.videoView;
        if (layout == null) return;
        if (surface != null && surface.getParent() instanceof ViewGroup) {
            ((ViewGroup) surface.getParent()).removeView(surface);
        }
        // This TextureView stays empty because no frames are decoded or drawn into it, unlike the
        // SDK editor, which renders the video there.
        surface = new TextureView(layout.getContext());
        layout.addView(surface, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setTXVideoPreviewListener(TXVideoPreviewListener listener) {
        previewListener = listener;
    }

    public void startPlayFromTime(long startMs, long endMs) {
        handler.removeCallbacks(playTick);
        playFrom = startMs;
        playTo = endMs;
        playPos = startMs;
        playStartedAt = SystemClock.uptimeMillis();
        playing = true;
        handler.post(playTick);
    }

    public void pausePlay() {
        if (!playing) return;
        playPos += SystemClock.uptimeMillis() - playStartedAt;
        playing = false;
        handler.removeCallbacks(playTick);
    }

    public void resumePlay() {
        if (playing) return;
        playStartedAt = SystemClock.uptimeMillis();
        playing = true;
        handler.post(playTick);
    }

    public void stopPlay() {
        playing = false;
        playPos = playFrom;
        handler.removeCallbacks(playTick);
    }

    /** 0 = ok (or music removed with null), -1 = file not found. */
    public int setBGM(String path) {
        if (path != null && !new File(path).isFile()) return -1;
        bgmPath = path;
        return 0;
    }

    public void setBGMStartTime(long startMs, long endMs) {
        bgmStart = startMs;
        bgmEnd = endMs;
    }

    public void setBGMVolume(float volume) {
        bgmVolume = volume;
    }

    public void setVideoVolume(float volume) {
        videoVolume = volume;
    }

    public void setFilter(Bitmap bmp) {
        filter = bmp;
    }

    public void setCutFromTime(long startMs, long endMs) {
        cutFrom = startMs;
        cutTo = endMs;
    }

    public void setVideoGenerateListener(TXVideoGenerateListener listener) {
        generateListener = listener;
    }

    /** Writes outputPath (a copy of the source) on a worker thread and reports on the main thread. */
    public void generateVideo(int videoCompressed, final String outputPath) {
        final int id = ++task;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TXVideoEditConstants.TXGenerateResult result = new TXVideoEditConstants.TXGenerateResult();
                File src = videoPath == null ? null : new File(videoPath);
                // The output is a byte copy of the source. The cut range, music, volumes, filter
                // and videoCompressed are all ignored, unlike the SDK, which re-encodes the video
                // with them.
                File out = new File(outputPath);
                try {
                    if (src == null || !src.isFile()) throw new IOException("source not found: " + videoPath);
                    if (out.getParentFile() != null) out.getParentFile().mkdirs();
                    long total = Math.max(1, src.length()), done = 0;
                    try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (id != task) throw new IOException("cancelled");
                            os.write(buf, 0, n);
                            done += n;
                            final float progress = (float) done / total;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (id == task && generateListener != null) generateListener.onGenerateProgress(progress);
                                }
                            });
                        }
                    }
                    result.retCode = TXVideoEditConstants.GENERATE_RESULT_OK;
                    result.descMsg = "ok";
                } catch (IOException e) {
                    out.delete();
                    result.retCode = TXVideoEditConstants.GENERATE_RESULT_FAILED;
                    result.descMsg = e.getMessage();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id == task && generateListener != null) generateListener.onGenerateComplete(result);
                    }
                });
            }
        }, "TXVideoEditer-generate").start();
    }

    /** Stops a running processVideo or generateVideo; it reports nothing more. */
    public void cancel() {
        task++;
    }
}
