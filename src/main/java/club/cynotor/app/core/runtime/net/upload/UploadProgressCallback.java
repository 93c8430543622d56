/*
 * An upload callback that FileUploader also feeds with integer progress values.
 */
package club.cynotor.app.core.runtime.net.upload;

public interface UploadProgressCallback extends UploadCallback {
    void onProgress(int progress);
}
