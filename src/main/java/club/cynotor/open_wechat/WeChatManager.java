/*
 * Wraps the WeChat open SDK for login and for sharing web pages and images. A lazily created
 * singleton builds the IWXAPI from OpenManager's context and registers the app id, so
 * OpenManager.init and setAppCredentials must both come before the first getInstance. requestAuth
 * and the share methods check that WeChat is installed and new enough, then send a request; the
 * reply reaches onResp through WXEntryActivity. Only one pending login and one current sender are
 * held, so starting another replaces the earlier one, and the earlier callback no longer receives
 * responses.
 */
package club.cynotor.open_wechat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import club.cynotor.base.image.BitmapRef;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.open.AuthCallback;
import club.cynotor.open.OpenManager;
import club.cynotor.open.OpenPlatform;
import club.cynotor.open.ShareContent;
import club.cynotor.open.ShareListener;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public class WeChatManager extends OpenPlatform implements IWXAPIEventHandler {
    private static WeChatManager instance;

    private static String appId = null;
    /**
     * Read each time an auth request is built, so a later setAppCredentials changes the scope but
     * not the already registered app id.
     */
    private static String authScope= null;
    private IWXAPI api;
    /**
     * Pending login; cleared after its one response is handled.
     */
    private WeChatAuthListener authHandler;
    /**
     * Last share started; it is kept after a response, so every later send-message reply also goes
     * to it.
     */
    private WeChatSender currentSender;

    private WeChatManager() {
        api = WXAPIFactory.createWXAPI(OpenManager.getInstance().getContext(), null);
        // 将应用的appId注册到微信
        api.registerApp(appId);
    }

    public static WeChatManager getInstance() {
        if (instance == null) {
            instance = new WeChatManager();
        }
        return instance;
    }

    /**
     * Gives a time-based transaction id: "img" at 12345 ms yields "img12345", and a null type
     * yields just the digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Compresses src into target, lowering quality one step at a time until the output drops below
     * 31 KB or quality reaches 1. target should start empty, because the first compress appends to
     * it. Any failed compress ends the method early.
     */
    public static void compressToLimit(Bitmap src, Bitmap.CompressFormat format,
                                       int quality, ByteArrayOutputStream target) {
        if (src == null || target == null) {
            return;
        }
        if (!src.compress(format, quality, target)) {
            return;
        }
        // The loop test compares whole kilobytes against 30. So 31744 bytes (31 KB) triggers
        // another pass, while 31743 bytes (30 KB) stops. Each pass resets target and re-encodes
        // from src.
        int limit = 30 << 10;

        while (quality > 1 && target.toByteArray().length >> 10 > (limit >> 10)) {
            target.reset();
            quality--;

            if (!src.compress(format, quality, target)) {
                return;
            }
        }
    }

    public static void setAppCredentials(String appId, String scope) {
        WeChatManager.appId = appId;
        WeChatManager.authScope = scope;
    }

    /**
     * Makes thumbnail bytes as JPEG, starting at quality 75. A bitmap larger than 100 pixels in
     * either dimension first goes through BitmapUtils.scaleBitmap with 100, 100. A null bitmap
     * gives an empty array. needRecycler recycles only the bitmap passed in, after compression.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean needRecycler) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (bitmap != null) {
            if (bitmap.getWidth() > 100 || bitmap.getHeight() > 100) {
                compressToLimit(BitmapUtils.scaleBitmap(bitmap, 100, 100), Bitmap.CompressFormat.JPEG, 75, output);
            } else {
                compressToLimit(bitmap, Bitmap.CompressFormat.JPEG, 75, output);
            }
            if (needRecycler) {
                bitmap.recycle();
            }
        }
        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out by
            // toByteArray.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reports an error through the callback when WeChat is missing or its supported API level is
     * below Build.MIN_SDK_INT. Otherwise a new WeChatAuthListener replaces any pending one and
     * sends the request, and the result arrives later through onResp.
     */
    public void requestAuth(Activity activity, AuthCallback callback) {
        if (!api.isWXAppInstalled()) {
            callback.onError(OpenManager.getInstance().getContext().getString(R.string.error_wechat_un_install));
        } else if (api.getWXAppSupportAPI() < Build.MIN_SDK_INT) {
            callback.onError(OpenManager.getInstance().getContext().getString(R.string.error_wechat_un_support));
        } else {
            authHandler = new WeChatAuthListener(callback);
            authHandler.sendAuthRequest();
        }
    }

    /**
     * Launches WeChat's launcher activity in a new task, which lets a non-activity context start
     * it. If the app is not installed, a long toast is shown instead of throwing.
     */
    public void openWeChat(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName comp = new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(comp);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "检查到您手机没有安装微信，请安装后使用该功能", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * toWechatCircle picks the timeline scene instead of a chat session. The sender is stored in
     * currentSender before sending so its reply can be routed.
     */
    public void shareWebpage(ShareContent content, boolean toWechatCircle, ShareListener listener) {
        currentSender = new WeChatWebpageSender(content, listener, toWechatCircle);
        currentSender.send();
    }

    public void shareImage(String imagePath, BitmapRef imageSource, String title, String description, boolean isFriendsCircle, ShareListener listener) {
        currentSender = new WeChatImageSender(imagePath, imageSource, title, description, isFriendsCircle, listener);
        currentSender.send();
    }

    /**
     * Package-private so that WXEntryActivity can feed incoming intents to the SDK.
     */
    IWXAPI getApi() {
        return api;
    }

    /**
     * Requests started from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }


    @Override
    public void onResp(BaseResp baseResp) {
        // Routes replies by command type. Auth replies go to the pending login, which is then
        // dropped so a repeated reply is ignored. Send-message replies go to the current sender.
        // Other types are ignored.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                if (authHandler != null) {
                    authHandler.handleAuthResponse(baseResp);
                    authHandler = null;
                }
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                if (currentSender != null) {
                    currentSender.handleResponse(baseResp);
                }
                break;
        }
    }

    /**
     * Base for share requests: holds the optional listener and the timeline flag, which selects
     * the timeline scene over a chat session in send().
     */
    private abstract class WeChatSender {
        ShareListener listener;
        boolean timeline = false;

        WeChatSender(ShareListener listener, boolean timeline) {
            this.listener = listener;
            this.timeline = timeline;
        }

        abstract void send();

        /**
         * Maps cancel, success and every other code onto the listener, if any.
         */
        void handleResponse(BaseResp baseResp) {
            if (listener == null) {
                return;
            }
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消
                    listener.onCancel();
                    break;
                case BaseResp.ErrCode.ERR_OK://用户确认
                    listener.onComplete();
                    break;
                default:
                    listener.onError(baseResp.errStr);
            }

        }

        /**
         * Returns false when WeChat is missing or older than Build.MIN_SDK_INT, and reports the
         * matching error string to the listener if there is one. Senders build and send nothing in
         * that case.
         */
        boolean checkWeChatAvailable() {
            boolean available = true;

            if (!api.isWXAppInstalled()) {
                available = false;
                if (listener != null) {
                    listener.onError(OpenManager.getInstance().getContext().getString(R.string.error_wechat_un_install));
                }
            } else if (api.getWXAppSupportAPI() < Build.MIN_SDK_INT) {
                available = false;
                if (listener != null) {
                    listener.onError(OpenManager.getInstance().getContext().getString(R.string.error_wechat_un_support));
                }
            }
            return available;
        }
    }

    private class WeChatImageSender extends WeChatSender {
        byte[] imageBytes;
        String imagePath;
        BitmapRef imageSource;
        String title;
        String description;

        boolean fromImageSource = true;

        WeChatImageSender(String imagePath, BitmapRef imageSource, String title, String description, boolean isFriendsCircle, ShareListener listener) {
            super(listener, isFriendsCircle);
            this.imagePath = imagePath;
            this.imageSource = imageSource;
            this.title = title;
            this.description = description;


        }

        @Override
        void send() {
            if (checkWeChatAvailable()) {
                WXImageObject imgObj = new WXImageObject();
                // The full image goes by file path; the thumbnail bytes below come from
                // imageSource.
                imgObj.setImagePath(imagePath);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                msg.title = title;
                msg.description = description;
                if (fromImageSource) {
                    // A failure while reading or encoding the thumbnail is printed and swallowed,
                    // so the share still goes out without thumbData.
                    try {
                        Bitmap bmp = imageSource.getBitmap();
                        msg.thumbData = bitmapToBytes(bmp, false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                } else {
                    msg.thumbData = imageBytes;
                }
                imageSource.release();
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("img");
                req.message = msg;
                req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);


            }
        }
    }

    private class WeChatWebpageSender extends WeChatSender {
        ShareContent content;

        WeChatWebpageSender(ShareContent content, ShareListener listener, boolean isFriendCircle) {
            super(listener, isFriendCircle);
            this.content = content;
        }

        @Override
        void send() {
            if (checkWeChatAvailable()) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = content.targetUrl;

                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = content.title;
                // Truncates the summary to its first 1024 characters, writing back into the
                // caller's ShareContent. For example, a 1500-character summary keeps characters 0
                // to 1023.
                if (content.summary != null && content.summary.length() > 1024) {
                    content.summary = content.summary.substring(0, 1024);
                }

                msg.description = content.summary;
                // The thumbnail is optional. An encoding failure is swallowed, and the image is
                // released once the thumbnail has been attempted.
                if (content.image != null) {
                    try {
                        Bitmap bmp = content.image.getBitmap();
                        msg.thumbData = bitmapToBytes(bmp, false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    content.image.release();
                }
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                api.sendReq(req);

            }
        }
    }

    /**
     * Tracks one login request: sendAuthRequest records a random state, and handleAuthResponse
     * accepts a code only when the reply carries that same state.
     */
    private class WeChatAuthListener {
        AuthCallback callback;
        String state;

        WeChatAuthListener(final AuthCallback callback) {
            this.callback = callback;
        }

        /**
         * Encodes 16 random bytes as 32 lowercase hex characters. %02x prints each byte as
         * unsigned, so -1 becomes "ff" and 10 becomes "0a".
         */
        private String generateState() {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }

        /**
         * Maps reply codes onto the callback. Success passes on the authorization code; user
         * cancel and auth denied both count as cancel; unsupported, send failure and every other
         * code become localized error strings. The cast to SendAuth.Resp happens only on success.
         */
        private void handleAuthResponse(BaseResp baseResp) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    // A missing or different state means the reply does not match the request
                    // sent, so it is reported as an unknown error instead of a success.
                    if (state == null || !state.equals(authResp.state)) {
                        callback.onError(OpenManager.getInstance().getContext().getResources().getString(R.string.error_un_know));
                        break;
                    }
                    String code = authResp.code;
                    callback.onSuccess(code);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    callback.onCancel();
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    callback.onError(OpenManager.getInstance().getContext().getResources().getString(R.string.un_support));
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    callback.onError(OpenManager.getInstance().getContext().getResources().getString(R.string.send_fail));
                    break;
                default:
                    callback.onError(OpenManager.getInstance().getContext().getResources().getString(R.string.error_un_know));
                    break;
            }
        }

        /**
         * The state is stored before sending so the reply, which arrives later through onResp, can
         * be checked against it.
         */
        void sendAuthRequest() {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = authScope;
            state = generateState();
            req.state = state;
            api.sendReq(req);
        }
    }
}
