/*
 * Decodes bitmaps on a single background looper thread and returns the results through a Handler.
 * load packs the path, tag, decoder and callback into an ImageRequest and enqueues it. onMessage
 * decodes the bitmap on the worker, then posts the same request to handler2. handler2 invokes the
 * callback and drops the bitmap reference. handler2 uses the no-argument Handler constructor, so
 * callbacks run on the looper of the thread that first created the loader.
 */
package club.cynotor.base.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import club.cynotor.base.thread.LooperThread;

public class ImageLoader extends LooperThread {
    private static ImageLoader instance = null;

    public interface LoadCallback {
        void onImageLoaded(Object tag, Bitmap bitmap);
    }

    private static class ImageRequest {
        String path = null;
        Object tag = null;
        LoadCallback callback = null;
        Bitmap bitmap = null;
        Resources resources = null;
        BitmapDecoder decoder = null;
        int resId = 0;
    }

    private final ImageHandler handler2 = new ImageHandler();

    /**
     * The first call creates and starts the worker thread. That calling thread must have a Looper,
     * since handler2 binds to it during construction.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
            instance.start();
        }

        return instance;
    }

    @Override
    protected void onMessage(Message msg) {
        final ImageRequest task = (ImageRequest) msg.obj;

        // Decode failures are only logged, and the request is still delivered. The callback then
        // gets a null bitmap, the same as when BitmapFactory cannot read the path.
        try {
            // Resource requests take precedence over the path. A supplied decoder replaces
            // BitmapFactory file decoding.
            if (task.resources != null) {
                task.bitmap = BitmapFactory.decodeResource(task.resources, task.resId);
            } else {
                if (task.decoder == null) {
                    task.bitmap = BitmapFactory.decodeFile(task.path);
                } else {
                    task.bitmap = task.decoder.decodeBitmap(task.path);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        final Message msg2 = Message.obtain();
        msg2.obj = task;
        handler2.sendMessage(msg2);
    }

    public void load(String path, Object tag, BitmapDecoder decoder, LoadCallback callback) {
        // A null path or callback drops the request silently, with no callback. The tag and
        // decoder may be null.
        if (path == null || callback == null)
            return;

        final ImageRequest task = new ImageRequest();
        task.path = path;
        task.tag = tag;
        task.callback = callback;
        task.decoder = decoder;

        final Message msg = Message.obtain();
        msg.obj = task;

        enqueue(msg);
    }

    private static class ImageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            final ImageRequest task = (ImageRequest) msg.obj;
            task.callback.onImageLoaded(task.tag, task.bitmap);
            // Clearing the field stops the request object from keeping the bitmap reachable after
            // delivery.
            task.bitmap = null;
        }
    }
}
