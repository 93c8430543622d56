/*
 * Holds one pending Weibo share for the whole process. startShare stores the handler and listener.
 * handleIntent passes the Weibo client's result intent to that handler, which calls one of the
 * three WbShareCallback methods here. Each callback clears both fields through takeListener before
 * notifying, so a repeated result finds no listener and does nothing. handleIntent with no share
 * pending is ignored.
 */
package club.cynotor.open_weibo;

import android.content.Intent;

import club.cynotor.open.ShareListener;

import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

/**
 * Keeps the Weibo share in progress and routes the Weibo client's answer (delivered to the
 * sharing activity's onNewIntent) to its ShareListener, once.
 */
public class WeiboManager implements WbShareCallback {
    private static WeiboManager instance;

    private WbShareHandler shareHandler;
    private ShareListener listener;

    public static WeiboManager getInstance() {
        if (instance == null) {
            instance = new WeiboManager();
        }
        return instance;
    }

    /**
     * WeiboShareHelper calls this just before shareMessage. A new call replaces any earlier
     * pending handler and listener.
     */
    void startShare(WbShareHandler handler, ShareListener listener) {
        this.shareHandler = handler;
        this.listener = listener;
        handler.setShareCallback(this);
    }

    public void handleIntent(Intent intent) {
        if (shareHandler != null) {
            shareHandler.doResultIntent(intent, this);
        }
    }

    /**
     * Clearing shareHandler too makes later handleIntent calls no-ops until the next share starts.
     */
    private ShareListener takeListener() {
        ShareListener l = listener;
        listener = null;
        shareHandler = null;
        return l;
    }

    @Override
    public void onWbShareSuccess() {
        ShareListener l = takeListener();
        if (l != null) {
            l.onComplete();
        }
    }

    @Override
    public void onWbShareCancel() {
        ShareListener l = takeListener();
        if (l != null) {
            l.onCancel();
        }
    }

    @Override
    public void onWbShareFail() {
        ShareListener l = takeListener();
        if (l != null) {
            // The cancel and failure cases are reported separately: onCancel versus onError with a
            // fixed message.
            l.onError("weibo share failed");
        }
    }
}
