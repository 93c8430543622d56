/*
 * Sends the app's HTTP requests through one shared OkHttpClient and turns each reply into a
 * Response, the one value callers get. Every request of the convenience methods goes through send,
 * which checks the url, lets the subclass add common params, builds the request, and when there is
 * a network enqueues it. OkHttp's callback runs on a background thread; there finish stamps the
 * times and runs the handleResponse and logResponse hooks, then deliver posts the result to the
 * main thread. Failures before sending (bad url, no network) take the same deliver path, so
 * callers handle all outcomes in one place.
 */
package club.cynotor.base.net;

import android.os.Handler;

import club.cynotor.base.AppContext;
import club.cynotor.base.util.NetworkUtil;
import club.cynotor.base.util.ThreadUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generic HTTP client (OkHttp). One instance is registered with setInstance at start-up; the app's
 * subclass adds its common params and headers through the hooks.
 * <p>
 * get, request, fetch and send are GET requests and delete a DELETE request: their params go in the query
 * string. post sends the params as a form body; post/postJson with a JSONObject send the JSON as the body and
 * the params in the query string. A 2xx reply is read as a JSON envelope (no "code" counts as success); any
 * other status gives a Response with the HTTP status as its code. ResponseCallback.onResponse always runs on
 * the main thread, and not at all once the returned Call was cancelled.
 */
public class ApiCallbacks {
    /**
     * POST sends a body; GET and DELETE carry the params in the url.
     */
    public enum HttpMethod {
        kHttpGet, kHttpPost, kHttpDelete
    }

    public interface ResponseCallback {
        void onResponse(Response response);
    }

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Null until setInstance, so getInstance must not be used before the application has started.
     */
    private static ApiCallbacks instance;

    /**
     * Protected and not final so a subclass can change the client after construction.
     */
    protected OkHttpClient httpClient;
    protected final String baseUrl;

    protected ApiCallbacks(String baseUrl) {
        this.baseUrl = baseUrl;
        // 15 s to connect and 30 s to read for every request that send makes; the raw request can
        // override the read timeout.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static ApiCallbacks getInstance() {
        return instance;
    }

    public static void setInstance(ApiCallbacks client) {
        instance = client;
    }

    public Handler getHandler() {
        return ThreadUtils.mainHandler;
    }

    public boolean isConnected() {
        return NetworkUtil.isNetworkConnected(AppContext.getContext());
    }

    /**
     * get, request, fetch and this three-argument send are the same GET call.
     */
    public Call get(String url, Params params, ResponseCallback callback) {
        return send(HttpMethod.kHttpGet, url, params, null, callback);
    }

    public Call request(String url, Params params, ResponseCallback callback) {
        return send(HttpMethod.kHttpGet, url, params, null, callback);
    }

    public Call fetch(String url, Params params, ResponseCallback callback) {
        return send(HttpMethod.kHttpGet, url, params, null, callback);
    }

    public Call send(String url, Params params, ResponseCallback callback) {
        return send(HttpMethod.kHttpGet, url, params, null, callback);
    }

    public Call post(String url, Params params, ResponseCallback callback) {
        return send(HttpMethod.kHttpPost, url, params, null, callback);
    }

    public Call post(String url, Params params, JSONObject json, ResponseCallback callback) {
        return send(HttpMethod.kHttpPost, url, params, json, callback);
    }

    /**
     * Same as the four-argument post: JSON body, params in the query string.
     */
    public Call postJson(String url, Params params, JSONObject json, ResponseCallback callback) {
        return send(HttpMethod.kHttpPost, url, params, json, callback);
    }

    public Call delete(String url, Params params, ResponseCallback callback) {
        return send(HttpMethod.kHttpDelete, url, params, null, callback);
    }

    /**
     * Raw request for downloads: the caller's Callback gets OkHttp's own reply. withParams adds the common
     * params; a timeoutSeconds above 0 replaces the client's read timeout.
     */
    public Call request(HttpMethod method, String url, Params params, boolean withParams,
                        Map<String, String> headers, int timeoutSeconds, Callback callback) {
        // A null params is replaced so addParams and the build loop never see null.
        if (params == null) params = new Params();
        if (withParams) addParams(url, params);
        Request request = buildRequest(method, url, params, null, headers);
        OkHttpClient client = httpClient;
        if (timeoutSeconds > 0) {
            // newBuilder shares the original client's connection pool; only this call gets the
            // longer or shorter read timeout.
            client = httpClient.newBuilder().readTimeout(timeoutSeconds, TimeUnit.SECONDS).build();
        }
        Call call = client.newCall(request);
        // Unlike send, the callback here runs on OkHttp's background thread, not the main thread.
        call.enqueue(callback);
        return call;
    }

    private Call send(HttpMethod method, final String url, Params params, JSONObject json,
                      final ResponseCallback callback) {
        // A bad url gives code -50 and a null return, so nothing can be cancelled; the reply still
        // arrives on the main thread.
        if (isInvalidUrl(url)) {
            onRequestFailed(url);
            deliver(null, callback, new Response(-50));
            return null;
        }
        if (params == null) params = new Params();
        // Common params are added before building, so they end up in the query string or the form
        // body like the caller's own.
        addParams(url, params);
        final Call call = httpClient.newCall(buildRequest(method, url, params, json, null));
        // Without a network the Call is built but never enqueued; it is still returned so
        // cancelling it suppresses the notConnected reply.
        if (!isConnected()) {
            deliver(call, callback, Response.notConnected());
            return call;
        }
        // Taken just before enqueue, so the recorded time covers the network round trip and
        // parsing.
        final long startTime = System.currentTimeMillis();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                onRequestFailed(url);
                Response r = Response.fromException(e);
                r.call = c;
                finish(r, null, url, startTime, c, callback);
            }

            @Override
            public void onResponse(Call c, okhttp3.Response rsp) {
                Response r;
                String body = null;
                try {
                    if (rsp.isSuccessful()) {
                        // The body is read as text once, and kept for logResponse.
                        body = rsp.body().string();
                        try {
                            r = new Response(new JSONObject(body));
                        } catch (JSONException e) {
                            // A 2xx reply that is not a JSON object gives code -53.
                            r = new Response(-53);
                        }
                    } else {
                        // A non-2xx status skips the body, and body stays null for the log.
                        r = new Response(rsp);
                    }
                } catch (IOException e) {
                    // An error while reading the body is handled like a network failure.
                    r = Response.fromException(e);
                } finally {
                    // Closed in every case to free the connection; the headers read afterwards are
                    // already held in memory.
                    rsp.close();
                }
                r.headers = rsp.headers();
                r.call = c;
                finish(r, body, url, startTime, c, callback);
            }
        });
        return call;
    }

    private void finish(Response r, String body, String url, long startTime, Call call,
                        ResponseCallback callback) {
        r.startTime = startTime;
        r.endTime = System.currentTimeMillis();
        // handleResponse runs on the background thread, before the caller sees the response.
        handleResponse(r);
        logResponse(body, url);
        deliver(call, callback, r);
    }

    private void deliver(final Call call, final ResponseCallback callback, final Response response) {
        // Without a callback nothing is posted, though the hooks in finish have already run.
        if (callback == null) return;
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // Cancellation is checked on the main thread at delivery time, so a cancel between
                // reply and delivery still suppresses the callback.
                if (call == null || !call.isCanceled()) {
                    callback.onResponse(response);
                }
            }
        });
    }

    private Request buildRequest(HttpMethod method, String url, Params params, JSONObject json,
                                 Map<String, String> headers) {
        // The url must parse; send checks it first, so parse does not return null there.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        // Only a POST without JSON uses a form body; a POST with JSON puts the params in the query
        // string.
        boolean formBody = method == HttpMethod.kHttpPost && json == null;
        for (Map.Entry<String, String> e : params.entrySet()) {
            // A null value is sent as an empty one, e.g. key "a" with null gives "a=".
            String value = e.getValue() == null ? "" : e.getValue();
            if (formBody) {
                form.add(e.getKey(), value);
            } else {
                urlBuilder.addQueryParameter(e.getKey(), value);
            }
        }
        // The url logRequestUrl returns is the one actually requested.
        Request.Builder builder = new Request.Builder().url(logRequestUrl(urlBuilder.build().toString()));
        addHeaders(builder);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // header() replaces a header with the same name, so the caller's headers override
                // those from addHeaders.
                builder.header(e.getKey(), e.getValue());
            }
        }
        if (method == HttpMethod.kHttpPost) {
            // The JSON goes as UTF-8 text with an application/json type.
            builder.post(json != null ? RequestBody.create(JSON_TYPE, json.toString()) : form.build());
        } else if (method == HttpMethod.kHttpDelete) {
            builder.delete();
        }
        return builder.build();
    }

    protected String logRequestUrl(String url) {
        return url;
    }

    protected void addHeaders(Request.Builder builder) {
    }

    protected void addParams(String url, Params params) {
    }

    protected void handleResponse(Response response) {
    }

    protected void logResponse(String response, String url) {
    }

    protected void onRequestFailed(String url) {
    }

    /**
     * Null, or a string OkHttp cannot parse as an http or https url.
     */
    public boolean isInvalidUrl(String url) {
        return url == null || HttpUrl.parse(url) == null;
    }
}
