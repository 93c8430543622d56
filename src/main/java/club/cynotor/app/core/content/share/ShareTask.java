/*
 * Shares one piece of content to a queue of platforms, one at a time. Each shareNext call takes
 * the next platform key, remembers its display name and calls that platform's helper with this
 * object as listener. The helper's completion, error or cancel reaches ShareCallback with the
 * display name. Moving on to the next platform is left to the caller, which can check peekPlatform
 * and call shareNext again.
 */
package club.cynotor.app.core.content.share;

import android.app.Activity;

import club.cynotor.base.callback.Listener;
import club.cynotor.open.ShareContent;
import club.cynotor.open.ShareListener;
import club.cynotor.open_qq.QqShareHelper;
import club.cynotor.open_weibo.WeiboShareHelper;
import club.cynotor.open_wechat.WeChatManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ShareTask implements Listener, ShareListener{
    private Activity activity;
    private LinkedBlockingQueue<String>platformQueue;
    private ShareContent shareInfo;
    private ShareCallback callback;
    private String currentPlatform;
    private String currentPlatformName="";

    public interface ShareCallback {
        public void onCancel(String pname);
        public void onError(String pname, String msg);
        public void onSuccess(String pname);
    }
    /**
     * Without content, startShare must supply it before any share, since every share method reads
     * its fields.
     */
    public ShareTask(Activity activity, ArrayList<String> platforms, ShareCallback callback) {
        this(activity, platforms,null,callback);
    }
    public ShareTask(Activity activity, ArrayList<String> platforms, ShareContent shareInfo,
            ShareCallback callback) {
        this.activity = activity;
        this.shareInfo = shareInfo;
        this.callback = callback;
        platformQueue = new LinkedBlockingQueue<>();
        for (String platform : platforms) {
            platformQueue.add(platform);
        }
    }

    /**
     * asImage chooses an image share over a web page share; circle is passed to the manager
     * unchanged.
     */
    private void shareWechat(boolean asImage, boolean circle) {
        WeChatManager manager = WeChatManager.getInstance();
        if (asImage) {
            manager.shareImage(shareInfo.imageUrl, shareInfo.image, shareInfo.title, shareInfo.summary,circle,this);
        }else {
            manager.shareWebpage(shareInfo,circle,this);
        }
    }
    private void shareQq(boolean asImage) {
        if (asImage) {
            QqShareHelper.shareImageToQQ(activity, shareInfo.imageUrl,this);
        }else {
            QqShareHelper.shareToQQ(activity, shareInfo,this);
        }

    }
    /**
     * Ignores asImage and always shares the content as given.
     */
    private void shareQzone() {
        QqShareHelper.shareToQzone(activity, shareInfo,this);
    }

    /**
     * Appends a fixed download link to the summary before sharing.
     */
    private void shareWeibo() {
        WeiboShareHelper.share(activity, shareInfo.title,
                shareInfo.summary+"http://m.app.example/download/index.html", shareInfo.image,this);
    }

    public String getCurrentPlatform() {
        return currentPlatform;
    }

    /**
     * An unknown key shares nothing and raises no callback. An empty queue leaves currentPlatform
     * null.
     */
    public void shareNext(boolean asImage) {
        currentPlatform = platformQueue.poll();
        if (currentPlatform != null) {
            switch (currentPlatform) {
                case "qq":
                    currentPlatformName="QQ";
                    shareQq(asImage);
                    break;
                case "qqzone":
                    currentPlatformName="QQ空间";
                    shareQzone();
                    break;
                case "wechat":
                    currentPlatformName="微信";
                    shareWechat(asImage, false);
                    break;
                case "wechat_circle":
                    currentPlatformName="朋友圈";
                    shareWechat(asImage,true);
                    break;
                case "sina_weibo":
                    currentPlatformName="新浪微博";
                    shareWeibo();
                    break;
                default:

                    break;
            }
        }
    }
    public void startShare(ShareContent shareInfo, boolean asImage) {
        this.shareInfo = shareInfo;
        shareNext(asImage);
    }
    public String peekPlatform() {
        return platformQueue.peek();
    }

    @Override
    public void onComplete() {

        if (callback != null) {
            callback.onSuccess(currentPlatformName);
        }
    }

    @Override
    public void onError(String message) {
        if (callback != null) {
            callback.onError(currentPlatformName, message);
        }
    }

    @Override
    public void onCancel() {
        if (callback != null) {
            callback.onCancel(currentPlatformName);
        }
    }

    /**
     * Releases the activity so this task stops holding a reference to it.
     */
    @Override
    public void onEvent() {
        if (activity != null) {
            activity = null;
        }
    }
}
