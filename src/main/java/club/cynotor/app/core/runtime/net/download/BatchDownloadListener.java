/*
 * Gets a batch's final response and the paths of the files downloaded before it ended.
 */
package club.cynotor.app.core.runtime.net.download;

import club.cynotor.base.net.Response;

import java.util.ArrayList;

public interface BatchDownloadListener {
    void onFinished(Response response, ArrayList<String> files);
}
