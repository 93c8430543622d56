// Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.share.WbShareHandler (the SDK is not served).
// The real handler hands the message to the Weibo client, whose answer comes back as an Intent passed to
// doResultIntent. No Weibo client exists on this host: shareMessage answers on the main thread itself, as the
// client would, with an OK response to the callback set by setShareCallback (a member of this stand-in only).
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    public static final String ERRCODE = "_weibo_resp_errcode";
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    private final Activity activity;
    private WbShareCallback shareCallback;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return activity != null;
    }

    public void setShareCallback(WbShareCallback callback) {
        this.shareCallback = callback;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        final Intent response = new Intent().putExtra(ERRCODE, message == null ? ERR_FAIL : ERR_OK);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                doResultIntent(response, shareCallback);
            }
        });
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null || !intent.hasExtra(ERRCODE)) {
            return;
        }
        switch (intent.getIntExtra(ERRCODE, ERR_FAIL)) {
            case ERR_OK:
                callback.onWbShareSuccess();
                break;
            case ERR_CANCEL:
                callback.onWbShareCancel();
                break;
            default:
                callback.onWbShareFail();
                break;
        }
    }
}
