// Stand-in for the Tencent UGC SDK's com.tencent.ugc.TXUGCRecord (the SDK is not served). The real class drives
// the camera, microphone and encoder; this host has none of them. The stand-in keeps the recorder's states and
// timing: a preview flag (the private mCapturing the project reads by reflection), parts written as files under
// the app's cache dir, progress reported on the main thread while recording, each closed part announced with
// event 4, and stopRecord writing the output file (the parts joined) before onRecordComplete.
package com.tencent.ugc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TXUGCRecord {
    private static TXUGCRecord instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TXUGCPartsManager partsManager = new TXUGCPartsManager();
    private TXRecordCommon.ITXVideoRecordListener listener;
    private TXRecordCommon.TXUGCSimpleConfig config;
    private TXCloudVideoView previewView;
    private boolean mCapturing = false;
    private boolean recording = false;
    private long partStart;
    private String videoPath;
    private String coverPath;
    private int partIndex;
    private int maxZoom = 10;
    private int zoom;
    private boolean frontCamera;
    private int aspectRatio;
    private int homeOrientation;
    private int recordSpeed;
    private Bitmap filter;
    private int beautyStyle, beautyLevel, whiteningLevel, ruddyLevel;
    private String bgmPath;
    private boolean bgmPlaying;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            long total = partsManager.getDuration() + (SystemClock.uptimeMillis() - partStart);
            if (listener != null) listener.onRecordProgress(total);
            if (recording && config != null && config.maxDuration > 0 && total >= config.maxDuration) {
                stopRecord();
            } else if (recording) {
                handler.postDelayed(this, 100);
            }
        }
    };

    private TXUGCRecord(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized TXUGCRecord getInstance(Context context) {
        if (instance == null) instance = new TXUGCRecord(context);
        return instance;
    }

    public int startCameraSimplePreview(TXRecordCommon.TXUGCSimpleConfig config, TXCloudVideoView view) {
        this.config = config;
        this.previewView = view;
        this.frontCamera = config.isFront;
        // Only the flag is set here. No camera is opened and nothing is drawn into the view,
        // unlike the SDK, which shows the camera preview there.
        mCapturing = true;
        return 0;
    }

    public void stopCameraPreview() {
        mCapturing = false;
        previewView = null;
    }

    /** 0 = ok, -1 = already recording, -2 = no preview running. */
    public int startRecord(String videoFilePath, String coverPath) {
        if (recording) return -1;
        if (!mCapturing) return -2;
        this.videoPath = videoFilePath;
        this.coverPath = coverPath;
        beginPart();
        return 0;
    }

    private void beginPart() {
        recording = true;
        partStart = SystemClock.uptimeMillis();
        handler.removeCallbacks(progressTask);
        handler.postDelayed(progressTask, 100);
    }

    /** Closes the running part: its file is written and event 4 is sent. */
    public int pauseRecord() {
        if (!recording) return -1;
        recording = false;
        handler.removeCallbacks(progressTask);
        int length = (int) (SystemClock.uptimeMillis() - partStart);
        File dir = new File(context.getCacheDir(), "txrecord");
        dir.mkdirs();
        File part = new File(dir, "part_" + System.currentTimeMillis() + "_" + (partIndex++) + ".mp4");
        try (OutputStream out = new FileOutputStream(part)) {
            // A part file holds only this text line, not the encoded camera and microphone video
            // that the SDK records.
            out.write(("part " + length + " ms\n").getBytes("UTF-8"));
        } catch (IOException e) {
            return -3;
        }
        partsManager.addPart(part.getAbsolutePath(), length);
        if (listener != null) listener.onRecordEvent(TXRecordCommon.EVT_ID_PAUSE, new Bundle());
        return 0;
    }

    public int resumeRecord() {
        if (recording) return -1;
        if (videoPath == null) return -2;
        beginPart();
        return 0;
    }

    /** Closes the running part, joins all parts into the startRecord path and reports the result. */
    public int stopRecord() {
        if (recording) pauseRecord();
        final TXRecordCommon.TXRecordResult result = new TXRecordCommon.TXRecordResult();
        result.videoPath = videoPath;
        result.coverPath = coverPath;
        if (videoPath == null) {
            result.retCode = -1;
            result.descMsg = "record not started";
        } else {
            try {
                File out = new File(videoPath);
                if (out.getParentFile() != null) out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // The parts' bytes are appended unchanged, so the output is their text lines
                    // and not a merged video as in the SDK.
                    for (String p : partsManager.getPartsPathList()) {
                        try (InputStream in = new FileInputStream(p)) {
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                        }
                    }
                }
                if (coverPath != null) {
                    // The cover is a blank 320x180 image, not a frame of the recording as in the
                    // SDK.
                    Bitmap cover = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                    try (OutputStream os = new FileOutputStream(coverPath)) {
                        cover.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    }
                    cover.recycle();
                }
                result.retCode = 0;
                result.descMsg = "ok";
            } catch (IOException e) {
                result.retCode = -2;
                result.descMsg = e.getMessage();
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRecordComplete(result);
            }
        });
        return 0;
    }

    /** Returns the music length in ms (0 when it cannot be read). */
    public int setBGM(String path) {
        bgmPath = path;
        bgmPlaying = false;
        // No music is loaded or played, and the BGM calls only set a flag, whereas the SDK plays
        // the music and mixes it into the recording.
        TXVideoEditConstants.TXVideoInfo info = TXVideoInfoReader.getInstance().getVideoFileInfo(path);
        return info == null ? 0 : (int) info.duration;
    }

    public boolean playBGMFromTime(int startMs, int endMs) {
        bgmPlaying = bgmPath != null;
        return bgmPlaying;
    }

    public boolean pauseBGM() {
        bgmPlaying = false;
        return true;
    }

    public boolean resumeBGM() {
        bgmPlaying = bgmPath != null;
        return bgmPlaying;
    }

    public boolean stopBGM() {
        bgmPlaying = false;
        return true;
    }

    public boolean setZoom(int value) {
        if (value < 0 || value > maxZoom) return false;
        zoom = value;
        return true;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void switchCamera(boolean isFront) {
        frontCamera = isFront;
    }

    /**
     * Beauty, zoom, speed, aspect ratio and filter are only stored and change nothing, whereas the
     * SDK applies them to preview and recording.
     */
    public void setBeautyDepth(int style, int beauty, int white, int ruddy) {
        beautyStyle = style;
        beautyLevel = beauty;
        whiteningLevel = white;
        ruddyLevel = ruddy;
    }

    public void setAspectRatio(int ratio) {
        aspectRatio = ratio;
    }

    public void setHomeOrientation(int orientation) {
        homeOrientation = orientation;
    }

    public void setRecordSpeed(int speed) {
        recordSpeed = speed;
    }

    public void setFilter(Bitmap bmp) {
        filter = bmp;
    }

    public void setVideoRecordListener(TXRecordCommon.ITXVideoRecordListener l) {
        listener = l;
    }

    public TXUGCPartsManager getPartsManager() {
        return partsManager;
    }

    /** Stops preview and recording; the parts stay until deleted through the parts manager. */
    public void release() {
        recording = false;
        handler.removeCallbacks(progressTask);
        stopCameraPreview();
        bgmPlaying = false;
    }
}
