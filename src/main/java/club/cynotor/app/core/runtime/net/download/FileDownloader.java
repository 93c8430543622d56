/*
 * Downloads one URL or a list of URLs into a directory, one file at a time, and reports once per
 * batch. download and downloadAll create a DownloadQueue only when none is running, and enqueue
 * builds one DownloadTask per URL. Each completion callback then starts the next task. A failed
 * file is retried, and a final failure ends the batch early. Either way the listener gets the
 * paths finished so far, and currentTask is cleared so that another batch can start.
 */
package club.cynotor.app.core.runtime.net.download;

import android.text.TextUtils;

import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.base.net.Response;
import club.cynotor.base.net.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class FileDownloader {
    /**
     * Non-null while a batch runs, and download calls made during that time are ignored without
     * notifying their listener.
     */
    private DownloadQueue currentTask;
    private boolean useUrlFileName;
    private boolean appendJpgExtension;

    private class DownloadQueue implements DownloadTask.DownloadCallback {
        DownloadTask currentRequest;
        ArrayList<String> downloadedFiles;
        BatchDownloadListener listener;
        LinkedList<DownloadTask> pendingRequests;
        int retryCount;
        String targetDir;

        DownloadQueue(String targetDir, BatchDownloadListener listener) {
            this.retryCount = 0;
            this.pendingRequests = new LinkedList<>();
            this.downloadedFiles = new ArrayList<>();
            this.targetDir = targetDir;
            this.listener = listener;
        }

        void start() {
            downloadNext();
        }

        @Override
        public void onComplete(DownloadTask task, Response response) {
            // Detached first, because on a retry downloadNext adds this callback again to the same
            // task, which is still at the head of the queue.
            task.removeCallback(this);
            if (response.isSuccess()) {
                this.retryCount = 0;
                this.pendingRequests.removeFirst();
                this.downloadedFiles.add(this.currentRequest.getPath());
                downloadNext();
            } else if (this.retryCount >= 2) {
                notifyFailure(response);
            } else {
                // retry the same file
                this.retryCount++;
                downloadNext();
            }
        }

        void notifyFailure(Response res) {
            FileDownloader.this.currentTask = null;
            if (this.listener != null) {
                this.listener.onFinished(res, this.downloadedFiles);
            }
        }

        void enqueue(ArrayList<String> urls) {
            long timestamp = System.currentTimeMillis();
            int count = urls.size();
            for (int i = 0; i < count; i++) {
                String url = urls.get(i);
                File file;
                if (FileDownloader.this.useUrlFileName) {
                    file = FileDownloader.buildFile(this.targetDir, url);
                } else {
                    // Every name in a batch shares one timestamp and differs by its 1-based
                    // position. For example, the third URL becomes <time>_3, or <time>_3.jpg with
                    // appendJpgExtension.
                    String filename = TimeFormats.FileNameFormat.format(new Date(timestamp)) + "_" + (i + 1);
                    if (FileDownloader.this.appendJpgExtension) {
                        filename = filename + ".jpg";
                    }
                    file = new File(this.targetDir, filename);
                }
                DownloadTask request = new DownloadTask(url, file);
                // Tasks that report no need to download are never queued, so their files are
                // absent from the list given to the listener.
                if (request.needsDownload()) {
                    this.pendingRequests.add(request);
                }
            }
        }

        void downloadNext() {
            while (!this.pendingRequests.isEmpty()) {
                DownloadTask request = this.pendingRequests.getFirst();
                this.currentRequest = request;
                // Checked again before starting, so a task that no longer needs downloading is
                // dropped without a callback. An empty queue finishes the batch at once, which
                // happens inside start, before download returns.
                if (request.needsDownload()) {
                    this.currentRequest.addCallback(this);
                    this.currentRequest.start();
                    return;
                }
                this.pendingRequests.removeFirst();
            }
            notifyFinished();
        }

        void cancel() {
            if (this.currentRequest != null) {
                this.currentRequest.cancel();
            }
        }

        void notifyFinished() {
            FileDownloader.this.currentTask = null;
            if (this.listener != null) {
                this.listener.onFinished(Response.success(), this.downloadedFiles);
            }
        }
    }

    public static File buildFile(String targetDir, String url) {
        String name = "";
        if (!TextUtils.isEmpty(url)) {
            // last path segment without characters that are invalid in file names
            name = url.substring(url.lastIndexOf("/") + 1, url.length()).replace(" ", "").replace("?", "").replace(":", "").replace("*", "").replace(">", "").replace("<", "").replace("|", "").replace("\"", "");
        }
        return new File(targetDir, name);
    }

    private boolean fileExists(String targetDir, String url) {
        return buildFile(targetDir, url).exists();
    }

    /**
     * Clears currentTask so that a new batch can start; this method does not call the listener
     * itself.
     */
    public void cancel() {
        if (this.currentTask != null) {
            this.currentTask.cancel();
            this.currentTask = null;
        }
    }

    public void download(String targetDir, String url, BatchDownloadListener listener) {
        if (this.currentTask == null) {
            this.currentTask = new DownloadQueue(targetDir, listener);
            ArrayList<String> urls = new ArrayList<>();
            urls.add(url);
            this.currentTask.enqueue(urls);
            this.currentTask.start();
        }
    }

    public void downloadAll(String targetDir, ArrayList<String> urls, BatchDownloadListener listener) {
        if (this.currentTask == null) {
            this.currentTask = new DownloadQueue(targetDir, listener);
            this.currentTask.enqueue(urls);
            this.currentTask.start();
        }
    }

    public void setUseUrlFileName(boolean useUrlFileName) {
        this.useUrlFileName = useUrlFileName;
    }

    /**
     * Always checks the URL-derived name from buildFile, even when timestamp names are in use.
     */
    public boolean needsDownload(String targetDir, String url) {
        return !TextUtils.isEmpty(url) && !fileExists(targetDir, url);
    }

    public void setAppendJpgExtension(boolean appendJpgExtension) {
        this.appendJpgExtension = appendJpgExtension;
    }

    /**
     * The settings are read when a batch is enqueued, so changing them mid-batch leaves already
     * queued names unchanged.
     */
    public FileDownloader() {
        this.useUrlFileName = true;
        this.appendJpgExtension = false;
    }
}
