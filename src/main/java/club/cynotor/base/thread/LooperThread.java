/*
 * Runs a background thread with its own Looper and hands each queued Message to the subclass's
 * onMessage on that thread. Messages enqueued before run() has created the handler are buffered in
 * pending; run() flushes them in order and then publishes the handler, and after that messages go
 * straight to it.
 */
package club.cynotor.base.thread;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public abstract class LooperThread extends Thread {
    protected Handler handler;
    private ArrayList<Message> pending = new ArrayList<Message>();
    private Looper looper;

    /**
     * The unlocked check only skips the lock once handler is set, and the shown code never clears
     * it. The second check under the lock decides between buffering and sending.
     */
    protected void enqueue(Message msg) {
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    pending.add(msg);
                    return;
                }
            }
        }
        handler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private class InnerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    }

    protected abstract void onMessage(Message msg);

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        InnerHandler cacheHandler = new InnerHandler();
        // Flushing and publishing the handler under one lock keeps buffered messages ahead of any
        // message sent after the switch.
        synchronized (this) {
            for (Message msg : pending) {
                cacheHandler.sendMessage(msg);
            }
            handler = cacheHandler;
            pending = null;
        }
        Looper.loop();
    }

}
