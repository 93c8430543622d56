/*
 * Static helpers that build the QQ SDK parameter bundles for Qzone link shares, QQ image shares
 * and QQ link shares. Each one wraps the caller's ShareListener in a QqShareListener and parks it
 * on QqSession.uiListener, so the later activity result can be routed back. It then starts the SDK
 * share from the given activity.
 */
package club.cynotor.open_qq;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import club.cynotor.open.OpenManager;
import club.cynotor.open.ShareContent;
import club.cynotor.open.ShareListener;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QqShareHelper {

    /**
     * Adapts SDK callbacks to ShareListener; the completion payload is dropped and errors pass on
     * only their message text.
     */
    public static class QqShareListener implements IUiListener {
        ShareListener listener;

        QqShareListener(ShareListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCancel() {
            listener.onCancel();
        }

        @Override
        public void onComplete(Object o) {
            listener.onComplete();
        }

        @Override
        public void onError(UiError uiError) {
            listener.onError(uiError.errorMessage);
        }
    }

    /**
     * content.image is never put into the bundle; it is only released after the share call
     * returns.
     */
    public static void shareToQzone(Activity activity, ShareContent content, ShareListener listener) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", content.title);
        params.putString("summary", content.summary);
        params.putString("targetUrl", content.targetUrl);
        ArrayList<String> imageUrls = new ArrayList<>();
        // The list always holds exactly one entry, which is null when content has no image URL.
        imageUrls.add(content.imageUrl);
        params.putStringArrayList("imageUrl", imageUrls);

        // Set before the share call so that handleActivityResult finds the listener when the
        // result arrives.
        QqSession.getInstance().uiListener = new QqShareListener(listener);
        QqSession.getInstance().tencent.shareToQzone(activity, params, QqSession.getInstance().uiListener);
        if (content.image != null) {
            content.image.release();
        }
    }

    public static void shareImageToQQ(Activity activity, String path, ShareListener listener) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("appName", OpenManager.getAppName());
        // Only the local image path and app name are sent; there is no title, summary or link.
        params.putString("imageLocalUrl", path);

        QqSession.getInstance().uiListener = new QqShareListener(listener);
        QqSession.getInstance().tencent.shareToQQ(activity, params, QqSession.getInstance().uiListener);
    }

    public static void shareToQQ(Activity activity, ShareContent content, ShareListener listener) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", content.title);
        params.putString("summary", content.summary);
        // Link and image URL are added only when non-empty, so both null and "" leave the key out.
        if (!TextUtils.isEmpty(content.targetUrl)) {
            params.putString("targetUrl", content.targetUrl);
        }
        if (!TextUtils.isEmpty(content.imageUrl)) {
            params.putString("imageUrl", content.imageUrl);
        }
        params.putString("appName", OpenManager.getAppName());

        QqSession.getInstance().uiListener = new QqShareListener(listener);
        QqSession.getInstance().tencent.shareToQQ(activity, params, QqSession.getInstance().uiListener);
        if (content.image != null) {
            content.image.release();
        }
    }
}
