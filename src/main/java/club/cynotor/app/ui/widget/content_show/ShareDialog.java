/*
 * A bottom-anchored share sheet for one note, built in onCreate from a single inflated layout.
 * bindViews wires every clickable child to onClick and then fills the link preview through
 * bindContent. setupLongImage fills and sizes a hidden poster view; after layout, and after the
 * cover loads if there is one, captureLongImage snapshots that view into the share-image
 * thumbnail. Taps are turned into ShareActionListener calls, and the link/image toggle state
 * decides the shareImage flag passed with each channel.
 */
package club.cynotor.app.ui.widget.content_show;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.app.core.ui.widget.imageview.RoundImageView;
import club.cynotor.app.travel.note.ImageMedia;
import club.cynotor.app.travel.note.NoteDetail;
import club.cynotor.app.travel.note.VideoMedia;
import club.cynotor.base.util.ScreenUtils;

import com.facebook.datasource.DataSource;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;

public class ShareDialog extends AlertDialog implements View.OnClickListener {

  /**
   * Share targets passed to ShareActionListener.onShare, one per channel button handled in
   * onClick.
   */
  public enum ShareChannel {
    kShareToWeChat,
    kShareToTimeLine,
    kShareQQ,
    kShareQZone,
    kShareSina
  }

  /**
   * Callbacks for every action in the sheet; onShare also carries whether image mode was selected
   * when the channel was tapped.
   */
  public interface ShareActionListener {
    void onShare(ShareChannel channel, boolean shareImage);
    void onCopyLink();
    void onShareImage();
    void onCancel();

    void onInform();
    void onDelete();
  }

  /**
   * Note being shared; when null, onCreate dismisses the dialog before any view is built.
   */
  private NoteDetail content;

  private SimpleDraweeView avatarView;
  private TextView contentText;
  private SimpleDraweeView coverView;

  private RoundImageView shareImageView;
  private ImageView checkLinkIcon;
  private ImageView checkImageIcon;
  private LinearLayout actionsLayout;
  private View informView;
  private View deleteView;
  private View qzoneView;
  private View longImageView;

  private ShareActionListener listener;

  public ShareDialog(Context context, NoteDetail content) {
    super(context, R.style.DialogTheme);
    this.content = content;
  }

  /**
   * Runs at the end of bindViews, so every view field it touches is already set.
   */
  private void bindContent() {
    User user = UserCache.getInstance().getUser(Long.valueOf(content.getUserId()));
    avatarView.setImageURI(user.avatarSmall);
    if (content.getMediaType() == MediaType.kImage) {
      contentText.setText(getContext().getString(R.string.share_image_link_title_format, user.userName));
    } else {
      contentText.setText(getContext().getString(R.string.share_video_link_title_format, user.userName));
    }

    // The first media item's title is used as the cover URI; if there is no media or the title is
    // empty, the cover view keeps whatever the layout gives it.
    if (content.media != null && !content.media.isEmpty()) {
      String cover = content.media.get(0).getTitle();
      if (!TextUtils.isEmpty(cover)) {
        coverView.setImageURI(cover);
      }
    }

    // Only one of report and delete is visible, and it is moved to index 1 of the action row. Both
    // are removed and re-added so their order is fixed. For the author's own note the row becomes
    // [x, delete, inform, ...], otherwise [x, inform, delete, ...]. The hidden one is INVISIBLE,
    // not GONE, so it still takes up its slot.
    if (content.getUserId() == AppContext.getUserId()) {
      informView.setVisibility(View.INVISIBLE);
      informView.setClickable(false);
      deleteView.setVisibility(View.VISIBLE);
      deleteView.setClickable(true);
      actionsLayout.removeView(informView);
      actionsLayout.removeView(deleteView);
      actionsLayout.addView(deleteView, 1);
      actionsLayout.addView(informView, 2);
    } else {
      deleteView.setVisibility(View.INVISIBLE);
      deleteView.setClickable(false);
      informView.setVisibility(View.VISIBLE);
      informView.setClickable(true);
      actionsLayout.removeView(informView);
      actionsLayout.removeView(deleteView);
      actionsLayout.addView(informView, 1);
      actionsLayout.addView(deleteView, 2);
    }
  }

  /**
   * Both toggle icons start with link selected, so a share made before any toggle tap passes
   * shareImage = false.
   */
  private void bindViews(View view) {
    avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_avatar_link);
    contentText = (TextView) view.findViewById(R.id.tv_content_link);
    coverView = (SimpleDraweeView) view.findViewById(R.id.iv_cover_link);

    shareImageView = (RoundImageView) view.findViewById(R.id.iv_share_image);

    checkLinkIcon = (ImageView) view.findViewById(R.id.tv_check_link);
    checkLinkIcon.setSelected(true);
    checkImageIcon = (ImageView) view.findViewById(R.id.tv_check_image);
    checkImageIcon.setSelected(false);


    actionsLayout = (LinearLayout) view.findViewById(R.id.ll_share_bottom_items);
    informView = view.findViewById(R.id.tv_inform);
    deleteView = view.findViewById(R.id.tv_delete);
    qzoneView = view.findViewById(R.id.tv_share_to_qzone);

    informView.setOnClickListener(this);
    deleteView.setOnClickListener(this);
    qzoneView.setOnClickListener(this);
    shareImageView.setOnClickListener(this);
    checkLinkIcon.setOnClickListener(this);
    checkImageIcon.setOnClickListener(this);

    view.findViewById(R.id.ll_select_link).setOnClickListener(this);
    view.findViewById(R.id.ll_select_image).setOnClickListener(this);
    view.findViewById(R.id.tv_copy_link).setOnClickListener(this);
    view.findViewById(R.id.tv_share_to_wechat).setOnClickListener(this);
    view.findViewById(R.id.tv_share_to_time_line).setOnClickListener(this);
    view.findViewById(R.id.tv_share_to_qq).setOnClickListener(this);
    view.findViewById(R.id.tv_share_to_sina).setOnClickListener(this);
    view.findViewById(R.id.tv_cancel).setOnClickListener(this);

    bindContent();
  }

  /**
   * Snapshots the poster view into an RGB_565 bitmap, which has no alpha channel. The view must
   * already have a non-zero laid-out size, because Bitmap.createBitmap throws for a zero width or
   * height.
   */
  private void captureLongImage() {
    Bitmap bitmap = Bitmap.createBitmap(longImageView.getWidth(),
      longImageView.getHeight(), Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    longImageView.draw(canvas);

    shareImageView.setImageBitmap(bitmap);
  }

  /**
   * Prepares the off-screen poster: it sets avatar, name and creation date, sizes the cover from
   * the first media item, and waits for layout before loading and capturing.
   */
  private void setupLongImage(final View contentView) {
    longImageView = contentView.findViewById(R.id.ll_fake_long_image);
    User user = UserCache.getInstance().getUser(Long.valueOf(content.getUserId()));
    ((SimpleDraweeView) contentView.findViewById(R.id.iv_avatar)).setImageURI(user.avatarSmall);
    ((TextView) contentView.findViewById(R.id.tv_user_name)).setText(user.userName);
    ((TextView) contentView.findViewById(R.id.tv_time)).setText(TimeFormats.DATE_FORMAT.format(new Date(content.getCreatedAt())));

    final SimpleDraweeView longImage = (SimpleDraweeView) contentView.findViewById(R.id.iv_share_long_image);
    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) longImage.getLayoutParams();

    // The cover height follows the media's aspect ratio: a width of 400 px and a ratio of 0.8 give
    // 400 / 0.8 = 500 px.
    if (content.media != null && ! content.media.isEmpty()) {
      if (content.getMediaType() == MediaType.kImage) {
        // Image notes use a 147.5 dp wide cover with 20 dp side margins.
        ImageMedia imageMedia = (ImageMedia) content.media.get(0);
        coverUrl = imageMedia.getTitle();
        params.setMargins(ScreenUtils.dpToPx(20), 0, ScreenUtils.dpToPx(20), 0);
        params.width = ScreenUtils.dpToPx(147.5f);
        params.height = (int) (params.width / imageMedia.getAspectRatio());
      } else {
        // Any non-image media type is cast to VideoMedia here. The video badge is shown, and the
        // cover is 187.5 dp wide with no margins set.
        contentView.findViewById(R.id.ll_video_flag).setVisibility(View.VISIBLE);
        VideoMedia videoMedia = (VideoMedia) content.media.get(0);
        coverUrl = videoMedia.getTitle();

        params.width = ScreenUtils.dpToPx(187.5f);
        params.height = (int) (params.width / videoMedia.getVideoAspectRatio());
      }
      // Without media the layout's own size is kept, and coverUrl stays null.
      longImage.setLayoutParams(params);
    }

    // The listener waits for the first layout pass so the poster has real dimensions. It
    // unregisters itself at once, so it captures only one time.
    longImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        longImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!TextUtils.isEmpty(coverUrl)) {
          longImage.setImageURI(coverUrl);
          // The loaded bitmap is not used. Its arrival only triggers the snapshot, which by then
          // can include the cover. If the load fails, nothing is captured and the thumbnail stays
          // empty.
          FrescoImageLoader.loadBitmap(coverUrl, params.width, params.height, new FrescoImageLoader.ImageLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
              captureLongImage();
            }

            @Override
            public void onLoadFailed(DataSource dataSource) {
            }
          });
        } else {
          captureLongImage();
        }
      }
    });
  }

  /**
   * Set in setupLongImage and read later inside its layout listener.
   */
  private String coverUrl;

  public void setActionListener(ShareActionListener listener) {
    this.listener = listener;
  }

  /**
   * Nothing happens without a listener, and that includes the link/image toggles.
   */
  @Override
  public void onClick(View view) {
    if (listener != null) {
      int id = view.getId();
      if (id == R.id.tv_cancel) {
        listener.onCancel();
      } else if (id == R.id.tv_inform) {
        listener.onInform();
      } else if (id == R.id.tv_delete) {
        listener.onDelete();
      } else if (id == R.id.tv_share_to_wechat) {
        listener.onShare(ShareChannel.kShareToWeChat, checkImageIcon.isSelected());
      } else if (id == R.id.tv_share_to_time_line) {
        listener.onShare(ShareChannel.kShareToTimeLine, checkImageIcon.isSelected());
      } else if (id == R.id.tv_share_to_qq) {
        listener.onShare(ShareChannel.kShareQQ, checkImageIcon.isSelected());
      } else if (id == R.id.tv_share_to_qzone) {
          listener.onShare(ShareChannel.kShareQZone, checkImageIcon.isSelected());
      } else if (id == R.id.tv_share_to_sina) {
        listener.onShare(ShareChannel.kShareSina, checkImageIcon.isSelected());
      } else if (id == R.id.tv_copy_link) {
        listener.onCopyLink();
      } else if (id == R.id.iv_share_image) {
        listener.onShareImage();
      } else if (id == R.id.tv_check_link || id == R.id.ll_select_link) {
        // Link mode shows the QZone target; image mode removes it with GONE, so QZone is never
        // offered together with an image.
        checkLinkIcon.setSelected(true);
        checkImageIcon.setSelected(false);
        qzoneView.setVisibility(View.VISIBLE);
      } else if (id == R.id.tv_check_image || id == R.id.ll_select_image) {
        checkLinkIcon.setSelected(false);
        checkImageIcon.setSelected(true);
        qzoneView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (content == null) {
      dismiss();
      return;
    }

    // bindViews must run before setupLongImage. The content is given full screen width and is
    // pinned to the bottom of the window.
    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_content_actions, null);
    bindViews(contentView);
    setupLongImage(contentView);
    getWindow().setGravity(Gravity.BOTTOM);
    setContentView(contentView, new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
    setCanceledOnTouchOutside(true);
  }
}
