// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, not served by any registry), with only the members
// the app calls. There is no QQ app here: a share request is answered at once through its listener, and a
// result Intent handed back through onActivityResult is read the way the SDK reports it (key_error_code,
// key_error_msg, key_error_detail, key_response).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final String appId;
    private final Context context;
    private String openId;
    private String accessToken;
    private String expiresIn;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(params, listener);
    }

    /** A share is complete once it is handed over; the reply names what was shared. */
    private void answer(Bundle params, IUiListener listener) {
        if (listener == null) return;
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("appid", appId);
            response.put("req_type", params.getInt("req_type"));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
            return;
        }
        listener.onComplete(response);
    }

    public static void handleResultData(Intent data, IUiListener listener) {
        if (listener == null) return;
        if (data == null) {
            listener.onCancel();
            return;
        }
        int code = data.getIntExtra("key_error_code", 0);
        if (code != 0) {
            listener.onError(new UiError(code, data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
            return;
        }
        String response = data.getStringExtra("key_response");
        try {
            listener.onComplete(response == null ? new JSONObject() : new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != 10100 && requestCode != 10103 && requestCode != 10104 && requestCode != 11101) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            if (listener != null) listener.onCancel();
        } else {
            handleResultData(data, listener);
        }
        return true;
    }
}
