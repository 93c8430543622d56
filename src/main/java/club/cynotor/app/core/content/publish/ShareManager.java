/*
 * Builds one ShareContent for a share target from the last published item and the server's reply
 * to that publish. Callers store the item with setPublishData and the reply with
 * setPublishResponse, then call buildShareContent with a tag. The reply supplies the share link,
 * cover URL and text, and the local photo or video cover supplies a thumbnail. The signed-in
 * user's name fills the title or summary. A single process-wide instance holds this state between
 * calls.
 */
package club.cynotor.app.core.content.publish;

import android.graphics.BitmapFactory;

import club.cynotor.app.core.R;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.user.AccountManager;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.base.AppContext;
import club.cynotor.base.image.BitmapRef;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.open.ShareContent;

public class ShareManager {

    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile ShareManager instance;
    private ShareContent shareContent;
    private PublishData publishData;
    private Response    publishResponse;

    private ShareManager() {
        shareContent = new ShareContent();
        publishData = new PublishData();

        // Default response used until setPublishResponse supplies another; buildShareContent reads
        // it on every call.
        publishResponse = Response.success();
    }

    public static ShareManager getInstance() {
        if (null == instance) {
            synchronized (ShareManager.class) {
                if (null == instance) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * The same ShareContent object is changed and returned on every call. A field that the chosen
     * tag's branch does not set keeps its value from an earlier call, such as title for
     * "sina_weibo", or everything but targetUrl and image for an unknown tag.
     */
    public ShareContent buildShareContent(String tag, MediaType mediaType) {
        PublishInfo publishInfo = new PublishInfo(publishResponse.getJson());
        shareContent.targetUrl = publishInfo.shareUrl;

        final BitmapFactory.Options options = new BitmapFactory.Options();
        final int thumbSize = ScreenUtils.dpToPx(80.0f);
        // The thumbnail source follows the media type stored in publishData, while the text
        // branches below follow the mediaType argument.
        String imgPath = (publishData.getMediaType() == MediaType.kImage) ? publishData.getPhotos().get(0).getPhotoApplyPath()
                : publishData.getVideo().getCoverPath();
        // The first pass only reads the image's width and height into options, without decoding
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        options.inSampleSize = 1;
        // Doubles the sample size while a further halving would still leave both sides at least
        // thumbSize. For example, with thumbSize 240 and a 2000x1500 image the size goes 1, 2, 4
        // and stops because 1500/8 is 187, so the decoded bitmap is about 500x375.
        while (options.outWidth / (options.inSampleSize * 2) >= thumbSize
                && options.outHeight / (options.inSampleSize * 2) >= thumbSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        BitmapRef imgBitmap = new BitmapRef(BitmapFactory.decodeFile(imgPath, options));
        shareContent.image = imgBitmap;

        // The nickname is a format argument in every title or summary string below.
        String userNick = AccountManager.getInstance().getUser().userName;
        if (tag.equals("wechat") || tag.equals("qq")) {
            if (mediaType == MediaType.kImage) {
                shareContent.title = "@" + AppContext.getContext().getString(R.string.share_image_to_wechat_title, userNick);
                shareContent.imageUrl = publishInfo.coverUrl;
            } else {
                shareContent.title = "@" + AppContext.getContext().getString(R.string.share_video_to_wechat_title, userNick);
                shareContent.imageUrl = publishData.getVideo().getCoverUrl();
            }
            shareContent.summary = publishInfo.content;
        } else if (tag.equals("wechat_circle") || tag.equals("qqzone")) {
            shareContent.summary = publishInfo.content;
            if (mediaType == MediaType.kImage) {
                shareContent.imageUrl = publishInfo.coverUrl;
                shareContent.title = "@" + AppContext.getContext().getString(R.string.share_image_to_timeline_title, userNick);
            } else {
                shareContent.title = "@" + AppContext.getContext().getString(R.string.share_video_to_timeline_title, userNick);
                shareContent.imageUrl = publishData.getVideo().getCoverUrl();
            }
        } else if (tag.equals("sina_weibo")) {
            if (mediaType == MediaType.kImage) {
                // The weibo text puts the share link in as a second format argument, and this
                // branch sets no title.
                shareContent.summary = "@" + AppContext.getContext().getString(R.string.share_image_to_sina_title, userNick, publishInfo.shareUrl);
                shareContent.imageUrl = publishInfo.coverUrl;
            } else {
                shareContent.summary = "@" + AppContext.getContext().getString(R.string.share_video_to_sina_title, userNick, publishInfo.shareUrl);
                shareContent.imageUrl = publishData.getVideo().getCoverUrl();
            }
        }

        return shareContent;
    }

    public void setPublishData(PublishData publishData) {
        this.publishData = publishData;
    }

    public void setPublishResponse(Response response) {
        publishResponse = response;
    }

}
