/*
 * Renders a note as one long shareable image. A QR code for the share URL is built on a background
 * thread. For image notes the media files are then downloaded to a temp directory and stitched.
 * The user, time, text and media are bound into a scrolling layout. A global-layout listener waits
 * until every Fresco-loaded image has finished, then the whole scroll content is drawn into a
 * bitmap, saved as JPEG, and its path returned as the activity result. The note is passed in
 * through the static shareContent, which launch sets and onDestroy clears.
 */
package club.cynotor.app.ui.content_show;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.comment.ContentItem;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.runtime.net.download.BatchDownloadListener;
import club.cynotor.app.core.runtime.net.download.FileDownloader;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.app.core.qrcode.QrCodeGenerator;
import club.cynotor.app.travel.note.NoteDetail;
import club.cynotor.app.travel.note.VideoMedia;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;
import club.cynotor.imagepicker.util.ImageUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class ActivityShareImage extends FragmentActivity implements BatchDownloadListener {

    /**
     * Set by launch before the activity starts; after onDestroy clears it, a QR callback still in
     * flight skips binding.
     */
    private static NoteDetail shareContent;
    /**
     * Local paths from FileDownloader; stays empty for video notes and notes without media.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private Bitmap longImageBitmap;
    private Bitmap qrBitmap;
    private ObjectAnimator loadingAnimator;
    private FileDownloader imageLoader;
    private ScrollView contentScroll;
    private SimpleDraweeView coverImage;
    private FrameLayout likeCommentBar;
    /** Images still loading into the page; the capture waits for them. */
    private int pendingImages;
    /**
     * Both success and failure decrement the count, so a broken image cannot block the capture.
     * The requestLayout triggers another layout pass, where the listener in bindContent re-checks
     * the count.
     */
    private final BaseControllerListener<ImageInfo> imageLoadListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            pendingImages--;
            contentScroll.requestLayout();
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            pendingImages--;
            contentScroll.requestLayout();
        }
    };

    /**
     * The preview flag is echoed back in the result from saveShareImage.
     */
    public static void launch(Activity activity, NoteDetail content, boolean isPreview, int requestCode) {
        shareContent = content;
        Intent intent = new Intent(activity, ActivityShareImage.class);
        intent.putExtra("is_preview",isPreview);
        activity.startActivityForResult(intent,requestCode);
        activity.overridePendingTransition(0,0);
    }

    /**
     * The bitmap is recycled only after a successful save, and only then does the result carry
     * the path. Temporary downloads are cleared after the save.
     */
    private void saveShareImage(ScrollView scrollView) {
        Bitmap bitmap = captureScrollView(scrollView);
        // The file name is derived from the note's targetId; JPEG quality 50 keeps the file small.
        String path=ShareImageManager.getShareImagePath(shareContent.targetId);
        boolean result = BitmapUtils.saveBitmap(bitmap,new File(path),Bitmap.CompressFormat.JPEG,50);
        if(result){
            bitmap.recycle();
            ImageUtils.scanFile(path);
        }
        ShareImageManager.clearTempShare();

        Intent data = new Intent();
        data.putExtra("is_preview",getIntent().getBooleanExtra("is_preview", false));
        if(result){
            data.putExtra("share_image_path", path);
        }
        setResult(result ? RESULT_OK : RESULT_CANCELED, data);

        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The height is the sum of the children's heights rather than the visible height, so the full
     * scroll content is drawn. For example, children of 1200 and 800 px give a 2000 px bitmap; at
     * 1080 px wide in RGB_565 (2 bytes per pixel) that is about 4.3 MB.
     */
    private static Bitmap captureScrollView(ScrollView scrollView) {
        int h = 0;
        Bitmap bitmap;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            h += scrollView.getChildAt(i).getHeight();
        }

        bitmap = Bitmap.createBitmap(scrollView.getWidth(), h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }

    /**
     * One linear full turn per second, repeated until onDestroy cancels it.
     */
    private void startLoadingAnimation() {
        View loadingIcon = findViewById(R.id.icon_dlg_waiting_rotate);
        loadingAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
        loadingAnimator.setDuration(1000);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
        loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        loadingAnimator.start();
    }

    /**
     * The QR code is 80dp square and generated off the UI thread; the follow-up step is posted
     * through ThreadUtils. Video notes go straight to binding, while other notes first download
     * their images.
     */
    private void loadQrCode() {
        final NoteDetail content = shareContent;
        new Thread(new Runnable() {
            @Override
            public void run() {
                qrBitmap = QrCodeGenerator.generate(content.getShareUrl(), ScreenUtils.dpToPx(80.0F));
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if(shareContent == null){
                            return;
                        }
                        if(shareContent.getMediaType() == MediaType.kVideo){
                            bindContent();
                        }else{
                            loadImages();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Media titles are used as download URLs. Files get generated names with a .jpg extension, and
     * onFinished continues with their paths. With no media, binding happens at once.
     */
    private void loadImages() {
        if(shareContent.media != null && !shareContent.media.isEmpty()){
            ArrayList<String>urls = new ArrayList<>();
            for(ContentItem cm:shareContent.media){
                urls.add(cm.getTitle());
            }
            imageLoader = new FileDownloader();
            imageLoader.setUseUrlFileName(false);
            imageLoader.setAppendJpgExtension(true);
            imageLoader.downloadAll(ShareImageManager.getTempDirPath(), urls, this);
        }else{
            bindContent();
        }
    }

    /**
     * The avatar goes through loadImage and so counts toward pendingImages, like the video cover.
     */
    private void bindContent() {
        contentScroll = (ScrollView) findViewById(R.id.scrollView);
        coverImage=(SimpleDraweeView)findViewById(R.id.iv_share_long_image);
        likeCommentBar=(FrameLayout)findViewById(R.id.fl_like_and_comments);
        ((ImageView)findViewById(R.id.iv_qr_code)).setImageBitmap(qrBitmap);
        User user = UserCache.getInstance().getUser(shareContent.getUserId());
        loadImage((SimpleDraweeView)findViewById(R.id.iv_avatar), user.avatarSmall);
        ((TextView)findViewById(R.id.tv_user_name)).setText(user.userName);
        ((TextView)findViewById(R.id.tv_time)).setText(TimeFormats.DATE_FORMAT.format(new Date(shareContent.getCreatedAt())));
        TextView tvContent = ((TextView)findViewById(R.id.tv_content));
        String content = shareContent.getContent();
        if(!TextUtils.isEmpty(content)){
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(content);
        }else{
            tvContent.setVisibility(View.GONE);
        }

        if(shareContent.media != null && !shareContent.media.isEmpty()){
            if(shareContent.getMediaType() == MediaType.kVideo){
                bindVideoCover();
            }else{
                bindImageContent();
            }
        }

        // The image is captured once the content has been laid out with its loaded images.
        contentScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Returning without removing the listener lets the layout pass after the next
                // image load retry the capture.
                if (pendingImages > 0) {
                    return;
                }
                // Removed before saving, so the capture and save happen only once.
                contentScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                saveShareImage(contentScroll);
            }
        });
    }

    /**
     * The cover height is the screen width divided by the video aspect ratio. For example, width
     * 1080 and ratio 1.5 give 720 px. The like/comment bar is hidden and the video badge shown.
     */
    private void bindVideoCover(){
        likeCommentBar.setVisibility(View.GONE);
        VideoMedia cm = (VideoMedia)shareContent.media.get(0);
        loadImage(coverImage, cm.getTitle());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)coverImage.getLayoutParams();
        float ratio=cm.getVideoAspectRatio();
        params.height=(int)(ScreenUtils.getScreenWidth()*1.f/ratio);
        coverImage.setLayoutParams(params);
        findViewById(R.id.ll_video_flag).setVisibility(View.VISIBLE);
    }

    private void loadImage(SimpleDraweeView view, String uri) {
        // Counted before the request starts, so the capture cannot run before this image's
        // listener fires.
        pendingImages++;
        // No fade-in, so a loaded image is fully drawn when the page is captured.
        view.getHierarchy().setFadeDuration(0);
        view.setController(Fresco.newDraweeControllerBuilder().setUri(uri).setControllerListener(imageLoadListener).build());
    }

    /**
     * The stitched image fills the screen width minus 40dp margins on each side, and its height
     * keeps the stitched aspect ratio. For example, 1080 px screen at density 3 gives 840 px wide;
     * a 1000x3000 stitch gives ratio 0.333 and height 2520. It is set as a bitmap directly, so it
     * does not count toward pendingImages.
     */
    private void bindImageContent(){
        likeCommentBar.setVisibility(View.VISIBLE);
        if(!imagePaths.isEmpty()){
            longImageBitmap = ShareImageManager.makeLongImage(imagePaths);
            float ratio = 1.f*longImageBitmap.getWidth() / longImageBitmap.getHeight();
            int width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(80.0F);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)coverImage.getLayoutParams();
            params.setMargins(ScreenUtils.dpToPx(40.0F), 0, ScreenUtils.dpToPx(40.0F), 0);
            params.width = width;
            params.height =(int)(width*1.f/ratio);
            coverImage.setLayoutParams(params);
            coverImage.setImageBitmap(longImageBitmap);
        }
        ((TextView)findViewById(R.id.tv_like_times)).setText(getString(R.string.x_times_like,shareContent.getLikeCount()));
        ((TextView)findViewById(R.id.tv_comment_times)).setText(getString(R.string.x_times_comment,shareContent.getComments().getTotalCount()));
    }

    @Override
    public void onFinished(Response response, ArrayList<String> list) {
        // The downloaded paths replace the empty list before binding; the response itself is not
        // inspected.
        imagePaths = list;
        bindContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window is full screen and without a title; the spinner runs while loadQrCode starts
        // the chain that ends in the save.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_share_image);

        startLoadingAnimation();
        loadQrCode();
    }

    @Override
    protected void onDestroy() {
        // Stops the spinner and any pending downloads, and frees both bitmaps. Clearing
        // shareContent makes a late QR callback return without binding.
        super.onDestroy();
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }

        if(imageLoader != null){
            imageLoader.cancel();
        }

        if (qrBitmap != null) {
            qrBitmap.recycle();
            qrBitmap = null;
        }

        if (longImageBitmap != null) {
            longImageBitmap.recycle();
            longImageBitmap=null;
        }
        shareContent = null;
    }
}
