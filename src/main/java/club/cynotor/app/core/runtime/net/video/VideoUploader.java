/*
 * Checks the host and both files first and fails without touching the network if either check
 * fails. It then builds a multipart body, wraps it in ProgressBody and enqueues it on the shared
 * client. On OkHttp's callback thread the reply is parsed and sorted into success or failure.
 * Every result and progress tick reaches VideoUploadCallback through ThreadUtils.post. The call
 * field keeps only the latest request, which is what cancel stops, so a second start replaces the
 * call that cancel reaches.
 */
package club.cynotor.app.core.runtime.net.video;

import android.text.TextUtils;

import club.cynotor.base.net.Response;
import club.cynotor.base.util.ThreadUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

import org.json.JSONObject;

/**
 * Uploads a video and its cover to the video cloud with the signature that /file_upload/tx_video
 * issued: one multipart POST to {upload host}/vod/upload with the fields signature, video and
 * cover. The reply {code, file_id, video_url, cover_url} is reported through VideoUploadCallback
 * on the main thread. The upload host is the system property cynotor.upload.host; without it there
 * is no host to reach and the upload fails.
 */
public class VideoUploader {
    /**
     * Shared by every uploader, so all uploads use one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private Call call;

    public void start(String signature, String videoPath, String coverPath, final VideoUploadCallback callback) {
        // Read on each start, so setting the property later takes effect on the next upload.
        String host = System.getProperty("cynotor.upload.host");
        if (TextUtils.isEmpty(host)) {
            deliverFailure(callback, Response.notConnected());
            return;
        }
        File video = videoPath == null ? null : new File(videoPath);
        File cover = coverPath == null ? null : new File(coverPath);
        // Both paths must name existing regular files; otherwise failure code -54 is posted and
        // nothing is sent.
        if (video == null || !video.isFile() || cover == null || !cover.isFile()) {
            deliverFailure(callback, new Response(-54));
            return;
        }

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("signature", signature == null ? "" : signature)
                .addFormDataPart("video", video.getName(), RequestBody.create(MediaType.parse("video/mp4"), video))
                .addFormDataPart("cover", cover.getName(), RequestBody.create(MediaType.parse("image/jpeg"), cover))
                .build();
        Request request = new Request.Builder()
                .url(host + "/vod/upload")
                .post(new ProgressBody(body, callback))
                .build();
        call = client.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverFailure(callback, Response.fromException(e));
            }

            @Override
            public void onResponse(Call c, okhttp3.Response response) throws IOException {
                JSONObject json = null;
                try {
                    // Any read or parse failure, including a non-JSON error page, leaves json
                    // null.
                    json = new JSONObject(response.body().string());
                } catch (Throwable ignored) {
                }
                response.close();
                if (json == null) {
                    // No JSON: -53 when the HTTP status was successful, -50 when it was not.
                    deliverFailure(callback, new Response(response.isSuccessful() ? -53 : -50));
                    return;
                }
                final Response result = new Response(json);
                // An HTTP failure whose JSON reports success becomes -50. A JSON error is passed
                // on whatever the HTTP status. Only HTTP success together with JSON success
                // reaches onSuccess.
                if (!response.isSuccessful() && result.isSuccess()) {
                    deliverFailure(callback, new Response(-50));
                } else if (!result.isSuccess()) {
                    deliverFailure(callback, result);
                } else {
                    // optString gives an empty string for a missing field, so onSuccess may
                    // receive empty ids or urls.
                    final String fileId = json.optString("file_id");
                    final String videoUrl = json.optString("video_url");
                    final String coverUrl = json.optString("cover_url");
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onSuccess(fileId, videoUrl, coverUrl);
                        }
                    });
                }
            }
        });
    }

    public void cancel() {
        // Does nothing before start. A cancelled call ends in onFailure, so the callback still
        // receives onFailed.
        if (call != null) call.cancel();
    }

    private static void deliverFailure(final VideoUploadCallback callback, final Response response) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFailed(response);
            }
        });
    }

    /** Counts the bytes written and reports them on the main thread. */
    private static class ProgressBody extends RequestBody {
        private final RequestBody body;
        private final VideoUploadCallback callback;

        ProgressBody(RequestBody body, VideoUploadCallback callback) {
            this.body = body;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // Counted only after the downstream write returns, so a failing write is not
                    // reported. Writes of 8192, 8192 and 100 bytes post 8192, 16384 and 16484.
                    super.write(source, byteCount);
                    written += byteCount;
                    // Copied to a final local because the posted runnable runs later, when written
                    // may already have grown.
                    final long current = written;
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onProgress(current, total);
                        }
                    });
                }
            });
            body.writeTo(counting);
            // The counting sink is an Okio buffer; without the flush its last bytes would stay
            // there, unsent and uncounted.
            counting.flush();
        }
    }
}
