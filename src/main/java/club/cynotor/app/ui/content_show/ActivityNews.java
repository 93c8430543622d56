/*
 * Shows one note full screen as a RecyclerView whose rows are described by the integer list
 * itemTypes. refreshItems rebuilds that list from the NoteDetail, either after the detail loads or
 * at once when it already holds data. CommentListListener keeps the comment rows in step with the
 * observed comment list. The comment/like bar, the share dialog and the view holders that take a
 * listener call back into the activity to like, reply, report, delete and share. Scrolling fades
 * the toolbar in and, for tall videos, slides a bottom bar that adjustVideoLayout pins under the
 * video. Shares either render an image through ShareImageManager or build a ShareContent with a
 * 200x200 cover bitmap, and the QQ, Weibo and WeChat helpers report back through onComplete and
 * onError.
 */
package club.cynotor.app.ui.content_show;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.network.NetStatusReceiver;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.Comment;
import club.cynotor.app.core.comment.CommentApi;
import club.cynotor.app.core.comment.LikeTask;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.comment.ReportSender;
import club.cynotor.app.core.runtime.event.NotifyEvent;
import club.cynotor.app.core.runtime.event.TimedFlags;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.LikeAnimatorContainer;
import club.cynotor.app.core.ui.widget.dialog.MultiSelectDialog;
import club.cynotor.app.core.ui.widget.videoplayer.VideoPlayerManager;
import club.cynotor.app.travel.note.NoteDetail;
import club.cynotor.app.travel.note.VideoMedia;
import club.cynotor.app.ui.content_show.news.BrowserStateListener;
import club.cynotor.app.ui.content_show.news.CommentViewHolder;
import club.cynotor.app.ui.content_show.news.LikeAvatarsViewHolder;
import club.cynotor.app.ui.content_show.news.NewsImagesViewHolder;
import club.cynotor.app.ui.content_show.news.NewsVideoViewHolder;
import club.cynotor.app.ui.content_show.news.ShowMoreCommentViewHolder;
import club.cynotor.app.ui.content_show.news.TailLogoViewHolder;
import club.cynotor.app.ui.content_show.news.TextContentViewHolder;
import club.cynotor.app.ui.content_show.news.TipVideoMoreDetailView;
import club.cynotor.app.ui.content_show.news.TopCommentViewHolder;
import club.cynotor.app.ui.content_show.news.UserInfoViewHolder;
import club.cynotor.app.ui.widget.content_show.ShareDialog;
import club.cynotor.app.ui.widget.content_show.TipsImageBrowseParent;
import club.cynotor.app.ui.widget.content_show.VgCommentLikeBar;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.image.BitmapRef;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Observable;
import club.cynotor.base.util.AppUtils;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.open.OpenManager;
import club.cynotor.open.ShareContent;
import club.cynotor.open.ShareListener;
import club.cynotor.open_qq.QqShareHelper;
import club.cynotor.open_weibo.WeiboManager;
import club.cynotor.open_weibo.WeiboShareHelper;
import club.cynotor.open_wechat.WeChatManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.datasource.DataSource;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the listener for the comment/like bar, the share dialog, the share helpers and the
 * view holders that accept one, so those user actions all end in methods of this activity.
 */
public class ActivityNews extends ToolbarActivity implements View.OnClickListener,
        LikeTask.Cancelable, ShareImageManager.ShareImageListener,
        BrowserStateListener, CommentViewHolder.CommentActionListener,
        TopCommentViewHolder.TopCommentListener, NewsImagesViewHolder.NewsImageListener,
        ShowMoreCommentViewHolder.ShowMoreListener, VgCommentLikeBar.CommentLikeListener,
        ShareDialog.ShareActionListener, ShareListener {
    /**
     * Created in onCreate from the note id and set to null in onDestroy once its comment observer
     * has been removed.
     */
    private NoteDetail newsDetail;
    private NewsAdapter adapter;
    private LayoutInflater layoutInflater;
    private VgCommentLikeBar commentLikeBar;
    private RecyclerView contentList;
    private FrameLayout bottomContainer;
    private TipVideoMoreDetailView slideUpView;
    private TextView moreDetailText;
    /**
     * Obtained lazily and registered in onResume, and unregistered in onPause, so the two calls
     * stay paired over each visible period.
     */
    private NetStatusReceiver networkReceiver;
    /**
     * store pending callback
     */
    private Callback pendingCallback;
    /**
     * Text returned by the comment composer (request code 0) in onActivityResult. It is passed
     * into the next top-level comment so that unsent input is kept.
     */
    private String commentDraft = "";
    private CommentListListener commentListListener = new CommentListListener();
    /**
     * Stops hideMoreText from restarting the fade, since every scroll event past 10px calls it. It
     * is never reset, so the fade runs at most once.
     */
    private boolean moreTextHidden = false;
    private TipsImageBrowseParent imageBrowseParent;
    /**
     * Sum of every dy seen by onScrolled, which is the list's vertical scroll in pixels. It drives
     * the toolbar alpha and the bottom bar position.
     */
    private int scrollOffset = 0;
    /**
     * Half the screen width, set in onCreate. Scrolling this far makes the toolbar fully opaque.
     */
    private int scrollThreshold = 0;
    /**
     * Last alpha applied to the toolbar, kept so that setAlpha runs only when the value changes.
     */
    private float headerAlpha = 0f;
    /**
     * Adapter position of the first comment row, which equals the number of rows above the
     * comments. refreshItems sets it, and the adapter and listener use it to map positions to
     * comment indexes.
     */
    private int headerCount = 0;  // header count
    private ShareDialog shareDialog;
    /**
     * Link-share payload, reused across shares. Its cover bitmap is loaded once in prepareShare
     * and recycled in onDestroy.
     */
    private ShareContent shareData = null;
    /**
     * File of the last generated share image. onShare reuses it for as long as the file exists.
     */
    private String shareImagePath = null;
    /**
     * Bitmap decoded from shareImagePath for Weibo and WeChat image shares. It is recycled before
     * the next decode and after a share finishes, fails or is cancelled.
     */
    private Bitmap shareBitmap = null;
    /**
     * Channel picked in the share dialog, stored so that onImageReady can finish an image share
     * once the image has been generated.
     */
    private ShareDialog.ShareChannel shareType;
    // 默认显示评论数
    private final int initialCommentCount = 2;
    // 当前显示评论数，增量
    private int shownCommentCount = 2;
    // 是否展开评论
    private boolean expanded = false;
    /**
     * One view type code per adapter position, in display order. NewsAdapter reads its count and
     * its types from this list, so every change to it must be followed by an adapter notification.
     */
    private ArrayList<Integer> itemTypes = new ArrayList<>();

    /**
     * Delivered through EventBus between the register call in onCreate and the unregister call in
     * onDestroy. A TimedFlags event with wifi off pauses the playing video.
     */
    @Subscribe
    public void onMessageEvent(TimedFlags event) {
        if (!event.wifi) {
            VideoPlayerManager.getInstance().pauseCurrent();
        }
    }

    /**
     * Holds no data of its own besides the shared itemTypes list, and binds each row straight from
     * newsDetail.
     */
    private class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return itemTypes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        /**
         * Dispatches on the holder class rather than on the view type, and each branch reads only
         * the part of newsDetail that its row shows.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NewsVideoViewHolder) {
                NewsVideoViewHolder videoViewHolder = (NewsVideoViewHolder) holder;
                videoViewHolder.bindVideo(newsDetail.media);
            } else if (holder instanceof NewsImagesViewHolder) {
                NewsImagesViewHolder imagesViewHolder = (NewsImagesViewHolder) holder;
                imagesViewHolder.setImages(newsDetail.media);
                imagesViewHolder.setAuthorId(newsDetail.getUserId());
            } else if (holder instanceof UserInfoViewHolder) {
                UserInfoViewHolder userInfoViewHolder = (UserInfoViewHolder) holder;
                userInfoViewHolder.bind(newsDetail.getUserId(), newsDetail.getSiteInfo());
            } else if (holder instanceof TextContentViewHolder) {
                TextContentViewHolder textViewHolder = (TextContentViewHolder) holder;
                textViewHolder.setContent(newsDetail.getContent());
                textViewHolder.updateIndicator(newsDetail.getGood());
            } else if (holder instanceof LikeAvatarsViewHolder) {
                LikeAvatarsViewHolder likeAvatarsViewHolder = (LikeAvatarsViewHolder) holder;
                likeAvatarsViewHolder.bind(
                        newsDetail.getLikeUsers(),
                        newsDetail.getLikeCount(),
                        newsDetail.getCreatedAt());
            } else if (holder instanceof TopCommentViewHolder) {
                TopCommentViewHolder topCommentViewHolder = (TopCommentViewHolder) holder;
                topCommentViewHolder.bind(newsDetail.getComments().getTotalCount());
            } else if (holder instanceof CommentViewHolder) {
                CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
                commentViewHolder.setAuthorId(newsDetail.getUserId());
                // Comment rows follow the header rows, so position minus headerCount gives the
                // comment index. For example, with headerCount 5, position 6 shows comment 1.
                commentViewHolder.bind(newsDetail.getComments().getItems()
                        .get(position - headerCount));
            } else if (holder instanceof TailLogoViewHolder) {
                // Uses the same height math as adjustVideoLayout but without the cap. A
                // 1080px-wide screen with aspect ratio 0.5625 gives a 1920px video, and if that
                // exceeds the screen height minus 48dp the tail logo gets an extra bottom margin.
                if (newsDetail.getMediaType() == MediaType.kVideo && null != newsDetail.media
                        && !newsDetail.media.isEmpty()) {
                    VideoMedia media = (VideoMedia) newsDetail.media.get(0);
                    int screenHeight = ScreenUtils.getScreenHeight();
                    float width = ScreenUtils.getScreenWidth();
                    float videoHeight = 1.0f * width / media.getVideoAspectRatio();
                    if (videoHeight > screenHeight - ScreenUtils.dpToPx(48f)) {
                        TailLogoViewHolder tailViewHolder = (TailLogoViewHolder) holder;
                        tailViewHolder.applyBottomMargin();
                    }
                }
            } else if (holder instanceof ShowMoreCommentViewHolder) {
                ShowMoreCommentViewHolder viewHolder = (ShowMoreCommentViewHolder) holder;
                viewHolder.setCommentCount(newsDetail.getComments().getTotalCount());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Codes 26 to 34 match the ones refreshItems writes. An unknown code leaves the holder
            // null.
            switch (viewType) {
                case 26: { // video header
                    NewsVideoViewHolder videoHolder = NewsVideoViewHolder.create(parent, layoutInflater);
                    videoHolder.setListener(ActivityNews.this);
                    viewHolder = videoHolder;
                    break;
                }
                case 27: { // images header
                    NewsImagesViewHolder imagesHolder = NewsImagesViewHolder.create(parent, layoutInflater);
                    imagesHolder.setListener(ActivityNews.this);
                    imagesHolder.setActionListener(ActivityNews.this);
                    viewHolder = imagesHolder;
                    break;
                }
                case 28: // user info
                    viewHolder = UserInfoViewHolder.create(parent, layoutInflater);
                    break;
                case 29: // text content
                    viewHolder = TextContentViewHolder.create(parent, layoutInflater);
                    break;
                case 30: // like avatars
                    viewHolder = LikeAvatarsViewHolder.create(parent, layoutInflater);
                    break;
                case 31: { // comment header
                    TopCommentViewHolder commentViewHolder = TopCommentViewHolder.create(parent, layoutInflater);
                    commentViewHolder.setListener(ActivityNews.this);
                    viewHolder = commentViewHolder;
                    break;
                }
                case 32: { // comment item
                    CommentViewHolder commentViewHolder = CommentViewHolder.create(parent, layoutInflater);
                    commentViewHolder.setListener(ActivityNews.this);
                    // Each comment holder is given the note's comment list as its loader.
                    commentViewHolder.setCommentLoader(newsDetail.getComments());
                    viewHolder = commentViewHolder;
                    break;
                }
                case 33: // tail logo
                    viewHolder = TailLogoViewHolder.create(parent, layoutInflater);
                    break;
                case 34: { // show more comments
                    ShowMoreCommentViewHolder moreCommentViewHolder = ShowMoreCommentViewHolder.create(parent, layoutInflater);
                    moreCommentViewHolder.setListener(ActivityNews.this);
                    viewHolder = moreCommentViewHolder;
                    break;
                }
            }
            return viewHolder;
        }
    }

    /**
     * Updates rows for comment list changes. Inserts and removes inside the shown range adjust
     * shownCommentCount and itemTypes. Every handler except onChanged and onRangeChanged then
     * rebuilds through refreshItems and refreshes the comment header row (type 31), which shows
     * the total count.
     */
    private class CommentListListener implements Observable.ObservableListener {
        /**
         * Whole-list changes cause no row update here.
         */
        @Override
        public void onChanged(Observable observable) {

        }

        @Override
        public void onInserted(Observable observable, int position) {
            // Only an insert inside the shown comment range adds a row with an insert
            // notification. An insert further down only updates the header count.
            if (position < shownCommentCount) {
                shownCommentCount += 1;
                itemTypes.add(headerCount + position, 32);
                refreshItems();
                adapter.notifyItemInserted(headerCount + position);
            }
            // refreshItems rebuilds itemTypes from the current comment list and calls
            // notifyDataSetChanged, so the rows match the list whichever branch ran.
            refreshItems();
            // indexOf(31) finds the comment header row, whose total count changes with each
            // insert.
            adapter.notifyItemChanged(itemTypes.indexOf(31));
        }

        @Override
        public void onRangeChanged(Observable observable, int position, int count) {

        }

        @Override
        public void onItemChanged(Observable observable, int position) {
            // A change inside the shown range also refreshes that single row, at headerCount +
            // position.
            if (position < shownCommentCount) {
                refreshItems();
                adapter.notifyItemChanged(headerCount + position);
            }
            refreshItems();
            adapter.notifyItemChanged(itemTypes.indexOf(31));
        }

        @Override
        public void onRemoved(Observable observable, int position) {
            // A removal inside the shown range shrinks the shown count and drops that comment row
            // before the rebuild.
            if (position < shownCommentCount) {
                shownCommentCount -= 1;
                itemTypes.remove(headerCount + position);
                // The index is the same headerCount + position that was used for the removal, and
                // it is reused for the removal notification.
                final int idx = headerCount + position;
                refreshItems();
                adapter.notifyItemRemoved(idx);
            }
            refreshItems();
            adapter.notifyItemChanged(itemTypes.indexOf(31));
        }

        @Override
        public void onMoved(Observable observable, int position) {
            // A move adds a row at the top of the comments only while fewer than
            // initialCommentCount are shown. For example, with one shown and an initial count of
            // 2, the count becomes 2 and a row is inserted at headerCount.
            if (shownCommentCount < initialCommentCount) {
                shownCommentCount += 1;
                itemTypes.add(headerCount, 32);
                refreshItems();
                adapter.notifyItemInserted(headerCount);
            }
            refreshItems();
            adapter.notifyItemChanged(itemTypes.indexOf(31));

        }
    }

    /**
     * Fades the video "more detail" text from alpha 1 to 0 over 300 ms, and sets it to GONE only
     * when the animation ends.
     */
    private void hideMoreText() {
        if (moreDetailText.getVisibility() == View.VISIBLE && !moreTextHidden) {
            moreTextHidden = true;
            ObjectAnimator alpha =
                    ObjectAnimator.ofFloat(moreDetailText, "alpha", 1f, 0f);
            alpha.setDuration(300L);
            alpha.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    moreDetailText.setVisibility(View.GONE);
                }
            });
            alpha.start();
        }
    }

    /**
     * Receives the result of newsDetail.load. It hides the loading view, then builds the rows on
     * success, or shows the server message and closes the activity on failure.
     */
    private class NewsDetailCallback implements ApiCallbacks.ResponseCallback {
        @Override
        public void onResponse(Response response) {
            hideLoading();
            if (response.isSuccess()) {
                // Errors while building rows are printed and swallowed, so the activity stays
                // open.
                try {
                    refreshItems();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                showToast(response.getMessage());
                finish();
            }
        }
    }

    /**
     * Rebuilds itemTypes in display order: media header, user info, optional text, like avatars,
     * comment header, comment rows, optional show-more row and tail logo. It then updates the
     * title, like bar, image tips and video layout. For example, an image note with text and 5
     * comments, not expanded, gives 27, 28, 29, 30, 31 (headerCount 5), then three 32 rows, 34 and
     * 33.
     */
    private void refreshItems() {
        itemTypes.clear();
        if (newsDetail.getMediaType() == MediaType.kImage) {
            itemTypes.add(0, 27); // images header
        } else if (newsDetail.getMediaType() == MediaType.kVideo) {
            itemTypes.add(0, 26); // video header
        }
        itemTypes.add(1, 28); // user info
        int pos = 2;
        // The text row appears when there is content or when getGood() is 1, because the text
        // holder also shows an indicator from getGood().
        if (!TextUtils.isEmpty(newsDetail.getContent()) || newsDetail.getGood() == 1) {
            itemTypes.add(pos++, 29); // text content
        }
        itemTypes.add(pos++, 30); // like avatars
        itemTypes.add(pos++, 31); // comment header
        // Taken right after the comment header, so it is the index of the first comment row.
        headerCount = pos;
        final int cmtCount = newsDetail.getComments().getItems().size();
        for (int i = 0; i < cmtCount; i++) {
            itemTypes.add(pos++, 32);
            // The row is added before this check, so a collapsed list stops after index
            // initialCommentCount. With initialCommentCount 2 that gives three rows, for indexes
            // 0, 1 and 2.
            if (!expanded && i >= initialCommentCount) {
                // 未展开时，只显示前三条评论
                break;
            }
        }
        // The show-more row appears only when the list is collapsed and more than three comments
        // exist, which is exactly when some comments are hidden.
        if (!expanded && cmtCount > 3) {
            if (cmtCount > 3) {
                itemTypes.add(pos++, 34); // show more comments
            }
        }
        itemTypes.add(pos++, 33); // tail logo
        adapter.notifyDataSetChanged();

        // The title is the author's user name from UserCache.
        User user = UserCache.getInstance().getUser(newsDetail.getUserId());
        setTitle(user.userName);
        commentLikeBar.updateLike(newsDetail.getLikeCount(), newsDetail.isLiked());
        if (newsDetail.getMediaType() == MediaType.kImage) {
            Preferences preferences = AppContext.getDefaultPreference();
            // The image tips overlay is shown while the preference activity_news_image_tips is 1,
            // which is also its default. This method only ever makes the overlay visible.
            if (preferences.getInt("activity_news_image_tips", 1) == 1) {
                imageBrowseParent.setVisibility(View.VISIBLE);
            }
        }
        adjustVideoLayout();
    }

    /**
     * When the video leaves too little room below it, shrink the list to the video
     * height and pin the bottom bar right under the video.
     */
    private void adjustVideoLayout() {
        // Only the first media item is used, and it is cast to VideoMedia.
        if (newsDetail.getMediaType() == MediaType.kVideo && null != newsDetail.media
                && !newsDetail.media.isEmpty()) {
            VideoMedia media = (VideoMedia) newsDetail.media.get(0);
            int screenHeight = ScreenUtils.getScreenHeight();
            float width = ScreenUtils.getScreenWidth();
            // Height comes from the screen width divided by the aspect ratio, capped at the screen
            // height. A 1080px-wide screen gives 607px at ratio 1.7778 and 1920px at ratio 0.5625.
            int videoHeight = (int) (1.0f * width / media.getVideoAspectRatio());
            if (videoHeight > screenHeight) {
                videoHeight = screenHeight;
            }
            int bottomVideo = screenHeight - videoHeight;
            int bottomTipsHeight = ScreenUtils.dpToPx(48f);
            // The layout changes only when less than 48dp is left below the video. With a 1920px
            // screen and a 1920px video, the space left is 0.
            if (bottomVideo < bottomTipsHeight) {
                Preferences preferences = AppContext.getDefaultPreference();
                // The first time (status 0), the tip is marked as shown and the slide-up hint
                // bounces. On later visits the "more detail" text is shown instead.
                int tipsStatus = preferences.getInt("video_detail_slide_up_tips_status", 0);
                if (tipsStatus == 0) {
                    preferences.putInt("video_detail_slide_up_tips_status", 1);
                    slideUpView.startBounce();
                } else {
                    moreDetailText.setVisibility(View.VISIBLE);
                }
                // video layout's height is not enough
                FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
                // The list is cut to the video height, and the 48dp bottom bar is moved to start
                // at the video's bottom edge. onScrolled then moves the bar up as the list
                // scrolls.
                contentList.setLayoutParams(contentParam);

                FrameLayout.LayoutParams bottomParam = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, bottomTipsHeight);

                bottomContainer.setLayoutParams(bottomParam);
                bottomContainer.setTranslationY(videoHeight);
            }
        }
    }

    /**
     * Share success callback. It dismisses the share dialog, frees the decoded image and calls
     * ShareImageManager.saveToGallery with the note's targetId.
     */
    @Override
    public void onComplete() {
        shareDialog.dismiss();
        showToastRes(R.string.toast_share_success);
        if (null != shareBitmap) {
            shareBitmap.recycle();
        }
        if (null != newsDetail) {
            ShareImageManager.saveToGallery(newsDetail.targetId);
        }
    }

    /**
     * Failure callback from the share helpers and from prepareShare's cover load. An empty message
     * shows no toast, and the share dialog stays open.
     */
    @Override
    public void onError(String message) {
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
        if (null != shareBitmap) {
            shareBitmap.recycle();
        }
    }

    /**
     * Reporting the note needs a logged-in user and a confirming dialog, and either button closes
     * the dialog.
     */
    @Override
    public void onInform() {
        if (isLoggedInOrPrompt()) {
            createDialogBuilder(this)
                    .title(getString(R.string.sure_to_report))
                    .positiveText(R.string.confirm)
                    .negativeText(R.string.cancel)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            if (DialogAction.POSITIVE == action) {
                                reportNews();
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Deleting only asks for confirmation. No login check is made here.
     */
    @Override
    public void onDelete() {
        createDialogBuilder(this)
                .title(getString(R.string.sure_to_delete))
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        if (DialogAction.POSITIVE == action) {
                            deleteNews();
                        }
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * From API 21, the content is laid out under a transparent status bar. Older versions only
     * hide the status bar.
     */
    @Override
    protected void onInitViews() {
        View decorView = getWindow().getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            option = View.SYSTEM_UI_FLAG_FULLSCREEN; //这里可以去任意组合,实现不同的效果
            decorView.setSystemUiVisibility(option);
        }
    }

    /**
     * Generates the share image with the flag set to true. The result returns through
     * onImageReady.
     */
    @Override
    public void onShareImage() {
        ShareImageManager.getInstance().prepareShareImage(this, newsDetail, true, this);
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    /**
     * The share dialog is created once, on first use, and then reused.
     */
    @Override
    public void onMoreClick() {
        if (null == shareDialog) {
            shareDialog = new ShareDialog(this, newsDetail);
            shareDialog.setActionListener(this);
        }
        shareDialog.show();

    }

    @Override
    public void onShareClick() {
        onMoreClick();
    }

    /**
     * A double tap only likes and never unlikes. It also plays the like bar animation.
     */
    @Override
    public void onDoubleTapLike() {
        if (!newsDetail.isLiked()) {
            onLikeClick();
            if (null != commentLikeBar) {
                commentLikeBar.playLikeAnimation();
            }
        }
    }

    /**
     * Passes a top offset to the image tips overlay.
     */
    public void setImageBrowserHeight(int height) {
        imageBrowseParent.setTopOffset(height);
    }

    @Override
    public void onShowMore() {
        onViewAllClick();
    }

    /**
     * Opens the note's full comment list, passing 0L as the last argument.
     */
    @Override
    public void onViewAllClick() {
        Navigator.openCommentList(this,
                newsDetail.type,
                newsDetail.targetId,
                0L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.news_detail_menu, menu);
        return true;
    }

    /**
     * Every menu item opens the share dialog.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        onMoreClick();
        return true;
    }

    /**
     * Reports the note itself. The slot that onCommentLongClick fills with comment.commentId gets
     * 0L here.
     */
    private void reportNews() {
        ReportSender.report(newsDetail.type, newsDetail.targetId, 0L,
                newsDetail.getUserId(), new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        if (response.isSuccess()) {
                            showToastRes(R.string.toast_report_illegal_success);
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }

    /**
     * Does the same as onShareImage but with the flag set to false. The result also arrives in
     * onImageReady.
     */
    private void prepareShareImage() {
        ShareImageManager.getInstance().prepareShareImage(this, newsDetail, false, this);
    }

    /**
     * On success, posts a NotifyEvent on EventBus, shows a toast and closes the activity. On
     * failure, shows the server message.
     */
    private void deleteNews() {
        CommentApi.getInstance().deleteItem(newsDetail.type, newsDetail.targetId, new ApiCallbacks.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    EventBus.getDefault().post(new NotifyEvent());
                    showToastRes(R.string.toast_destroy_success);
                    finish();
                } else {
                    showToast(response.getMessage());
                }
            }
        });
    }

    @Override
    protected boolean isContentOverlapToolbar() {
        return true;
    }

    @Override
    protected void onNavigationBack() {
        onBackPressed();
    }

    @Override
    protected boolean shouldShowToolbar() {
        return true;
    }

    /**
     * The note id is resolved and checked before newsDetail and the views are set up. The comment
     * observer is attached before any load can change the comments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_news);
        getToolbar().setAlpha(0);
        Intent data = getIntent();
        if (null == data) {
            finish();
            return;
        }

        // The id comes from the "id" extra, and a URI with an "id" query parameter overrides it. A
        // non-numeric value becomes 0, and any id of 0 or less closes the activity.
        long newsId = data.getLongExtra("id", 0L);

        Uri uri = data.getData();
        if (null != uri && null != uri.getQueryParameter("id")) {
            // 外部调用
            try {
                newsId = Long.parseLong(uri.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                newsId = 0L;
            }
        }
        if (newsId <= 0) {
            finish();
            return;
        }

        newsDetail = new NoteDetail(newsId);
        // Registers this activity as newsDetail's cancelable, whose cancel() rebinds the like
        // rows.
        newsDetail.setCancelable(this);
        newsDetail.getComments().addObserver(commentListListener);

        layoutInflater = getLayoutInflater();
        bottomContainer = (FrameLayout) findViewById(R.id.fl_bottom);
        slideUpView = (TipVideoMoreDetailView) findViewById(R.id.iv_slide_up);
        slideUpView.setOnClickListener(this);
        moreDetailText = (TextView) findViewById(R.id.tv_video_detail_more);
        moreDetailText.setOnClickListener(this);
        contentList = (RecyclerView) findViewById(R.id.list_content);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        contentList.setLayoutManager(layoutManager);
        adapter = new NewsAdapter();
        contentList.setAdapter(adapter);
        commentLikeBar = (VgCommentLikeBar) findViewById(R.id.bar_comment);
        commentLikeBar.setListener(this);
        // For example, a 1080px-wide screen gives a threshold of 540px.
        scrollThreshold = ScreenUtils.getScreenWidth() / 2;
        imageBrowseParent = (TipsImageBrowseParent) findViewById(R.id.tipsImageBrowseParent);
        // When needsLoad() holds, the detail is fetched and rows are built in
        // NewsDetailCallback. Otherwise rows are built at once from what NoteDetail already holds.
        // The returned callback is kept so onDestroy can complete it.
        if (newsDetail.needsLoad()) {
            // Cancelling the loading view closes the activity.
            showCancelableLoading(new Callback() {
                @Override
                public void onDone() {
                    finish();
                }
            });
            pendingCallback = newsDetail.load(new NewsDetailCallback());
        } else {
            refreshItems();
        }

        contentList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy is summed, so scrollOffset follows the total scroll. With a threshold of 540,
                // an offset of 270 gives alpha 0.5, and anything past 540 stays at 1.
                scrollOffset += dy;
                float alpha;
                LikeAnimatorContainer.offsetY = scrollOffset;
                alpha = scrollOffset * 1.0f / scrollThreshold;
                if (alpha > 1f) {
                    alpha = 1f;
                }
                if (headerAlpha != alpha) {
                    headerAlpha = alpha;
                    getToolbar().setAlpha(headerAlpha);
                }

                // Past 10px of scroll, the slide-up hint and the "more detail" text are dismissed.
                if (scrollOffset > 10) {
                    slideUpView.reset();
                    slideUpView.setVisibility(View.GONE);
                    hideMoreText();
                }
                int bottomTipsHeight = ScreenUtils.dpToPx(48f);
                if (null != newsDetail && newsDetail.getMediaType() == MediaType.kVideo
                        && null != newsDetail.media && !newsDetail.media.isEmpty()) {
                    VideoMedia media = (VideoMedia) newsDetail.media.get(0);
                    int screenHeight = ScreenUtils.getScreenHeight();
                    float width = ScreenUtils.getScreenWidth();
                    int videoHeight = (int) (1.0f * width / media.getVideoAspectRatio());
                    if (videoHeight > screenHeight) {
                        videoHeight = screenHeight;
                    }
                    int bottomVideo = screenHeight - videoHeight;
                    // For a video pinned by adjustVideoLayout, the bar follows the video's bottom
                    // edge up until it reaches the screen bottom. With a 1920px screen, a 1920px
                    // video and a 144px bar, the translation is 1820 at offset 100 and stays at
                    // 1776 from offset 144 on.
                    if (bottomVideo < bottomTipsHeight) {
                        if (scrollOffset <= bottomTipsHeight - bottomVideo) {
                            bottomContainer.setTranslationY(videoHeight - scrollOffset);
                        } else {
                            bottomContainer.setTranslationY(screenHeight - bottomTipsHeight);
                        }
                    }
                }
            }
        });

        // Registers for the TimedFlags events handled by onMessageEvent.
        EventBus.getDefault().register(this);
        ShareImageManager.clearExpiredShare();
    }

    /**
     * Results go to OpenManager first, and go no further if it consumes them. Otherwise
     * ShareImageManager gets them. Request code 0 is the comment composer from onReplyClick, and
     * its "content" extra becomes the saved draft.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (OpenManager.getInstance().dispatchActivityResult(requestCode,
                resultCode, data)) {
            return;
        }
        ShareImageManager.getInstance().onActivityResult(requestCode, resultCode, data);

        if (0 == requestCode) {
            if (null != data && null != data.getExtras()) {
                commentDraft = data.getExtras().getString("content", "");
            }
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The video player gets the back press first, and the activity goes back only if the
        // player does not handle it.
        if (VideoPlayerManager.getInstance().handleBackPress()) {
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebinds the like avatars row (type 30) and the like bar from newsDetail's current like count
     * and liked state.
     */
    @Override
    public void cancel() {
        adapter.notifyItemChanged(itemTypes.indexOf(30));
        commentLikeBar.updateLike(newsDetail.getLikeCount(), newsDetail.isLiked());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is removed before newsDetail is dropped, so the comment list stops calling
        // into this activity.
        if (null != newsDetail) {
            newsDetail.getComments().removeObserver(commentListListener);
            newsDetail = null;
        }
        if (null != shareData && null != shareData.image) {
            shareData.image.recycle();
        }
        // A load that is still pending has its callback completed and cleared.
        if (null != pendingCallback) {
            pendingCallback.onDone();
            pendingCallback = null;
        }

        VideoPlayerManager.getInstance().destroy();
        ShareImageManager.getInstance().onEvent();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WeiboManager.getInstance().handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }

    /**
     * The receiver is registered for connectivity changes on every resume, matching the unregister
     * in onPause. expanded is reset so that rebuilt rows are collapsed, and the current video
     * resumes.
     */
    @Override
    protected void onResume() {
        if (null == networkReceiver) {
            networkReceiver = NetStatusReceiver.getInstance();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
        NetStatusReceiver.getInstance();
        super.onResume();
        expanded = false;
        VideoPlayerManager.getInstance().resumeCurrent();
    }

    /**
     * The video pauses before the activity stops.
     */
    @Override
    protected void onStop() {
        VideoPlayerManager.getInstance().pauseCurrent();
        super.onStop();
    }

    /**
     * Both the "more detail" text and the slide-up hint scroll the list down by one screen height
     * minus the nav bar height.
     */
    @Override
    public void onClick(View v) {
        int navHeight = getResources().getDimensionPixelOffset(R.dimen.nav_height);
        if (v.getId() == R.id.tv_video_detail_more) {
            moreDetailText.setVisibility(View.GONE);
            contentList.scrollBy(0, ScreenUtils.getScreenHeight() - navHeight);
        } else if (v.getId() == R.id.iv_slide_up) {
            slideUpView.reset();
            slideUpView.setVisibility(View.GONE);
            contentList.scrollBy(0, ScreenUtils.getScreenHeight() - navHeight);
        }
    }

    /**
     * Opens the replies of a comment, passing its id for both comment arguments.
     */
    @Override
    public void onShowAllReplies(long commentId) {
        Navigator.openCommentReply(this,
                newsDetail.type,
                newsDetail.targetId,
                commentId,
                commentId);
    }

    /**
     * Only comments by other users get the report menu. Picking any item reports that comment by
     * its id, and the chosen item itself is not sent.
     */
    @Override
    public void onCommentLongClick(final Comment comment) {
        if (comment.userId != AppContext.getUserId()) {
            createDialogBuilder(this)
                    .title(UserCache.getInstance().getUser(comment.userId).userName + "\u7684\u8bc4\u8bba")
                    .items(R.array.choice_illegal_report)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position,
                                                CharSequence text) {
                            ReportSender.report(newsDetail.type, newsDetail.targetId, comment.commentId,
                                    comment.userId, new ApiCallbacks.ResponseCallback() {
                                        @Override
                                        public void onResponse(Response response) {
                                            if (response.isSuccess()) {
                                                showToastRes(R.string.toast_report_illegal_success);
                                            } else {
                                                showToast(response.getMessage());
                                            }
                                        }
                                    });
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onCommentToClick() {
        onCommentClick();
    }

    @Override
    public void onCommentClick() {
        onReplyClick(null, null);
    }

    /**
     * When both arguments are null, a new top-level comment is opened for a result with request
     * code 0 and the saved draft. Otherwise host takes priority when set. If the target comment is
     * the user's own, the copy/delete menu opens instead. If it belongs to someone else, the
     * composer opens without a result.
     */
    @Override
    public void onReplyClick(Comment comment, Comment host) {
        if (!isLoggedInOrPrompt()) {
            return;
        }
        final ReplyDraft draft = new ReplyDraft(newsDetail.getComments());
        if (null == comment && null == host) {
            ActivityDoComment.startForResult(this, 0,
                    commentDraft, draft);
        } else {
            if (null != comment && null == host) {
                if (comment.userId == AppContext.getUserId()) {
                    showCommentMenu(comment);
                    return;
                } else {
                    draft.setReply(comment);
                }
            } else if (null != host) {
                if (host.userId == AppContext.getUserId()) {
                    showCommentMenu(host);
                    return;
                } else {
                    draft.setReply(host);
                }

            }
            ActivityDoComment.start(this, draft);
        }
    }

    /**
     * Item id 103 copies the comment text. The delete item removes the comment through the note's
     * comment list and shows the server result as a toast.
     */
    private void showCommentMenu(final Comment comment) {
        ArrayList<MultiSelectDialog.Item> items = new ArrayList<>();
        items.add(MultiSelectDialog.createEditItem(
                getString(R.string.activity_news_copy_comment)));
        items.add(MultiSelectDialog.createDeleteItem(
                getString(R.string.activity_news_delete_comment)));
        MultiSelectDialog dialog = new MultiSelectDialog(this, items);
        dialog.setOnItemSelectedListener(new MultiSelectDialog.OnItemSelectedListener() {

            @Override
            public void onItemSelected(MultiSelectDialog.Item item) {
                switch (item.id) {
                    case 103: // copy
                        copyToClipboard(comment.content);
                        break;
                    case MultiSelectDialog.ID_DELETE:
                        newsDetail.getComments().deleteComment(comment,
                                new ApiCallbacks.ResponseCallback() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.isSuccess()) {
                                            showToastRes(R.string.toast_destroy_success);
                                        } else {
                                            showToast(response.getMessage());
                                        }
                                    }
                                });
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Toggles the like by submitting the opposite of the current state. Only failures are shown.
     */
    @Override
    public void onLikeClick() {
        if (!isLoggedInOrPrompt()) {
            return;
        }
        newsDetail.submit(!newsDetail.isLiked(), new ApiCallbacks.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (!response.isSuccess()) {
                    showToast(response.getMessage());
                }
            }
        });
    }

    /**
     * QQ gets the image file path. The other channels first free the previous bitmap and decode
     * shareImagePath passing 400. Weibo then gets the bitmap alone, while WeChat gets both path
     * and bitmap, with false for a chat and true for the timeline.
     */
    private void shareVia(ShareDialog.ShareChannel channel) {
        if (channel == ShareDialog.ShareChannel.kShareQQ) {
            QqShareHelper.shareImageToQQ(this, shareImagePath, this);
        } else {
            if (null != shareBitmap) {
                shareBitmap.recycle();
            }
            shareBitmap = BitmapUtils.loadBitmap(shareImagePath, 400);
            switch (channel) {
                case kShareSina:
                    WeiboShareHelper.share(this,
                            null,
                            null,
                            new BitmapRef(shareBitmap),
                            this);
                    break;
                case kShareToWeChat:
                    WeChatManager.getInstance().shareImage(shareImagePath, new BitmapRef
                            (shareBitmap), null, null, false, this);
                    break;
                case kShareToTimeLine:
                    WeChatManager.getInstance().shareImage(shareImagePath, new BitmapRef
                            (shareBitmap), null, null, true, this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An empty path is ignored. When longImageName is set, the image opens in the long image
     * preview; otherwise it is shared over the channel stored by onShare.
     */
    @Override
    public void onImageReady(String path, boolean longImageName) {
        if (!TextUtils.isEmpty(path)) {
            shareImagePath = path;
            if (longImageName) {
                ActivityLongImagePreview.start(this, shareImagePath);
            } else {
                shareVia(shareType);
            }
        }
    }

    /**
     * The channel is stored first for onImageReady. Image shares reuse shareImagePath while the
     * file exists and regenerate it otherwise. Link shares load the cover first unless shareData
     * already holds an image.
     */
    @Override
    public void onShare(ShareDialog.ShareChannel shareType, boolean isImage) {
        this.shareType = shareType;
        if (isImage) {
            if (TextUtils.isEmpty(shareImagePath)) {
                prepareShareImage();
                return;
            }
            File file = new File(shareImagePath);
            if (file.exists()) {
                shareVia(shareType);
            } else {
                prepareShareImage();
            }
        } else {
            if (null == shareData || null == shareData.image) {
                prepareShare(shareType);
            } else {
                shareNow(shareType);
            }
        }
    }

    /**
     * Dismisses the dialog and frees the decoded share bitmap.
     */
    @Override
    public void onCancel() {
        shareDialog.dismiss();
        if (null != shareBitmap) {
            shareBitmap.recycle();
        }
    }

    @Override
    public void onCopyLink() {
        AppUtils.copyToClipboard(this, newsDetail.getShareUrl());
        showToast(getResources().getString(R.string.copy_success));
    }

    /**
     * Fills shareData with the share URL, a title built from the author's name and the media type,
     * and the content as summary when it is not empty. It then loads the cover and shares from the
     * load callback.
     */
    private void prepareShare(final ShareDialog.ShareChannel channel) {
        if (null == shareData) {
            shareData = new ShareContent();
        }
        shareData.targetUrl = newsDetail.getShareUrl();

        User user = UserCache.getInstance().getUser(newsDetail.getUserId());
        if (newsDetail.getMediaType() == MediaType.kImage) {
            shareData.title = getString(R.string.share_image_to_wechat_title, user.userName);
        } else {
            shareData.title = getString(R.string.share_video_to_wechat_title, user.userName);
        }
        if (!TextUtils.isEmpty(newsDetail.getContent())) {
            shareData.summary = newsDetail.getContent();
        }
        // Without media, the note id is logged and nothing is shared.
        if (null == newsDetail.media) {
            DebugLog.error("ActivityNews error :", "null == newsDetail.medias id : " + newsDetail.targetId);
        } else {
            // The first media item's title string is used as the cover image URL. If the cover
            // load fails, onError reports the cause and nothing is sent.
            shareData.imageUrl = newsDetail.media.peekFirst().getTitle();
            // The share goes out from the load callback. If loading fails, the error is reported
            // and nothing is sent.
            FrescoImageLoader.loadBitmap(newsDetail.media.peekFirst().getTitle(), 200, 200, new FrescoImageLoader.ImageLoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    shareData.image = new BitmapRef(bitmap);
                    shareNow(channel);
                }

                @Override
                public void onLoadFailed(DataSource dataSource) {
                    Throwable cause = null == dataSource ? null : dataSource.getFailureCause();
                    onError(null == cause ? null : cause.getMessage());
                }
            });
        }
    }

    /**
     * Retains the shared image before handing shareData to the channel helper. Weibo gets the
     * title as its text, plus the title and URL joined with no separator.
     */
    private void shareNow(final ShareDialog.ShareChannel channel) {
        shareData.image.retain();
        switch (channel) {
            case kShareQQ:
                QqShareHelper.shareToQQ(this, shareData, this);
                break;
            case kShareQZone:
                QqShareHelper.shareToQzone(this, shareData, this);
                break;
            case kShareSina:
                WeiboShareHelper.share(this,
                        shareData.title,
                        shareData.title + shareData.targetUrl,
                        shareData.image,
                        this);
                break;
            case kShareToWeChat:
                WeChatManager.getInstance().shareWebpage(shareData, false, this);
                break;
            case kShareToTimeLine:
                WeChatManager.getInstance().shareWebpage(shareData, true, this);
                break;
            default:
                break;
        }
    }

}
