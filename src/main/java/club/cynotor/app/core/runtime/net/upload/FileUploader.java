/*
 * Uploads one file to cloud storage in two steps: it asks the app server for an upload token and
 * file id, then passes the file to the Qiniu UploadManager with that token. start records the
 * file, source and callback and sends the token request. TokenResponseCallback either starts the
 * upload or reports the server's failure, and UploadCompletion posts the final result through
 * ThreadUtils. onDone cancels a pending token request and drops the callbacks, after which no
 * result or progress is delivered.
 */
package club.cynotor.app.core.runtime.net.upload;

import okhttp3.Call;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ThreadUtils;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUploader implements Callback {
    private UploadCallback callback;
    private ApiCallbacks.ResponseCallback tokenCallback;
    private Call tokenRequest;
    private UploadProgressCallback progressCallback;
    private File file;
    private String fileKey;
    private String source;
    private String uploadToken;
    private String useFor;

    class TokenResponseCallback implements ApiCallbacks.ResponseCallback {
        TokenResponseCallback() {
        }

        @Override
        public void onResponse(Response res) {
            // The token and file id are stored before upload reads them, and a missing field
            // becomes an empty string through optString.
            if (res.isSuccess()) {
                FileUploader.this.uploadToken = res.getJson().optString("token");
                FileUploader.this.fileKey = res.getJson().optString("file_id");
                FileUploader.this.upload();
            } else if (FileUploader.this.callback != null) {
                // A token failure passes the server's response through unchanged, with a null file
                // id.
                FileUploader.this.callback.onUploaded(res, FileUploader.this.file, null);
            }
        }
    }

    class UploadCompletion implements UpCompletionHandler {
        UploadCompletion() {
        }

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            final ResponseInfo responseInfo = info;
            // The callback field is read again inside the posted task, so an onDone that runs
            // before that task still suppresses delivery.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (FileUploader.this.callback != null) {
                        if (responseInfo.isOK()) {
                            FileUploader.this.callback.onUploaded(Response.success(), FileUploader.this.file, FileUploader.this.fileKey);
                        } else {
                            // Storage failures are reported with code -52 and the SDK's
                            // description of the response as the message.
                            FileUploader.this.callback.onUploaded(new Response(-52, responseInfo.toString()), FileUploader.this.file, null);
                        }
                    }
                }
            });
        }
    }

    public FileUploader(String useFor) {
        this.tokenCallback = new TokenResponseCallback();
        this.useFor = useFor;
    }

    private void requestUploadToken() {
        Params params = Params.obtain();
        params.put("use_for", this.useFor);
        params.addLong("uid", AppContext.getUserId());
        this.tokenRequest = AppApiClient.getInstance().send(ApiUrls.buildUrl("/file_upload_token"), params, this.tokenCallback);
    }

    private void upload() {
        Map<String, String> params = new HashMap<>();
        // The user id and the source given to start are sent with the file as upload parameters.
        params.put("x:user_id", AppContext.getUserIdString());
        params.put("x:source", this.source);
        newUploadManager().put(this.file, this.fileKey, this.uploadToken, new UploadCompletion(), new UploadOptions(params, null, false, new UpProgressHandler() {
            @Override
            public void progress(String key, double percent) {
                if (FileUploader.this.progressCallback != null) {
                    FileUploader.this.progressCallback.onProgress((int) percent);
                }
            }
        }, null));
    }

    /**
     * The "cynotor.upload.host" setting (e.g. "http://127.0.0.1:8080") sends uploads to that host instead of
     * the SDK's own zone.
     */
    private static UploadManager newUploadManager() {
        String host = System.getProperty("cynotor.upload.host");
        if (host == null) {
            return new UploadManager();
        }
        Configuration config = new Configuration.Builder()
                .zone(new FixedZone(new String[]{host.replaceFirst("^http://", "")}))
                .build();
        return new UploadManager(config);
    }

    public void start(File file, String source, UploadCallback callback) {
        this.file = file;
        this.source = source;
        this.callback = callback;
        // Progress is reported only when the same object also implements UploadProgressCallback.
        this.progressCallback = callback instanceof UploadProgressCallback ? (UploadProgressCallback) callback : null;
        requestUploadToken();
    }

    @Override
    public void onDone() {
        // Only the token request is cancelled; an upload already passed to the storage SDK keeps
        // running, but its result is dropped because callback is now null.
        if (this.tokenRequest != null) {
            this.tokenRequest.cancel();
            this.tokenRequest = null;
        }
        this.callback = null;
        this.progressCallback = null;
    }
}
