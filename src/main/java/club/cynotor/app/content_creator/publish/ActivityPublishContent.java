/*
 * Hosts the publish screen where a user finishes a photo or video post: it adds a caption, picks a
 * place, chooses share targets and can save the media to the album before publishing. onCreate
 * reads a draft from the intent, then builds the views; every later edit writes into the shared
 * PublishData draft, and saveDraft serializes that draft into preferences. For image posts the
 * items list holds the photos plus one empty trailing slot that acts as the add tile, and the
 * adapter, the drag callback and the delete flow all share that one list. The location comes from
 * the first photo's EXIF GPS tags or, failing that, from the location service, and then feeds the
 * site recommendation and reverse-geocode requests.
 */
package club.cynotor.app.content_creator.publish;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.blur.ActivityBlurManager;
import club.cynotor.app.content_creator.publish.adapter.LocationAdapter;
import club.cynotor.app.content_creator.publish.adapter.PhotoAdapter;
import club.cynotor.app.content_creator.video.edit.ActivityVideoPreview;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.content.publish.PublishMode;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.TravelSiteApi;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.runtime.net.JsonResponseHandler;
import club.cynotor.app.core.runtime.net.RequestSender;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.location.api.LocationCallback;
import club.cynotor.app.core.location.api.LocationInfo;
import club.cynotor.app.core.location.api.LocationRequest;
import club.cynotor.app.core.location.api.LocationService;
import club.cynotor.app.core.location.provider.AmapLocationService;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.component.ActivityLocationSearch;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.widget.dialog.MultiSelectDialog;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.FileUtils;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.imagepicker.util.ImageUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPublishContent extends ToolbarActivity implements View.OnClickListener, LocationAdapter.LocationSelectListener,
        PhotoAdapter.PhotoActionListener, LocationCallback {
    /**
     * Timestamp pattern for album file names, down to milliseconds, so that files saved at
     * different moments get different names.
     */
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyMMddHHmmssSSSS");
    private ScrollView scrollView;
    private LinearLayout container;
    private RecyclerView photoList;
    private PhotoAdapter photoAdapter;
    private TextView locationText;
    private RecyclerView locationList;
    private LocationAdapter locationAdapter;
    private ImageView locationClear,wechatShare, wechatCircleShare,qqShare,qzoneShare,sinaShare;
    private View shadowView;
    private Button publishButton;
    private TextView saveToAlbumText;
    /**
     * The post being built: caption, photos or video, site, share list and coordinates; saveDraft
     * writes it to preferences and the edit and picker screens receive it as JSON.
     */
    private PublishData draft = new PublishData();
    /**
     * Photo list for image drafts, with an empty PhotoEditItem at the end while there are fewer
     * than 9 photos; for video drafts it stays unset.
     */
    private ArrayList<PhotoEditItem> items;
    private LocationService locationService;
    /**
     * Coordinates used for the recommendation and reverse-geocode requests and passed to the
     * location search screen; they come from EXIF or from the location callback.
     */
    private double latitude, longitude;
    /**
     * Only set by the location callback, so it is null when the coordinates came from EXIF.
     */
    private String cityCode;
    /**
     * After restoreShareSelection this is the same list object the draft returned from
     * getShareList, and toggleShareTarget writes it back into the draft.
     */
    private ArrayList<String> shareTargets = new ArrayList<>();
    /**
     * animating blocks a second layout shift while one is running; panelOpen records whether the
     * video layout is currently shifted up for the keyboard.
     */
    private boolean animating = false, panelOpen = false;


    /**
     * Converts an EXIF GPS string of three degree, minute and second rationals into signed decimal
     * degrees; for example "31/1,14/1,2400/100" with reference "N" gives 31 + 14/60 + 24/3600 =
     * 31.24, and with "S" it gives -31.24.
     */
    private static float parseGpsCoordinate(String gpsString, String reference) {
        // The string must have at least three comma-separated parts, each a fraction "a/b"; fewer
        // parts or a missing "/" throws, and readExifLocation catches that.
        String[] parts = gpsString.split(",");

        // 转换度
        String[] degParts = parts[0].split("/");
        double degrees = Double.parseDouble(degParts[0].trim()) / Double.parseDouble(degParts[1].trim());

        // 转换分
        String[] minParts = parts[1].split("/");
        double minutes = Double.parseDouble(minParts[0].trim()) / Double.parseDouble(minParts[1].trim());

        // 转换秒
        String[] secParts = parts[2].split("/");
        double seconds = Double.parseDouble(secParts[0].trim()) / Double.parseDouble(secParts[1].trim());

        // 组合成十进制度
        double decimal = degrees + (minutes / 60) + (seconds / 3600);

        // 考虑南纬/西经
        if (reference.equals("S") || reference.equals("W")) {
            decimal = -decimal;
        }

        // The result is narrowed to float, so the precision falls to about seven significant
        // digits.
        return (float) decimal;
    }

    /**
     * Rebuilds the photo list in the order the picker returned it, reusing the existing
     * PhotoEditItem, with its edits, for any path already in the list and creating a new item for
     * each new path.
     */
    private void onImagesPicked(Intent data) {
        ArrayList<ImageItem> items = data.getParcelableArrayListExtra("selected_images");
        ArrayList<PhotoEditItem> list = new ArrayList<>();
        HashMap<String, PhotoEditItem> map = new HashMap<>();

        // Indexes the current items by path so that edits survive a round trip through the picker;
        // the empty add slot has no path and is skipped.
        for (PhotoEditItem item : this.items) {
            if (!TextUtils.isEmpty(item.getImageItem().path)) {
                map.put(item.getImageItem().path, item);
            }
        }

        for (ImageItem _item : items) {
            PhotoEditItem photoEditItem = map.get(_item.path);

            if (photoEditItem == null) {
                photoEditItem = new PhotoEditItem();

                photoEditItem.setImageItem(_item);
            }
            list.add(photoEditItem);
        }
        draft.setPhotos(list);
        // Opens the photo editor on the first photo with the whole draft as JSON; the draft in
        // this activity now holds the new photo list without an add slot.
        startActivity(Navigator.getEditPhotosIntent(this, PublishData.toJson(draft).toString(), 0));
    }

    /**
     * Flips the selected state of a share icon and keeps the share list matching it: selecting
     * adds the target key, deselecting removes it.
     */
    private void toggleShareTarget(View shareView, String target) {
        shareView.setSelected(!shareView.isSelected());
        if (shareView.isSelected()) {
            shareTargets.add(target);
        } else {
            shareTargets.remove(target);
        }
        this.draft.setShareList(shareTargets);
    }

    /**
     * 读取 EXIF 信息中的经纬度，如果没有该信息或者出错，返回 null
     */
    private static double[] readExifLocation(String photoApplyPath) {
        // Stays null unless all four GPS tags are present, so a photo with only latitude data
        // gives no location.
        double[] latLng = null;

        if (!TextUtils.isEmpty(photoApplyPath)) {
            try {
                ExifInterface exifInterface = new ExifInterface(photoApplyPath);
                String latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                if (latitude != null && latitudeRef != null && longitude != null && longitudeRef != null)
                    latLng = new double[]{parseGpsCoordinate(latitude, latitudeRef), parseGpsCoordinate(longitude, longitudeRef)};
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return latLng;
    }

    /**
     * Fills draft and items from the "publish_content" intent extra, a PublishData JSON string;
     * must run before initViews, which reads both.
     */
    private void loadDraft() {

        String content = getIntent().getStringExtra("publish_content");

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject json = new JSONObject(content);

                // If the JSON cannot be parsed, this assignment never happens and draft keeps the
                // empty PublishData from its field initializer, so the screen opens blank.
                draft = new PublishData(json);
                // Video drafts return here, so the photo list and its add slot are only prepared
                // for image drafts.
                if (draft.getMediaType() == MediaType.kVideo) {
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            draft = new PublishData();
        }
        items = draft.getPhotos();
        // 9 is the photo limit: with 3 photos the list becomes 4 entries, the last being the add
        // tile; with 9 photos no tile is added.
        if (items.size() < 9) {
            items.add(new PhotoEditItem());  //在最后添加一个空 item. 用于添加照片
        }
    }

    private void initViews() {
        setTitle(getString(R.string.publish));
        scrollView = findViewById(R.id.sv_publish);
        // Image posts drop the scroll view's margins; video posts keep the layout margins, which
        // animateLayoutShift later changes.
        if (draft.getMediaType() == MediaType.kImage) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();

            layoutParams.setMargins(0, 0, 0, 0);
            scrollView.setLayoutParams(layoutParams);
        }
        container = findViewById(R.id.ll_container);
        EditText mContent = findViewById(R.id.et_content);
        locationText = findViewById(R.id.tv_location);
        locationList = findViewById(R.id.rv_add_location);
        locationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        locationAdapter = new LocationAdapter(this);
        locationList.setAdapter(locationAdapter);
        locationClear = findViewById(R.id.iv_location_clear);
        shadowView = findViewById(R.id.view_shadow);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shadowView.getLayoutParams();
        // The tap-to-dismiss shadow covers the screen height minus 100dp, leaving room below it
        // uncovered.
        layoutParams.height = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(100f);

        shadowView.setLayoutParams(layoutParams);
        shadowView.setOnClickListener(this);
        wechatShare = findViewById(R.id.iv_share_wechat);
        wechatCircleShare = findViewById(R.id.iv_share_wechat_circle);
        qqShare = findViewById(R.id.iv_share_qq);
        qzoneShare = findViewById(R.id.iv_share_qzone);
        sinaShare = findViewById(R.id.iv_share_sina);
        saveToAlbumText = findViewById(R.id.tv_save_to_album);
        publishButton = findViewById(R.id.btn_content_publish);

        // 视频播放
        FrameLayout videoContainer = findViewById(R.id.video_preview);
        SimpleDraweeView coverImg = findViewById(R.id.iv_cover);

        photoList = findViewById(R.id.rv_publish_photo);
        if (!TextUtils.isEmpty(draft.getContent())) {
            mContent.setText(draft.getContent());
            mContent.setSelection(draft.getContent().length());
        }
        // Both calls below read views found above, so they must come after the findViewById calls;
        // initLocation also needs locationAdapter to exist.
        restoreShareSelection();
        initLocation();
        if (draft.getMediaType() == MediaType.kVideo) {
            photoList.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.setOnClickListener(this);
            // A video draft shows its cover frame from the local file, and the play area later
            // opens the preview.
            coverImg.setImageURI("file://" + draft.getVideo().getCoverPath());
        } else {
            photoList.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            photoList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // The adapter receives the same items list object, so in-place changes to items are
            // what it displays after a notify.
            photoAdapter = new PhotoAdapter(this, items);
            photoAdapter.setListener(this);
            photoList.setAdapter(photoAdapter);
            photoAdapter.notifyDataSetChanged();

        }
        // Must run after photoAdapter is created, because the drag helper for image posts is built
        // from it.
        setupLayoutListeners();
        findViewById(R.id.click_to_play).setOnClickListener(this);
        findViewById(R.id.fl_add_location).setOnClickListener(this);
        locationAdapter.setListener(this);
        saveToAlbumText.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        locationClear.setOnClickListener(this);
        wechatShare.setOnClickListener(this);
        wechatCircleShare.setOnClickListener(this);
        qqShare.setOnClickListener(this);
        qzoneShare.setOnClickListener(this);
        sinaShare.setOnClickListener(this);

        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The caption is stored trimmed on every keystroke, so the draft always holds the
                // current text without surrounding whitespace.
                draft.setContent(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Watches layout changes to track the soft keyboard and, for image posts, enables drag
     * reordering of the photo list.
     */
    private void setupLayoutListeners() {
        View rootView = findViewById(R.id.root_view);

        // 根据根布局高度差判断软键盘是否弹出
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the window's root view and this view grows when the keyboard
                // takes screen space; more than 200dp counts as keyboard shown.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                // While the keyboard is up, the shadow catches taps to hide it and the publish
                // button is hidden; the reverse happens when it goes down.
                if (heightDiff > ScreenUtils.dpToPx(200)) {
                    shadowView.setVisibility(View.VISIBLE);
                    publishButton.setVisibility(View.GONE);
                    // panelOpen makes the video layout shift run once per keyboard change rather
                    // than on every layout pass.
                    if (draft.getMediaType() == MediaType.kVideo && !panelOpen) {
                        panelOpen = true;
                        animateLayoutShift();
                    }
                } else {
                    shadowView.setVisibility(View.INVISIBLE);
                    publishButton.setVisibility(View.VISIBLE);
                    if (draft.getMediaType() == MediaType.kVideo && panelOpen) {
                        panelOpen = false;
                        animateLayoutShift();
                    }
                }
            }
        });

        if (draft.getMediaType() == MediaType.kImage) {
            // The move callback and the adapter are given the same items list, so a drag reorders
            // the list that publish and delete later read.
            ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemMoveCallback(photoAdapter, items));

            touchHelper.attachToRecyclerView(photoList);
            photoList.addOnItemTouchListener(new DragTouchListener(photoList, touchHelper));
        }
    }

    /**
     * Slides the content container up by 170dp when panelOpen is true and back down when false,
     * animating its top margin over 200 ms.
     */
    private void animateLayoutShift() {
        // A call that arrives while an animation is running does nothing.
        if (!animating) {
            animating = true;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
            ValueAnimator animator;

            // Opening clears the scroll view's bottom margin while the container moves from 0 to
            // -170dp; closing restores a 52dp bottom margin and moves it from -170dp back to 0.
            if (panelOpen) {
                animator = ObjectAnimator.ofFloat(new float[]{0, -ScreenUtils.dpToPx(170)});
                layoutParams.setMargins(0, 0, 0, 0);
            } else {
                animator = ObjectAnimator.ofFloat(new float[]{-ScreenUtils.dpToPx(170), 0});
                layoutParams.setMargins(0, 0, 0, ScreenUtils.dpToPx(52));
            }
            scrollView.setLayoutParams(layoutParams);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (Float) animation.getAnimatedValue();
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();

                    layoutParams.setMargins(0, (int) animatedValue, 0, 0);
                    container.setLayoutParams(layoutParams);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    super.onAnimationEnd(a);
                    animating = false;
                    // After each shift the scroll view returns to the top so the caption area sits
                    // in view.
                    scrollView.smoothScrollTo(0, 0);
                }
            });
            animator.start();
        }
    }

    /**
     * Shows the draft's saved site if it has a name, otherwise fills the suggestion row, and then
     * starts finding coordinates for fresh suggestions.
     */
    private void initLocation() {
        if (this.draft.getSite() != null && !TextUtils.isEmpty(this.draft.getSite().name)) {
            onLocationSelected(this.draft.getSite());
        } else {
            ArrayList<ItemList.Item> list = new ArrayList<>();

            list.add(new ItemList.Item(null));   //第一个地址位置表示添加位置
            String recommend = AppContext.getDefaultPreference().getString("last_site_recommends", null);

            if (!TextUtils.isEmpty(recommend)) {
                try {
                    ItemList recommends = new ItemList(new JSONObject(recommend));

                    list.addAll(recommends.items);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            locationAdapter.setLocations(list);
        }

        /**
         * 初始化能够获取地址位置的对象
         */
        locationService = AmapLocationService.getInstance();
        // Image drafts try the first list entry's EXIF tags; if that entry is the empty add slot
        // or has no GPS tags, the result is null and the location service is used instead.
        double[] gpsLoc = (draft.getMediaType() == MediaType.kImage && this.items != null && !this.items.isEmpty()) ?
                readExifLocation(this.items.get(0).getImageItem().path)
                : null;

        // Without EXIF coordinates the service reports back through onLocation or
        // onLocationFailed; with them the recommendation requests start at once.
        if (gpsLoc == null) {
            locationService.setCallback(this);
            locationService.startLocating();
        } else {
            latitude = gpsLoc[0];
            longitude = gpsLoc[1];
            requestSiteRecommends();
        }
    }

    /**
     * Selects the share icons that match the draft's saved share keys; unknown keys are kept in
     * the list but select no icon.
     */
    private void restoreShareSelection() {
        this.shareTargets = this.draft.getShareList();
        for (String target : this.shareTargets) {
            if (target.equals("wechat")) {
                wechatShare.setSelected(true);
            } else if (target.equals("wechat_circle")) {
                wechatCircleShare.setSelected(true);
            } else if (target.equals("qq")) {
                qqShare.setSelected(true);
            } else if (target.equals("qqzone")) {
                qzoneShare.setSelected(true);
            } else if (target.equals("sina_weibo")) {
                sinaShare.setSelected(true);
            }
        }
    }

    /**
     * Undoes onLocationSelected: the draft loses its site, the label goes back to the prompt in
     * normal weight, the clear icon becomes a non-clickable arrow, and the suggestion row shows
     * again at 52dp.
     */
    private void clearLocation() {
        draft.setSite((ItemList.Item) null);
        locationText.setText(getString(R.string.content_publish_add_location));
        locationText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        locationClear.setClickable(false);
        locationClear.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.cell_jump_right));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) locationList.getLayoutParams();

        layoutParams.height = ScreenUtils.dpToPx(52);
        locationList.setLayoutParams(layoutParams);
    }

    /**
     * Writes the draft's media into the app's album directory and tells the media scanner about
     * it; does nothing unless storage is mounted or not removable.
     */
    private void saveToAlbum() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||   //返回media已经安装好
                !Environment.isExternalStorageRemovable()) { //存储设备不可移除
            File dir = StorageDirs.getShellDir();
            boolean saved = false;
            String dirPath = dir.getAbsolutePath();

            ArrayList<String> photos = new ArrayList<>();

            if (draft.getMediaType() == MediaType.kImage) {
                int count = this.items.size();

                for (int i = 0; i < count; ++i) {
                    String photoPath = items.get(i).getPhotoApplyPath();

                    if (!TextUtils.isEmpty(photoPath)) {
                        // Each photo gets a timestamped name, so "IMG_SHELL_" plus the time
                        // pattern, and the file is copied, leaving the editor's file in place.
                        String fileName = "IMG_SHELL_" + fileNameFormat.format(new Date(System.currentTimeMillis())) + ".jpg";

                        try {
                            File file = new File(dir, fileName);

                            boolean copied = FileUtils.copyFile(new File(photoPath), file);
                            if (copied) {
                                // saved becomes true if at least one photo was copied, so a
                                // partial success still shows the success toast.
                                saved = true;
                                photos.add(file.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (draft.getMediaType() == MediaType.kVideo) {
                VideoClip video = draft.getVideo();

                if (!TextUtils.isEmpty(video.getVideoPath())) {
                    String videoPath = dirPath + "/VIDEO_SHELL_" + fileNameFormat.format(new Date(System.currentTimeMillis())) + ".mp4";
                    File videoFile = new File(video.getVideoPath());

                    // The video is moved, not copied, and the draft's video path is updated so
                    // that a saveDraft after this call stores the new location.
                    saved = videoFile.renameTo(new File(videoPath));
                    if (saved) {
                        video.setVideoPath(videoPath);
                        photos.add(videoPath);
                    }
                }
            }
            if (!photos.isEmpty()) {
                // Only files that were written are scanned, so they appear in the gallery.
                ImageUtils.scanFiles(photos);
            }
            if (saved) {
                if (draft.getMediaType() == MediaType.kImage) {
                    showToast(getString(R.string.content_publish_photo_save_to_album_success, dir.getAbsolutePath()));
                } else {
                    showToast(getString(R.string.content_publish_video_save_album_success, dir.getAbsolutePath()));
                }
            } else {
                showToastRes(R.string.content_publish_save_album_failed);
            }
        }
    }

    /**
     * Checks that an image post has at least one real photo and that any post has a named site,
     * then saves and hands off to the main screen, which reads the saved draft.
     */
    private void publish() {
        if (draft.getMediaType() == MediaType.kImage && this.collectNonEmptyItems().isEmpty()) {
            showToast(getString(R.string.content_publish_empty_photos_toast));
        } else if (draft.getSite() == null || TextUtils.isEmpty(draft.getSite().name)) {
            showToastRes(R.string.content_publish_empty_site_toast);
        } else {
            // The album save runs before saveDraft so that a moved video path is already in the
            // draft when it is serialized.
            if (saveToAlbumText.isSelected()) {
                // 保存图片到相册
                saveToAlbum();
            }
            saveDraft();
            // 上传内容
            startActivity(Navigator.getMainIntent(this).putExtra("publish_action", PublishMode.publish.code));
            // The main screen is started with the publish action and the same mode is posted on
            // the event bus for any subscriber already running.
            EventBus.getDefault().post(PublishMode.publish);
        }
    }

    /**
     * Returns the adapter's photos in their current, possibly dragged, order, dropping entries
     * with no edited image path, such as the add slot.
     */
    private ArrayList<PhotoEditItem> collectNonEmptyItems() {
        ArrayList<PhotoEditItem> items = new ArrayList<>();
        ArrayList<PhotoEditItem> _items = photoAdapter.getItems();

        for (PhotoEditItem item : _items) {
            if (!TextUtils.isEmpty(item.getPhotoApplyPath())) {
                // Every photo returned here is marked as re-edited, so each caller changes the
                // items it reads, not just the returned list.
                item.setReedited(true);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Serializes the draft into the default preferences under "publish_content" and resets
     * "publish_flag" to 0; called on publish, on confirmed exit and whenever instance state is
     * saved.
     */
    private void saveDraft() {
        if (draft.getMediaType() == MediaType.kImage) {
            // Only image drafts refresh their photos here, stripping the add slot; video drafts
            // keep the clip already in the draft.
            draft.setPhotos(collectNonEmptyItems());
        }
        draft.setShareList(this.shareTargets);
        // A new random id from the current time is set on every save.
        draft.setRandomId(System.currentTimeMillis());
        String publishContent = PublishData.toJson(draft).toString();
        Preferences preferences = AppContext.getDefaultPreference();

        preferences.putString("publish_content", publishContent);
        preferences.putInt("publish_flag", 0);
    }

    /**
     * Starts two requests at the current coordinates: one for nearby site suggestions and one
     * reverse geocode that, when it returns an address, selects it as the site.
     */
    private void requestSiteRecommends() {
        TravelSiteApi.recommendTravelSites(this.cityCode, this.latitude, this.longitude, new RequestSender() {
            @Override
            public <T extends JsonResponseHandler> void onResult(int code, String description, T result, Callback callback) {
                if (code == 0) {
                    ItemList list = ((ItemList) result);
                    ArrayList<ItemList.Item> items = new ArrayList<>();

                    // The null first item again stands for the add-location entry before the
                    // returned sites.
                    items.add(new ItemList.Item(null));
                    items.addAll(list.items);
                    locationAdapter.setLocations(items);
                    // The successful list is cached so that initLocation can show it at once next
                    // time.
                    AppContext.getDefaultPreference().putString("last_site_recommends", list.toJson().toString());
                } else {
                    showToast(description);
                }
            }
        });
        LocationRequest.requestLocation(latitude, longitude, new ApiCallbacks.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    String address = response.getJson().optString("res");

                    if (!TextUtils.isEmpty(address)) {
                        // A non-empty address becomes the selected site, which hides the
                        // suggestion row just filled by the other request.
                        onLocationSelected(new ItemList.Item(address, null));
                    }
                }
            }
        });
    }

    @Override
    public void onLocationFailed(int errorCode) {
        // 定位失败
        DebugLog.debug("ActivityPublishContent", "onLocationFailed errorCode = " + errorCode);
    }

    /**
     * Stores the chosen site in the draft, shows its name in bold, makes the clear icon active,
     * and collapses the suggestion row to zero height.
     */
    @Override
    public void onLocationSelected(ItemList.Item item) {
        draft.setSite(item);
        locationText.setText(item.name);
        locationText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        locationClear.setClickable(true);
        locationClear.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_clear));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) locationList.getLayoutParams();

        layoutParams.height = 0;
        locationList.setLayoutParams(layoutParams);
    }

    @Override
    public void onLocation(LocationInfo info) {   // LocationCallback 成功获取定位
        draft.setLatitude(info.latitude);
        draft.setLongitude(info.longitude);
        latitude = info.latitude;
        longitude = info.longitude;
        cityCode = info.city;
        locationService.stopLocating();
        requestSiteRecommends();
    }

    @Override
    public void onPhotoClick(int position) {
        ArrayList<MultiSelectDialog.Item> items = new ArrayList<>();

        items.add(MultiSelectDialog.createEditItem());
        items.add(MultiSelectDialog.createDeleteItem());

        MultiSelectDialog dialog = new MultiSelectDialog(this, items);

        dialog.setOnItemSelectedListener(new MultiSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MultiSelectDialog.Item item) {
                switch (item.id) {
                    // The delete item asks for confirmation first.
                    case MultiSelectDialog.ID_DELETE:
                        createDialogBuilder(ActivityPublishContent.this)
                                .title(getString(R.string.content_publish_delete_photos_tips))
                                .positiveText(R.string.confirm)
                                .negativeText(R.string.cancel)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        if (DialogAction.POSITIVE == which) {
                                            //确认删除
                                            // Changed in place: the drag callback holds this same list.
                                            ArrayList<PhotoEditItem> kept = collectNonEmptyItems();
                                            ActivityPublishContent.this.items.clear();
                                            ActivityPublishContent.this.items.addAll(kept);
                                            ActivityPublishContent.this.items.remove(position);
                                            // Deleting from a full list of 9 brings it to 8, so
                                            // the add slot comes back.
                                            if (ActivityPublishContent.this.items.size() < 9) {
                                                ActivityPublishContent.this.items.add(new PhotoEditItem());  // 在最后添加一个空 item, 用于添加照片
                                            }
                                            photoAdapter.replaceItems(ActivityPublishContent.this.items);
                                            photoAdapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                        } else if (DialogAction.NEGATIVE == which) {
                                            //取消删除
                                            dialog.dismiss();
                                        }
                                    }
                                }).show();
                        break;
                    case MultiSelectDialog.ID_EDIT: { // 编辑图片
                        // The editor receives the draft with photos only, opened at the tapped
                        // position.
                        draft.setPhotos(collectNonEmptyItems());
                        String val = PublishData.toJson(draft).toString();

                        startActivity(Navigator.getEditPhotosIntent(ActivityPublishContent.this, val, position));
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onAddClick() {
        ArrayList<ImageItem> imageList = new ArrayList<>();

        for (PhotoEditItem dataItem : items) {
            ImageItem imageItem = dataItem.getImageItem();

            if (imageItem != null && !TextUtils.isEmpty(imageItem.path)) {
                imageList.add(dataItem.getImageItem());
            }
        }
        draft.setPhotos(collectNonEmptyItems());

        String val = PublishData.toJson(draft).toString();
        Intent intent = Navigator.getImagePickerIntent(this, 9, 0, val);
        intent.putExtra("OPEN_FOR_EDIT", true);    //设置图片带编辑标识
        startActivity(intent);
    }

    @Override
    protected void onNavigationBack() {
        onBackPressed();
    }

    @Override
    public void onSearchClicked() {
        Intent intent = new Intent(this, ActivityLocationSearch.class);

        intent.putExtra("search_lat", latitude);
        intent.putExtra("search_lng", longitude);
        startActivityForResult(intent, 292);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 291) {
            if (resultCode == RESULT_OK) {
                onImagesPicked(data);
            }
        } else if (requestCode == 292) {
            if (resultCode == RESULT_OK && data != null) {
                String selectedPOI = data.getStringExtra("query_suggest");

                try {
                    // The search returns the chosen place as a JSON string; a value that does not
                    // parse leaves the current site unchanged.
                    onLocationSelected(new ItemList.Item(new JSONObject(selectedPOI)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        createDialogBuilder(this)
                .title(getString(R.string.dlg_exit_add_label))
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (DialogAction.POSITIVE == which) {
                            //保存草稿
                            saveDraft();
                            dialog.dismiss();
                            startActivity(Navigator.getMainIntent(ActivityPublishContent.this));
                        } else if (DialogAction.NEGATIVE == which) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fl_add_location) {
            onSearchClicked();
        } else if (id == R.id.tv_save_to_album) {
            saveToAlbumText.setSelected(!saveToAlbumText.isSelected());
        } else if (id == R.id.btn_content_publish) {
            publish();
        } else if (id == R.id.iv_location_clear) {
            clearLocation();
        } else if (id == R.id.iv_share_wechat) {
            toggleShareTarget(wechatShare, "wechat");
        } else if (id == R.id.iv_share_wechat_circle) {
            toggleShareTarget(wechatCircleShare, "wechat_circle");
        } else if (id == R.id.iv_share_qq) {
            toggleShareTarget(qqShare, "qq");
        } else if (id == R.id.iv_share_qzone) {
            toggleShareTarget(qzoneShare, "qqzone");
        } else if (id == R.id.iv_share_sina) {
            toggleShareTarget(sinaShare, "sina_weibo");
        } else if (id == R.id.view_shadow) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            // toggleSoftInput with HIDE_NOT_ALWAYS is used here because the shadow is only shown
            // while the keyboard is up.
            manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (id == R.id.click_to_play) {
            // The preview is started only after the blur finishes, with the video path, the cover
            // as a file URI and the aspect ratio.
            ActivityBlurManager.getInstance().setOverlayAlpha(26)
                    .startBlur(this, new ActivityBlurManager.BlurCallback() {
                        @Override
                        public void onBlurComplete() {
                            VideoClip video = draft.getVideo();

                            ActivityVideoPreview.start(ActivityPublishContent.this, video.getVideoPath(),
                                    "file://" + video.getCoverPath(),
                                    video.getVideoAspectRatio()
                            );
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrescoImageLoader.getInstance().clearCache();
        setContentView(R.layout.activity_publish_content);
        loadDraft();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // locationService is null if the activity ends before initLocation runs.
        if (locationService != null) {
            locationService.stopLocating();
            locationService.onEvent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveDraft();
    }
}
