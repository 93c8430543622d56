/*
 * Pulls evenly spaced still frames from a video file on a background HandlerThread and hands each
 * bitmap to a callback on the main thread. load stores the source, the time range and the frame
 * count under a lock, then sends an empty message. The worker handler answers that message with
 * extractFrames, which copies the same fields under the lock before decoding. release drops
 * pending requests, frees the retriever on the worker thread and stops the thread. The two flags
 * are only stored and returned for callers; the extraction never reads them.
 */
package club.cynotor.app.content_creator.video.edit.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.security.InvalidParameterException;

public class FrameExtractor {
    /**
     * Default frame count, used until load supplies another.
     */
    private final int maxFrames = 10;
    private MediaMetadataRetriever retriever;
    private int frameCount = maxFrames;
    private String dataSource;
    private long sourceOffset = 0;
    private long startTime = 0;
    private long endTime = 0;
    /**
     * Frames are decoded off the main thread, but the callback is always run through this
     * main-thread handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean needsReload = true;
    private boolean needsRedraw = true;

    private FrameCallback callback;


    private Handler handler;
    private HandlerThread thread;

    public FrameExtractor(Context context) {
        init();
    }

    private void init() {
        retriever = new MediaMetadataRetriever();
        // The thread is created only once; the handler is bound to its looper so messages run
        // there.
        if (thread == null) {
            thread = new HandlerThread("LoadImages");
            thread.start();
        }
        handler = new FrameHandler(thread.getLooper());
    }

    private void extractFrames() {
        final String source;
        final long start;
        final long end;
        final int count;
        // Copies the fields together under the lock, so a load on another thread cannot mix old
        // and new values during this run.
        synchronized (this) {
            source = dataSource;
            start = startTime;
            end = endTime;
            count = frameCount;
        }
        retriever.setDataSource(source);
        // For example, start 0, end 10000 and count 10 give a step of 1000, so frames are taken at
        // 0, 1000, ..., 9000.
        final long step = (end - start) / count;
        for (int i = 0; i < count; i++) {
            final long frameTime = start + i * step;
            final int publishIndex = i;
            // The times are multiplied by 1000 because getFrameAtTime takes microseconds; the
            // nearest sync frame is returned, which may differ from the exact time.
            final Bitmap frame = retriever.getFrameAtTime(frameTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            // Stops at the first frame that cannot be decoded; frames already posted are kept, so
            // the callback may see fewer than count.
            if (frame == null) {
                break;
            }
            // Each index and bitmap are captured as final locals, so each posted task delivers its
            // own frame.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFrame(publishIndex, frame);
                }
            });
        }
    }

    public void release() {
        if (thread != null) {
            // Discards queued extraction requests so only the cleanup below still runs on the
            // worker thread.
            handler.removeCallbacksAndMessages(null);
            // The retriever is released on the worker thread, after any extraction already running
            // there, so it is not freed while in use.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            // quitSafely still runs messages that are already due, so the posted release runs
            // before the looper stops.
            thread.quitSafely();
        }
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }


    public void load(FrameCallback callback, int count, long offset, long start, long endTime, String dataSource) {
        this.callback = callback;
        if (count <= 0 || sourceOffset < 0 || endTime < 0 || endTime < 0) {
            throw new InvalidParameterException("You must ensure params more than 0");
        }
        // Set false here and set true only through setNeedsReload.
        this.needsReload = false;
        synchronized (this) {
            this.frameCount = count;
            this.sourceOffset = offset;
            this.startTime = start;
            this.endTime = endTime;
            this.dataSource = dataSource;
        }
        // The message content is ignored; each message starts one full extraction with the latest
        // stored values.
        handler.sendEmptyMessage(0);
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    public void setEndTime(long time) {
        this.endTime = time;
    }

    public void setNeedsRedraw(boolean needsRedraw) {
        this.needsRedraw = needsRedraw;
    }

    /**
     * Returns only the value last set here; the extractor itself never changes it.
     */
    public boolean needsRedraw() {
        return needsRedraw;
    }

    public boolean needsReload() {
        return needsReload;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public interface FrameCallback {
        void onFrame(int index, Bitmap bitmap);
    }

    class FrameHandler extends Handler {
        public FrameHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            extractFrames();
        }
    }
}
