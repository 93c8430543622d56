/*
 * Turns task completions into a stepping percentage. Each task owns a queue of steps 1 to
 * stepSize. A completion index added with enqueueUpdate is picked up by a polling loop on
 * UpdateHandler, which then plays that task's steps roughly 10 ms apart on ProgressHandler and
 * reports task * stepSize + step. The loop reads the next completion only after a task's last
 * step, so tasks animate one at a time in arrival order. When the last task finishes, the stored
 * result goes to onPhotoResult.
 */
package club.cynotor.app.core.content.publish;

import android.os.Handler;
import android.os.Message;

import club.cynotor.base.net.Response;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadProgress {
    private static class ProgressHandler extends Handler {
        private WeakReference<UploadProgress> trackerRef;

        ProgressHandler(UploadProgress tracker) {
            trackerRef = new WeakReference<UploadProgress>(tracker);
        }

        @SuppressWarnings("incomplete-switch")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UploadProgress tracker = trackerRef.get();
            if (tracker == null) {
                return;
            }
            switch (msg.what) {
                case kProgressMessageNextStep:
                    tracker.sendNextStep(msg.arg1);
                    break;
                case kProgressMessageStepDone:
                    tracker.onStepDone(msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    private static class UpdateHandler extends Handler {
        private WeakReference<UploadProgress> trackerRef;

        UpdateHandler(UploadProgress tracker) {
            trackerRef = new WeakReference<UploadProgress>(tracker);
        }

        @SuppressWarnings("incomplete-switch")
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            UploadProgress tracker = trackerRef.get();
            if (tracker == null) {
                return;
            }
            switch (msg.what) {
                case kUpdateMessageGetUpdate:
                    tracker.processNextUpdate();
                    break;
                case kUpdateMessageNewTask:
                    if (msg.obj != null) {
                        tracker.handleTaskUpdate((Integer) msg.obj);
                    }
                    break;
            }
        }
    }

    /**
     * running makes enqueueUpdate start the loop only once; done lets the loop stop when no
     * updates remain.
     */
    private boolean running = false;
    private boolean done = false;
    private int taskCount;
    private int stepSize;
    private Response result;
    private ArrayList<LinkedBlockingQueue<Integer>> perTaskQueues;
    /**
     * Holds the last task whose steps have all been played, or -1 before any task has been played.
     */
    private int currentTask;
    private ProgressHandler progressHandler;
    private UpdateHandler updateHandler;
    private static final int kUpdateMessageGetUpdate = 1;
    private static final int kUpdateMessageNewTask = 2;
    private static final int kProgressMessageNextStep = 3;
    private static final int kProgressMessageStepDone = 4;

    private UploadProgressListener listener;

    private LinkedBlockingQueue<Integer> pendingUpdates;

    public UploadProgress(int taskCount) {
        perTaskQueues = new ArrayList<LinkedBlockingQueue<Integer>>();
        currentTask = -1;
        progressHandler = new ProgressHandler(this);
        updateHandler = new UpdateHandler(this);
        pendingUpdates = new LinkedBlockingQueue<Integer>();
        this.taskCount = taskCount;
        // For example, 4 tasks give 25 steps each, while 3 tasks give 33 each, so the bar tops out
        // at 99.
        stepSize = (int) (100.f / (float) taskCount);
        for (int i = 0; i < taskCount; i++) {
            LinkedBlockingQueue<Integer> queue = new LinkedBlockingQueue<Integer>();
            for (int j = 1; j <= stepSize; j++) {
                queue.add(j);
            }
            perTaskQueues.add(queue);
        }
    }

    /**
     * For example, with stepSize 25, step 25 of task 1 reports 50, records task 1 as current and
     * restarts the update loop.
     */
    private void onStepDone(int task, int step) {
        int value = task * stepSize + step;
        if (this.listener != null) {
            this.listener.onProgress(value);
        }
        Message msg = Message.obtain();
        if (step == stepSize) {
            currentTask = task;
            msg.what = kUpdateMessageGetUpdate;
            updateHandler.sendMessage(msg);
            if (task == taskCount - 1 && listener != null) {
                listener.onPhotoResult(result);
            }
        } else {
            msg.what = kProgressMessageNextStep;
            msg.arg1 = task;
            progressHandler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Waits 100 ms and polls again while nothing is queued and the last task has not arrived.
     * Otherwise it forwards the index; a null index after done ends the loop, because
     * UpdateHandler ignores it.
     */
    private void processNextUpdate() {
        Integer index = pendingUpdates.poll();
        Message msg = Message.obtain();
        if (index == null && !done) {
            msg.what = kUpdateMessageGetUpdate;
            updateHandler.sendMessageDelayed(msg, 100);
        } else {
            msg.what = kUpdateMessageNewTask;
            msg.obj = index;
            updateHandler.sendMessage(msg);
        }
    }

    /**
     * An index equal to currentTask has already been played and is skipped. Reaching the last task
     * index sets done, so the loop stops once the queue drains.
     */
    private void handleTaskUpdate(int taskIndex) {
        if (taskIndex != currentTask) {
            Message msg = Message.obtain();
            msg.what = kProgressMessageNextStep;
            msg.arg1 = taskIndex;
            progressHandler.sendMessage(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = kUpdateMessageGetUpdate;
            updateHandler.sendMessage(msg);
        }
        if (taskIndex >= taskCount - 1) {
            done = true;
        }
    }

    /**
     * Returns without stepping once cancel has cleared the queues.
     */
    private void sendNextStep(int taskIndex) {
        if (perTaskQueues.isEmpty()) {
            return;
        }
        LinkedBlockingQueue<Integer> queue = perTaskQueues.get(taskIndex);
        Integer step = queue.poll();
        if (step != null) {
            Message msg = Message.obtain();
            msg.what = kProgressMessageStepDone;
            msg.arg1 = taskIndex;
            msg.arg2 = step;
            progressHandler.sendMessage(msg);
        }
    }

    /**
     * Stops further progress by clearing both queues, so pending steps and updates are dropped.
     */
    public void cancel() {
        done = true;
        pendingUpdates.clear();
        perTaskQueues.clear();
    }

    /**
     * Takes the index of a finished task; the first call starts the polling loop.
     */
    public void enqueueUpdate(int newTask) {
        pendingUpdates.add(newTask);
        if (!running) {
            running = true;
            Message msg = Message.obtain();
            msg.what = kUpdateMessageGetUpdate;
            updateHandler.sendMessage(msg);
        }
    }

    public void setListener(UploadProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Delivered to onPhotoResult when the last task's steps are done, so set it before reporting
     * that task.
     */
    public void setResult(Response result) {
        this.result = result;
    }

    public static interface UploadProgressListener {
        public void onPhotoResult(Response result);
        public void onProgress(int progress);
        public void onVideoResult(Response result);
    }
}
