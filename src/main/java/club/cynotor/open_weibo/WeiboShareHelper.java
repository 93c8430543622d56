/*
 * Builds a WeiboMultiMessage from the optional title and text and from the bitmap held by a
 * BitmapRef. It registers the pending share with WeiboManager, then sends the message through a
 * fresh WbShareHandler. The outcome reaches the listener later through WeiboManager; only a failed
 * registerApp reports to it directly.
 */
package club.cynotor.open_weibo;

import android.app.Activity;
import android.graphics.Bitmap;

import club.cynotor.base.image.BitmapRef;
import club.cynotor.open.ShareListener;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareHandler;

/**
 * Shares a text and/or an image to Weibo. The listener is always called back once, through
 * WeiboManager; a handler that cannot register reports an error at once.
 */
public class WeiboShareHelper {

    public static void share(Activity activity, String title, String text, BitmapRef image, ShareListener listener) {
        WbShareHandler handler = new WbShareHandler(activity);
        // If registration fails, the share ends before any message is built.
        if (!handler.registerApp()) {
            if (listener != null) {
                listener.onError("weibo unavailable");
            }
            return;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        if (text != null || title != null) {
            TextObject textObject = new TextObject();
            textObject.title = title;
            // With only a title, the title fills the text as well. For example, title "Trip" with
            // text null gives text "Trip".
            textObject.text = text != null ? text : title;
            message.textObject = textObject;
        }
        Bitmap bitmap = image != null ? image.getBitmap() : null;
        // A missing or recycled bitmap is left out, so the message goes out with text only. With
        // no title, no text and no bitmap, it carries neither object.
        if (bitmap != null && !bitmap.isRecycled()) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            message.imageObject = imageObject;
        }
        // The ref is released once the message is built, whether or not its bitmap went into it.
        if (image != null) {
            image.release();
        }
        // Registering before shareMessage puts the handler and listener in place before any result
        // can come back.
        WeiboManager.getInstance().startShare(handler, listener);
        handler.shareMessage(message, false);
    }
}
