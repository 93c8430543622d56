/*
 * Renders one note summary as a Tangram cell on the home page. It shows a cover sized from the
 * screen width, the author's avatar and name, abstract text, a like icon with its count, and image
 * or video badges. postBindView builds a NoteSummary from the cell's extras only when none is
 * held, and postUnBindView clears it. Taps open the news page or the author's personal center, or
 * toggle the like. A like is shown at once and then sent through CommentApi, and a failed response
 * rolls the local state back and toasts the server message.
 */
package club.cynotor.app.ui.main.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.comment.CommentApi;
import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.RoundConnerFrameLayout;
import club.cynotor.app.travel.foot.NoteSummary;
import club.cynotor.app.ui.content_show.ActivityNews;
import club.cynotor.base.AppContext;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ScreenUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

/**
 * 首页展示Item
 */
public class HomeItemView extends LinearLayout implements View.OnClickListener, ITangramViewLifeCycle {
    public static final int sItemType = 100001;
    private SimpleDraweeView mSimpleDraweeViewImg;
    private SimpleDraweeView mSimpleDraweeViewAuthorHeader;
    private SimpleDraweeView mImgMultiFlag;
    private TextView mTVAuthorName;
    private TextView mTVThumbUpCount;
    private TextView mTVAbstractInfo;
    private ImageView mImgThumbUp;
    private RoundConnerFrameLayout mFFImgContainer;
    private ImageView mGoodTint;
    /**
     * Note currently bound, or null between postUnBindView and the next postBindView. Like toggles
     * change this object in place.
     */
    private NoteSummary mData = null;

    public HomeItemView(Context context) {
        this(context, null);
    }

    public HomeItemView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HomeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.home_view_item, this);

        mFFImgContainer = (RoundConnerFrameLayout) findViewById(R.id.ff_img);
        mImgMultiFlag = (SimpleDraweeView) findViewById(R.id.iv_multi_flag);
        mSimpleDraweeViewImg = (SimpleDraweeView) findViewById(R.id.fresco_img);
        mSimpleDraweeViewAuthorHeader = (SimpleDraweeView) findViewById(R.id.fresco_author_header);
        mTVAbstractInfo = (TextView) findViewById(R.id.tv_desc);
        mTVAuthorName = (TextView) findViewById(R.id.tv_author_name);
        mTVThumbUpCount = (TextView) findViewById(R.id.tv_thumb_up_count);
        mImgThumbUp = (ImageView) findViewById(R.id.iv_thumb_up);

        mSimpleDraweeViewImg.setOnClickListener(this);
        mSimpleDraweeViewAuthorHeader.setOnClickListener(this);
        mTVAuthorName.setOnClickListener(this);
        mTVAbstractInfo.setOnClickListener(this);
        findViewById(R.id.ll_thumb_up).setOnClickListener(this);
        mGoodTint = (ImageView) findViewById(R.id.good);
    }

    /**
     * Sends the like state that onClick has already applied locally. The note is captured in a
     * final local, so the callback rolls back the object it changed even if the view has since
     * been bound to another note.
     */
    private void processThumbUp(boolean isLike) {
        final NoteSummary note = mData;
        if (isLike) {
            CommentApi.getInstance().like(ContentType.kNews, note.noteId, null, new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (!response.isSuccess()) {
                        note.liked = false;
                        note.likeCount--;
                        // Redraws only when this view still holds the same note object, so a
                        // recycled view never shows another note's counts.
                        if (note == mData) {
                            processThumbUpShow();
                        }
                        // Nothing happens on success, because the UI already shows the new state.
                        // A failure shows the server message as a short toast.
                        ToolbarActivity.showToastShort(response.getMessage());
                    }
                }
            });
        } else {
            // Mirror of the like branch: a failed unlike sets liked back to true and adds one to
            // the count.
            CommentApi.getInstance().unlike(ContentType.kNews, note.noteId, null, new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (!response.isSuccess()) {
                        note.liked = true;
                        note.likeCount++;
                        if (note == mData) {
                            processThumbUpShow();
                        }
                        ToolbarActivity.showToastShort(response.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Redraws the icon and count from mData, so mData must be non-null.
     */
    private void processThumbUpShow() {
        setIsLike(mData.liked);
        mTVThumbUpCount.setText(String.valueOf(mData.likeCount));
    }

    @Override
    public void cellInited(BaseCell cell) {
        // The cell becomes the click listener of the root view. Child views that registered this
        // view in the constructor keep their own handling in onClick.
        setOnClickListener(cell);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        switch (viewId) {
            case R.id.fresco_img:
            case R.id.tv_desc:
                Log.d("view Click", "fresco_img");
                // The activity is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added. The note id is passed in the extra "id".
                AppContext.getContext().startActivity(new Intent(AppContext.getContext(), ActivityNews.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("id", mData.noteId));
                break;
            case R.id.fresco_author_header:
            case R.id.tv_author_name:
                Log.d("view Click", "fresco_author_header");
                // Opens the author's page from the current top activity, keyed by the author's
                // uid.
                Navigator.openPersonalCenter(ToolbarActivity.getTopActivity(), mData.authorInfo.uid);
                break;
            case R.id.ll_thumb_up:
                // The like is toggled only when isLoggedInOrPrompt returns true.
                if (ToolbarActivity.isLoggedInOrPrompt()) {
                    Log.d("view Click", "tv_thumb_up_count");
                    // The update is shown before the request is sent. For example, liked false
                    // with 12 likes becomes liked true with 13 and is redrawn, and then
                    // processThumbUp sends the new state. Its callbacks undo the change if the
                    // request fails.
                    mData.liked = !mData.liked;

                    if (mData.liked) {
                        mData.likeCount++;
                    } else {
                        mData.likeCount--;
                    }
                    processThumbUpShow();
                    processThumbUp(mData.liked);
                }
                break;
        }
    }


    @Override
    public void postBindView(BaseCell cell) {
        LinearLayout.LayoutParams lp;
        // Extras are parsed only when no note is held. Because postUnBindView resets mData, every
        // rebind after an unbind parses again.
        if (mData == null) {
            mData = new NoteSummary(cell.extras);
        }

        lp = (LinearLayout.LayoutParams) mFFImgContainer.getLayoutParams();
        // The cover is half of the screen width minus 45dp, and its height follows the cover
        // aspect ratio. Example: on a 1080px screen where 45dp is 135px, the width is (1080-135)/2
        // = 472. With coverAspectRatio 0.75 the height is 472/0.75 = 629.
        lp.width = (int) ((ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(45)) * 1.0f / 2);
        lp.height = (int) (lp.width * 1.0f / mData.coverAspectRatio);
        mFFImgContainer.setLayoutParams(lp);

        mSimpleDraweeViewAuthorHeader.setImageURI(mData.authorInfo.avatarSmall);

        // Empty or null content hides the abstract entirely, so it takes no space.
        if (TextUtils.isEmpty(mData.content)) {
            mTVAbstractInfo.setVisibility(GONE);
        } else {
            mTVAbstractInfo.setVisibility(VISIBLE);
            mTVAbstractInfo.setText(mData.content);
        }
        mTVAuthorName.setText(mData.authorInfo.userName);
        mTVThumbUpCount.setText(String.valueOf(mData.likeCount));
        setIsLike(mData.liked);

        // For images, the badge is shown only when photoCount is not 1; INVISIBLE keeps its space.
        // For videos the badge is always shown, and the cover is loaded through a controller with
        // autoplay so animated covers play.
        if (mData.mediaType == MediaType.kImage) {
            mImgMultiFlag.setImageURI("res:///2130903240");
            mImgMultiFlag.setVisibility(mData.photoCount == 1 ? INVISIBLE : VISIBLE);
            mSimpleDraweeViewImg.setImageURI(mData.coverUrl);
        } else if (mData.mediaType == MediaType.kVideo) {
            mImgMultiFlag.setImageURI("res:///2130903165");
            mImgMultiFlag.setVisibility(VISIBLE);
            mSimpleDraweeViewImg.setController(
                    Fresco.newDraweeControllerBuilder()
                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(mData.coverUrl)).build())
                            .setAutoPlayAnimations(true)
                            .build()
            );
        }

        // The cell is set again as the root click listener on every bind.
        setOnClickListener(cell);
        // The good tint is shown only when good equals 1.
        mGoodTint.setVisibility(mData.good == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void postUnBindView(BaseCell cell) {
        // Dropping the note makes the next postBindView read the new cell's extras.
        mData = null;
    }

    /**
     * Switches the thumb icon between the liked and not-liked home drawables.
     */
    protected void setIsLike(boolean isLike) {
        mImgThumbUp.setImageResource(isLike ? R.mipmap.icon_like_true_home : R.mipmap.icon_like_false_home);
    }
}
