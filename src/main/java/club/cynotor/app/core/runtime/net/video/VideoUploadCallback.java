package club.cynotor.app.core.runtime.net.video;

import club.cynotor.base.net.Response;

/**
 * Results of a VideoUploader run, delivered on the main thread.
 */
public interface VideoUploadCallback {
    /** Bytes sent so far out of the whole request. */
    void onProgress(long current, long total);

    void onFailed(Response result);

    void onSuccess(String fileId, String videoUrl, String coverUrl);
}
