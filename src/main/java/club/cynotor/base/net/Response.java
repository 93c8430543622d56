/*
 * Normalises the outcome of a network call into a code, a message and an optional JSON body. Code
 * 0 means success and negative codes are local failures. A response can be built from an OkHttp
 * response, from a JSON body carrying its own code and message, or from an explicit code, whose
 * message applyCode then looks up. Looked-up messages are cached in the static fields after the
 * first string-resource read. That read goes through AppContext.getApplication, so
 * AppContext.init(Application) must have run first.
 */
package club.cynotor.base.net;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Headers;

import club.cynotor.base.AppContext;
import club.cynotor.base.R;

import java.io.IOException;
import java.net.SocketException;

import org.json.JSONObject;

public class Response {
    public static String netErrorMsg;
    public static String brokenPipeMsg;
    public static String badResponseMsg;
    public static String dataFormatMsg;
    public static String fileInvalidMsg;
    public static String copyFailMsg;
    public static String notConnectedMsg;

    private int code = 0;
    private String message;
    private JSONObject json;

    public Headers headers;
    public Call call;
    public long startTime, endTime;

    /**
     * The code and message come from the HTTP status line. If the body cannot be read or is not a
     * JSON object, json stays null.
     */
    public Response(okhttp3.Response response) {
        code = response.code();
        message = response.message();
        try {
            json = new JSONObject(response.body().string());
        } catch (Throwable ignored) {
        }
    }

    public Response(JSONObject json) {
        // A JSON object without "code" counts as success with a null message. With "code", a
        // missing message becomes null and a non-numeric code becomes 0.
        if (json.has("code")) {
            code = json.optInt("code", 0);
            message = json.optString("message", null);
        } else {
            code = 0;
            message = null;
        }
        this.json = json;
    }

    public Response(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Response(int code) {
        this.code = code;
        applyCode(code);
    }

    /**
     * Every IOException maps to -52. A SocketException gets a fixed message, split on the exact
     * text "Connection timed out". Any other exception takes the cached or resource network-error
     * message.
     */
    public static Response fromException(IOException e) {
        String emsg = e.getLocalizedMessage();
        Response r = null;
        if (e instanceof SocketException) {
            if ("Connection timed out".equals(emsg)) {
                r = new Response(-52, "链接服务器超时");
            } else {
                r = new Response(-52, "链接服务器失败");
            }
        } else {
            r = new Response(-52);
        }
        return r;
    }

    /**
     * Only a null or empty cached value triggers a resource lookup. This needs AppContext
     * initialised with an Application, because getApplication returns null after the Context-only
     * init.
     */
    private String resolveMessage(String field, int resId) {
        if (TextUtils.isEmpty(field)) {
            Context context = AppContext.getApplication();
            Resources resources = context.getResources();
            field = resources.getString(resId);
        }
        return field;
    }

    public static Response success() {
        return new Response(0);
    }

    public static Response notConnected() {
        return new Response(-102);
    }

    public String getMessage() {
        return message;
    }

    /**
     * Each error branch writes the resolved text to both message and its static cache. So the
     * first -52 reads net_error_net_error once, and later -52 responses reuse netErrorMsg.
     */
    public void applyCode(int code) {
        switch (code) {
            case -50:
                message = badResponseMsg = resolveMessage(badResponseMsg,
                        R.string.net_error_bad_response);
                break;
            case -51:
                message = brokenPipeMsg = resolveMessage(brokenPipeMsg,
                        R.string.net_error_break_pipe_line);
                break;
            case -52:
                message = netErrorMsg = resolveMessage(netErrorMsg,
                        R.string.net_error_net_error);
                break;
            case -53:
                message = dataFormatMsg = resolveMessage(dataFormatMsg,
                        R.string.net_error_data_format_error);
                break;
            case -54:
                message = fileInvalidMsg = resolveMessage(fileInvalidMsg,
                        R.string.net_error_file_invalid);
                break;
            case -100:
                message = copyFailMsg = resolveMessage(copyFailMsg,
                        R.string.net_error_copy_file_fail);
                break;
            case -102:
                message = notConnectedMsg = resolveMessage(notConnectedMsg,
                        R.string.net_error_net_un_connect);
                break;
            case 0:
                message = "ok";
                break;
            // Codes not listed here, such as -99 or an HTTP 404, get a generic unknown-error text.
            default:
                message = "未知错误";
                break;
        }
    }

    public int getCode() {
        return code;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Only code 0 counts as success, including for responses built from OkHttp, whose code is the
     * HTTP status.
     */
    public boolean isSuccess() {
        return code == 0;
    }
}
