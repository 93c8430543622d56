/*
 * Receives an upload's outcome; the file id is null whenever the upload failed.
 */
package club.cynotor.app.core.runtime.net.upload;

import club.cynotor.base.net.Response;

import java.io.File;

public interface UploadCallback {
    void onUploaded(Response response, File file, String fileId);
}
