// Stand-in for the Tencent UGC SDK's com.tencent.ugc.TXVideoInfoReader (the SDK is not served). File facts and
// frames come from android.media.MediaMetadataRetriever; where it has none (a file it cannot parse), an existing
// file still gets an info (length 0) and blank frames, so callers can go on; a missing file gets null.
package com.tencent.ugc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class TXVideoInfoReader {
    private static TXVideoInfoReader instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int generation;

    public interface OnSampleProgrocess {
        void sampleProcess(int number, Bitmap bitmap);
    }

    public static synchronized TXVideoInfoReader getInstance() {
        if (instance == null) instance = new TXVideoInfoReader();
        return instance;
    }

    /** Synchronous; null when the file does not exist. */
    public TXVideoEditConstants.TXVideoInfo getVideoFileInfo(String path) {
        if (path == null) return null;
        File file = new File(path);
        if (!file.isFile()) return null;
        TXVideoEditConstants.TXVideoInfo info = new TXVideoEditConstants.TXVideoInfo();
        info.fileSize = file.length();
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            info.duration = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            info.width = (int) parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = (int) parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Throwable ignored) {
        } finally {
            try {
                r.release();
            } catch (Throwable ignored) {
            }
        }
        return info;
    }

    private static long parse(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The frame at timeMs (a blank frame when none can be decoded); call off the main thread. */
    public Bitmap getSampleImage(long timeMs, String path) {
        Bitmap bmp = null;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            bmp = r.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Throwable ignored) {
        } finally {
            try {
                r.release();
            } catch (Throwable ignored) {
            }
        }
        return bmp != null ? bmp : blank();
    }

    static Bitmap blank() {
        Bitmap bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.DKGRAY);
        return bmp;
    }

    /** count frames spread over the file, delivered one by one on the main thread, numbered from 0. */
    public void getSampleImages(final int count, final String path, final OnSampleProgrocess listener) {
        final int gen = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                TXVideoEditConstants.TXVideoInfo info = getVideoFileInfo(path);
                long duration = info == null ? 0 : info.duration;
                for (int i = 0; i < count && gen == generation; i++) {
                    final int index = i;
                    final Bitmap bmp = getSampleImage(count <= 1 ? 0 : duration * i / count, path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation && listener != null) listener.sampleProcess(index, bmp);
                        }
                    });
                }
            }
        }, "TXVideoInfoReader").start();
    }

    public void cancel() {
        generation++;
    }
}
