/*
 * Runs submitted Runnables one at a time on a single shared LooperThread, then reports each
 * finished task through its Callback on another Looper. submit wraps the argument, work and
 * callback in a Task and enqueues it. onMessage runs the work on the worker thread and passes the
 * same Task to resultHandler, which calls onResult with the original argument.
 */
package club.cynotor.base.thread;

import android.os.Handler;
import android.os.Message;

public class SerialWorkerThread extends LooperThread {

    public interface Callback {
        public void onResult(Object arg);
    }

    private static SerialWorkerThread instance;

    /**
     * Lazily creates and starts the single worker. The first caller's thread also builds
     * resultHandler, so callbacks run on that thread's Looper.
     */
    public static synchronized SerialWorkerThread getInstance() {
        if (instance == null) {
            instance = new SerialWorkerThread();
            instance.start();
        }
        return instance;
    }

    private static class Task {
        Object arg;
        Runnable task;
        Callback callback;
    }

    private static class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Task task = (Task) msg.obj;
            task.callback.onResult(task.arg);
        }
    }

    private int sequence = 0;
    private final ResultHandler resultHandler = new ResultHandler();

    public int submit(Object arg, Runnable task, Callback callback) {
        // Wraps back to 1 after an overflow, so returned ids stay positive.
        sequence += 1;
        if (sequence <= 0) {
            sequence = 1;
        }
        Task t = new Task();
        t.arg = arg;
        t.callback = callback;
        t.task = task;
        enqueue(Message.obtain(handler, sequence, t));
        return sequence;
    }

    @Override
    protected void onMessage(Message msg) {
        Task task = (Task) msg.obj;
        try {
            // A throwing task is only printed; its callback still fires.
            task.task.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Message rmsg = Message.obtain();
        rmsg.obj = task;
        resultHandler.sendMessage(rmsg);
    }

}
