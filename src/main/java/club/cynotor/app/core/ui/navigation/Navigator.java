/*
 * Static helpers that build or start Intents for the app's screens. Most target activities by
 * class name string, so this module needs no compile-time reference to them. Methods that return
 * an Intent leave starting it to the caller. Content detail and comment screens are reached
 * through custom-scheme deep links built only for kNews and kNewsComment. openUrl chooses between
 * an external app for a non-web scheme, the in-app ActivityWeb, and AppUtils.openUrl.
 */
package club.cynotor.app.core.ui.navigation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.net.Uri;
import android.text.TextUtils;

import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.core.ui.web.ActivityWeb;
import club.cynotor.base.util.AppUtils;

public class Navigator {

    public static Intent getMainIntent(Context context) {
        Intent intent = new Intent();
        // Sent with the value 1. The key must match the receiving side exactly, spelling included.
        intent.setClassName(context, "club.cynotor.app.ui.main.ActivityMain");
        intent.putExtra("jumpToFrist", 1);
        return intent;
    }

    /**
     * picOrVideo passes through unchanged as type_mask.
     */
    public static Intent getImagePickerIntent(Context context, int maxCount, int picOrVideo, String publishContent) {
        Intent intent = new Intent();
        intent.putExtra("limit", maxCount);
        intent.putExtra("type_mask", picOrVideo);
        intent.putExtra("publish_content", publishContent);
        intent.setClassName(context, "club.cynotor.imagepicker.ui.ImageGridActivity");
        return intent;
    }

    public static Intent getPublishContentIntent(Context context, String publishContent) {
        Intent intent = new Intent();
        intent.putExtra("publish_content", publishContent);
        intent.setClassName(context, "club.cynotor.app.content_creator.publish.ActivityPublishContent");
        return intent;
    }

    public static Intent getEditPhotosIntent(Context context, String publishContent, int selectIndex) {
        Intent intent = new Intent();
        intent.putExtra("publish_content", publishContent);
        intent.putExtra("selected_index", selectIndex);
        intent.setClassName(context, "club.cynotor.app.content_creator.photos.ActivityEditPhotos");
        return intent;
    }

    public static Intent getCropImagePickerIntent(Context context, boolean needCrop) {
        Intent intent = new Intent();
        // Same picker as getImagePickerIntent, but limit is fixed at 0 and a need_crop flag
        // replaces publish_content.
        intent.putExtra("limit", 0);
        intent.putExtra("need_crop", needCrop);
        intent.setClassName(context, "club.cynotor.imagepicker.ui.ImageGridActivity");
        return intent;
    }

    public static void openPersonalCenter(Context context, long targetUid) {
        Intent intent = new Intent();
        intent.setClassName(context, "club.cynotor.app.ui.sub.personal.PersonalCenter");
        intent.putExtra("uid", targetUid);
        // NEW_TASK lets this start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openFriendsList(Context context, long uid, int friendsListType, int userCount) {
        Intent intent = new Intent();
        intent.setClassName(context, "club.cynotor.app.ui.sub.personal.FriendsListActivity");
        // uid and count are added only when positive, so for 0 or less the extras are absent
        // rather than zero.
        if (uid > 0)
            intent.putExtra("uid", uid);
        intent.putExtra("type", friendsListType);
        if (userCount > 0)
            intent.putExtra("count", userCount);
        // No NEW_TASK flag is added, so context should be an activity.
        context.startActivity(intent);
    }

    public static void openContentDetail(Context context, ContentType contentType, long contentId) {

        String uri = null;
        // Only the two news types map to a link. Any other type leaves uri null, and nothing
        // starts.
        switch (contentType) {

            case kNewsComment:
            case kNews:
                uri = "bklx://app.example/content/travel_foot?id=" + contentId;
                break;
            default:
        }

        if (uri != null)
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static void openCommentList(Context context, ContentType contentType, long contentId, long commentId) {

        String uri = null;
        switch (contentType) {

            case kNewsComment:
            case kNews:
                // Top-level list: parent_comment_id is always 0 here, while openCommentReply
                // passes a real parent.
                uri = String.format("bklx://app.example/content/comments?source_type=travel_foot&source_id=%d&comment_id=%d&parent_comment_id=%d", contentId, commentId, 0);
                break;
            default:
        }

        if (uri != null)
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static void openCommentReply(Context context, ContentType contentType, long contentId, long commentId, long parentCommentId) {

        String uri = null;
        switch (contentType) {

            case kNewsComment:
            case kNews:
                // The long ids fill %d directly. For example, content 12, comment 34 and parent 5
                // give source_id=12, comment_id=34 and parent_comment_id=5.
                uri = String.format("bklx://app.example/content/comments?source_type=travel_foot&source_id=%d&comment_id=%d&parent_comment_id=%d", contentId, commentId, parentCommentId);
                break;
            default:
        }

        if (uri != null)
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    public static void openUrl(Context context, String url, boolean tryAppFirst) {

        // A null or empty url does nothing.
        if (!TextUtils.isEmpty(url)) {

            try {

                // non-web links are handed to an app that can open them, if any
                if (!(url.startsWith("http") || url.startsWith("file"))) {

                    // For example, a tel: link is offered to whichever installed app resolves it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PackageManager packageManager = context.getPackageManager();
                    // resolveActivity returns null when no activity handles the intent, and
                    // control then falls through to the web paths below.
                    ComponentName resolveInfo = intent.resolveActivity(packageManager);
                    if (resolveInfo != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }
                }
            } catch (Exception e) {

                // Any exception while resolving or starting the external app ends the call without
                // trying the web paths.
                return;
            }

            // True keeps the url inside ActivityWeb; false passes it to AppUtils.openUrl.
            if (tryAppFirst) {

                Intent intent = new Intent(context, ActivityWeb.class);
                intent.putExtra(ActivityWeb.EXTRA_URL, url);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {

                AppUtils.openUrl(context, url);
            }
        }
    }

    public static Intent getAuthIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "club.cynotor.app.auth.ActivityAuth");
        return intent;
    }

    public static Intent getTakePhotoIntent(Context context, boolean needCrop) {
        Intent intent = new Intent();
        intent.putExtra("immediate_take_photos", true);
        intent.putExtra("need_crop", needCrop);
        intent.setClassName(context, "club.cynotor.imagepicker.ui.ImageGridActivity");
        return intent;
    }

    public static void openSearchResult(Context context, String key) {
        Intent intent = new Intent();
        intent.setClassName(context, "club.cynotor.app.ui.sub.search.SearchResultActivity");
        intent.putExtra("search_key", key);
        context.startActivity(intent);
    }

    public static Intent getVideoRecorderIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "club.cynotor.app.content_creator.video.record.ActivityVideoRecorder");
        return intent;

    }
}
