/*
 * Downloads a URL into a file through a sibling "_tmp" file, resuming partial data with a Range
 * header, and reports the outcome to registered callbacks on the ApiCallbacks handler. start
 * issues the request and stores the call; ResponseHandler copies the body, renames the temp file
 * on success and posts finish, which clears call and drains the callbacks. The call field is the
 * shared running state: isRunning, cancel and delete read or clear it, and posted results are
 * dropped when a newer call has replaced the one that produced them.
 */
package club.cynotor.base.net.download;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;

import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.FilterKeys;
import club.cynotor.base.util.LogUtils;
import club.cynotor.base.util.StreamUtils;
import club.cynotor.base.util.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class DownloadTask {
    protected String url;
    protected File file;
    private File tempFile;
    private LinkedList<DownloadCallback> callbacks;

    /**
     * Forces needsDownload to true even when the file exists; a 304 or a complete write sets it
     * back to false.
     */
    private boolean stale = false;

    private static HashMap<String, DownloadTask> instances
            = new HashMap<>();

    public DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public interface DownloadCallback {
        void onComplete(DownloadTask task, Response response);
    }

    public interface DownloadProgressListener {
        void onProgress(DownloadTask task, int progress);
    }

    private DownloadProgressListener progressListener;

    /**
     * Posts each percentage to the ApiCallbacks handler, so the listener runs on that handler's
     * thread instead of the one copying bytes.
     */
    private void notifyProgress(final int progress) {
        if (progressListener != null) {
            ApiCallbacks.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgress(DownloadTask.this, progress);
                }
            });
        }
    }

    private boolean isNotHttpUrl(String url) {
        return TextUtils.isEmpty(url) ||
                !url.startsWith("http://") &&
                        !url.startsWith("https://");
    }

    /**
     * Partial data lives next to the target, e.g. /data/a.apk is written as /data/a.apk_tmp, so a
     * later start finds the same file to resume.
     */
    private File getTempFile() {
        return new File(file.getAbsolutePath() + "_tmp");
    }

    /**
     * Handles one request. resume decides whether the body is appended to the temp file, and
     * resumedBytes counts the bytes already on disk that the server's length does not include.
     */
    private class ResponseHandler implements Callback {
        private boolean resume;
        ResponseHandler(boolean resume) {
            this.resume = resume;
            if (resume) {
                // Read right after start picks tempFile; a temp file that does not exist has
                // length 0, so resuming then adds nothing.
                resumedBytes = (int) tempFile.length();
            }
        }

        int resumedBytes = 0;
        int maxProgress = 0;
        public void onProgress(long readBytes, long totalBytes) {
            LogUtils.debug(
                    FilterKeys.join(
                            "onProgress written:", readBytes,
                            ", total:", totalBytes));
            // Scales progress over the whole file, e.g. 400 bytes resumed, 600 remaining and 100
            // read give (400+100)/(400+600)*100 = 50.
            int progress = (int) (1.0f * (resumedBytes + readBytes) / (resumedBytes + totalBytes) * 100.0f);
            if (progress > maxProgress) maxProgress = progress;
            notifyProgress(progress);
        }


        @Override
        public void onFailure(Call call, final IOException e) {
            // Cleared here so isRunning is already false before finish runs on the handler. A
            // failure of a call that has since been replaced by a newer one is not reported.
            if (DownloadTask.this.call == call) DownloadTask.this.call = null;
            final Response response = Response.fromException(e);
            ApiCallbacks.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    if (DownloadTask.this.call == null || DownloadTask.this.call == call) finish(response);
                }
            });
        }

        /**
         * File copying happens inside this method; only the outcome is posted to the handler.
         */
        @Override
        public void onResponse(Call call, final okhttp3.Response response) throws IOException {
            // A 304 with an existing file counts as success and leaves both the file and the temp
            // file untouched.
            if (response.code() == 304 && file.exists()) {
                response.body().close();
                stale = false;
                ApiCallbacks.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        finish(Response.success());
                    }
                });
                return;
            }

            // Any other non-2xx code, including a 304 with no file on disk, finishes with the HTTP
            // code and message and keeps the temp file for a later attempt.
            if (!response.isSuccessful()) {
                response.body().close();
                ApiCallbacks.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        Response r = new Response(response.code(), response.message());
                        finish(r);

                    }
                });
                return;
            }
            // A server that ignores the range answers with the whole body, which replaces the
            // temp file instead of being appended to it.
            if (resume && response.code() != 206) {
                resume = false;
                resumedBytes = 0;
            }
            InputStream inputStream = null;
            Response r;
            try {
                inputStream = response.body().byteStream();
                final long totalBytes = response.body().contentLength();
                StreamUtils.ProgressListener streamProgressListener = null;
                if (progressListener != null) {
                    streamProgressListener = new StreamUtils.ProgressListener() {
                        @Override
                        public void onProgress(long readBytes) {
                            ResponseHandler.this.onProgress(readBytes, totalBytes);
                        }
                    };
                }

                // Appends to the temp file when resuming and truncates it otherwise. The target is
                // deleted and the rename retried only if the first rename fails, because
                // File.renameTo may fail when the destination exists.
                if (StreamUtils.copyStream(inputStream,
                        new FileOutputStream(tempFile, this.resume), streamProgressListener)) {
                    // Fewer bytes written than Content-Length, or a failed rename, gives -100 and
                    // leaves the temp file for a later resume. With an unknown length (-1) the
                    // size check always passes.
                    boolean complete = totalBytes <= tempFile.length() - resumedBytes;
                    if (complete && !tempFile.renameTo(file)) {
                        StreamUtils.deleteFile(file);
                        complete = tempFile.renameTo(file);
                    }
                    if (!complete) {
                        r = new Response(-100);
                    } else {
                        stale = false;
                        r = Response.success();
                    }
                } else {
                    // -52 marks a failed copy; the temp file keeps what was written, so the next
                    // start asks for the rest.
                    r = new Response(-52);
                }
            } catch (IOException e) {
                r = new Response(-52);
            } finally {
                if (inputStream != null) inputStream.close();
                response.body().close();
            }
            final Response result = r;
            ApiCallbacks.getInstance().getHandler().post(new Runnable() {
                public void run() {
                    // A read that failed because the call was cancelled and replaced is not
                    // reported to the newer call's callbacks.
                    if (DownloadTask.this.call == null || DownloadTask.this.call == call) finish(result);
                }
            });
        }
    }

    /**
     * Callbacks are one-shot: finish removes all of them after each run, so they must be added
     * again before another start.
     */
    public void addCallback(DownloadCallback callback) {
        if (callbacks == null) {
            callbacks = new LinkedList<>();
        }
        callbacks.add(callback);
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Clears call first so a callback may call start again. It then iterates a copy of an already
     * cleared list, so callbacks added during the loop wait for the next run.
     */
    protected void finish(Response response) {
        call = null;
        if (callbacks != null) {
            LinkedList<DownloadCallback> callbacks = new LinkedList<>(this.callbacks);
            this.callbacks.clear();
            for (DownloadCallback callback : callbacks) {
                callback.onComplete(this, response);
            }
        }
    }

    /**
     * True when the target is missing or stale is set; a partial temp file alone does not count as
     * downloaded.
     */
    public boolean needsDownload() {
        return !file.exists() || stale;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public void removeCallback(DownloadCallback callback) {
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    private Call call;
    public boolean isRunning() {
        return call != null;
    }
    /**
     * Clears call at once, so isRunning turns false. The cancelled call's failure is still
     * delivered through finish unless start has set a newer call in the meantime.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
    /**
     * tempFile is set only by start, so before any start only the target file is deleted.
     */
    public void delete() {
        if (call != null) {
            call.cancel();
            call = null;
        }
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
        file.delete();
    }
    /**
     * Does nothing while a call is in flight. When offline, finish with notConnected is posted
     * through ThreadUtils instead of being run inline. A non-http URL returns with neither a
     * request nor a finish, so callbacks added for this run stay registered.
     */
    public void start() {
        if (isRunning()) return;
        if (!ApiCallbacks.getInstance().isConnected()) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    finish(Response.notConnected());
                }
            });
        } else {
            tempFile = getTempFile();
            if (isNotHttpUrl(url)) return;
            if (tempFile.exists()) {
                // Resume from the end of the partial temp file
                long resumeLength = tempFile.length();

                HashMap<String, String> httpHeaders = new HashMap<>();
                // A 1500-byte temp file sends "bytes=1500-", which asks for everything from offset
                // 1500 to the end.
                httpHeaders.put("RANGE", FilterKeys.join("bytes=", resumeLength, '-'));
                call = ApiCallbacks.getInstance().request(ApiCallbacks.HttpMethod.kHttpGet, url, null, false, httpHeaders, -1,
                        new ResponseHandler(true));
            } else {
                // With no temp file no Range header is sent. resume is still true, but
                // resumedBytes is 0, and appending to a new file is the same as writing it.
                call = ApiCallbacks.getInstance().request(ApiCallbacks.HttpMethod.kHttpGet, url, null, false, null, -1,
                        new ResponseHandler(true));
            }
        }
    }
}
