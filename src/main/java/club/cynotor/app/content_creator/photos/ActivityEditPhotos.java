/*
 * Hosts the photo editing screen. It parses the publish payload from the launching intent, builds
 * the list of filter presets, and shows the photos in a swipeable pager whose pages do the
 * rendering. A bottom tab switches between the filter list, the crop and colour panel, and a label
 * hint. Each adjustment follows one cycle: a *Started callback locks the pager, records the
 * current page's value as a baseline and animates the header away; *Changed callbacks push live
 * values to that page; onAdjustResult then keeps or restores the baseline through the matching
 * restore method. The next button has the pager adapter write the edits into the publish data and
 * hands it as JSON to the publishing screen.
 */
package club.cynotor.app.content_creator.photos;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.LabelTipsView;
import club.cynotor.app.content_creator.controllers.STBottomTab;
import club.cynotor.app.content_creator.controllers.STColorSizeLayout;
import club.cynotor.app.content_creator.controllers.STFilterLayout;
import club.cynotor.app.content_creator.controllers.STPhotoViewPager;
import club.cynotor.app.content_creator.controllers.filter.FilterConfig;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.photos.tips.TipAddLabelView;
import club.cynotor.app.content_creator.photos.tips.TipMorePhotosView;
import club.cynotor.app.content_creator.publish.ActivityPublishContent;
import club.cynotor.app.core.runtime.net.download.BatchDownloadListener;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.content.model.CropConfig;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.image.FrescoImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 照片编辑
 */
public class ActivityEditPhotos extends ToolbarActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, STBottomTab.OnIndicatorActionListener, STColorSizeLayout.ColorSizeActionListener, STFilterLayout.FilterActionListener {

    /**
     * Which adjust panel is open. Each *Started callback sets it, and onAdjustResult reads it to
     * pick the restore method.
     */
    private enum AdjustMode {
        kAdjustFilter,
        kAdjustCrop,
        kAdjustBrightness,
        kAdjustContrast,
        kAdjustSaturation,
        kAdjustSharpness
    }

    /**
     * Photos from the parsed publish data, in pager order. selectedIndex indexes into this list
     * and follows the pager through onPageSelected.
     */
    private ArrayList<PhotoEditItem> photos;
    private PhotoPagerAdapter pagerAdapter;
    private STPhotoViewPager photoPager;
    private int selectedIndex;                  //当前选中的index

    //顶部
    private FrameLayout backLayout;
    private TextView titleView;
    private TextView nextView;

    //下面切换
    private STFilterLayout filterLayout;
    private STColorSizeLayout colorSizeLayout;
    private TextView addLabelTipView;
    private STBottomTab bottomTab;

    //提示
    private TipMorePhotosView morePhotosTip;
    private TipAddLabelView addLabelTip;

    /**
     * Baselines read from the current page's model when an adjust panel opens. On cancel, the
     * restore methods push them back to the page and the slider; on apply, they take the slider's
     * value.
     */
    private int filterPercent;
    private int brightness;
    private int contrast;
    private int sharpness;
    private int saturation;

    private AdjustMode adjustMode;

    private PublishData publishContent = new PublishData();

    /**
     * Position in filters of each photo's chosen preset, keyed by the hashCode of the photo's
     * path. A missing key reads as 0, the first preset, because SparseIntArray.get defaults to 0.
     */
    private SparseIntArray filterIndexes = new SparseIntArray();
    private ArrayList<FilterPreset> filters = new ArrayList<>();

    /**
     * Copy of the current page's crop, taken in onCropStarted so that cancel can reinstate it
     * after the page has been edited.
     */
    private CropConfig cropParams = new CropConfig();


    /**
     * Closes the filter adjust panel. Apply keeps the slider's current percent as the new
     * baseline. Cancel pushes the percent saved in onFilterAdjustStarted back to both the page and the
     * slider.
     */
    private void restoreFilter(boolean apply) {
        //滤镜
        titleView.setText(getString(R.string.photo_edit_title, selectedIndex+1, photos.size()));
        animateControls(false);
        filterLayout.showFilterList();

        if (apply) {
            //锁定
            filterPercent = filterLayout.getPercent();
        } else {
            //取消到之前滤镜，要把选中的滤镜恢复到原来的值
            pagerAdapter.getPage(selectedIndex).setFilterAlpha(filterPercent);
            filterLayout.setPercent(filterPercent);
        }

    }

    /**
     * Crop mode is left first, with apply passed so the page can keep or drop its edits. Only then
     * is the page's crop copied into cropParams on apply, or cropParams written back to the page
     * on cancel.
     */
    private void restoreCrop(boolean apply) {

        titleView.setText(getString(R.string.photo_edit_title, selectedIndex+1, photos.size()));
        animateControls(false);
        colorSizeLayout.closeCropPanel();

        pagerAdapter.getPage(selectedIndex).exitCropMode(apply);

        if (apply) {
            //应用裁剪
            CropConfig poseCrop = pagerAdapter.getPage(selectedIndex).getPhotoModel().getCropConfig();
            cropParams.copyFrom(poseCrop);

        } else {
            pagerAdapter.getPage(selectedIndex).setCropConfig(cropParams);
        }
    }

    /**
     * Follows the same apply/cancel pattern as restoreFilter for brightness; the contrast,
     * sharpness and saturation methods below repeat it with their own getters and setters.
     */
    private void restoreBrightness(boolean apply) {

        titleView.setText(getString(R.string.photo_edit_title, selectedIndex+1, photos.size()));
        animateControls(false);

        colorSizeLayout.closeProgressPanel();

        if (apply) {
            brightness = colorSizeLayout.getBrightness();
        } else {
            pagerAdapter.getPage(selectedIndex).setAdjustBrightness(brightness);
            colorSizeLayout.setBrightnessPercent(brightness);

        }
    }

    private void restoreContrast(boolean apply) {
        titleView.setText(getString(R.string.photo_edit_title, selectedIndex+1, photos.size()));
        animateControls(false);
        colorSizeLayout.closeProgressPanel();

        if (apply) {
            contrast = colorSizeLayout.getContrast();
        } else {
            pagerAdapter.getPage(selectedIndex).setAdjustContrast(contrast);
            colorSizeLayout.setContrastPercent(contrast);

        }
    }

    private void restoreSharpness(boolean apply) {
        titleView.setText(getString(R.string.photo_edit_title, selectedIndex+1, photos.size()));
        animateControls(false);
        colorSizeLayout.closeProgressPanel();

        if (apply) {
            sharpness = colorSizeLayout.getSharpness();
        } else {
            pagerAdapter.getPage(selectedIndex).setAdjustSharpness(sharpness);
            colorSizeLayout.setSharpnessPercent(sharpness);
        }
    }

    private void restoreSaturation(boolean apply) {
        titleView.setText(getString(R.string.photo_edit_title, selectedIndex+1, photos.size()));
        animateControls(false);
        colorSizeLayout.closeProgressPanel();
        if (apply) {
            saturation = colorSizeLayout.getSaturation();
        } else {
            pagerAdapter.getPage(selectedIndex).setAdjustSaturation(saturation);
            colorSizeLayout.setSaturationPercent(saturation);
        }
    }

    /**
     * 显示或隐藏 头部 的操作
     */
    private void setControlsVisibility(int visiable) {
        nextView.setVisibility(visiable);
        backLayout.setVisibility(visiable);
    }

    /**
     * With show true, plays the slide-up and fade-out used when an adjust panel opens; with false,
     * the reverse. The visibility swap waits for the fade to end, so the header is hidden and the
     * confirm bar shown only after the fade has played, and the tab bar returns only after the
     * fade-in.
     */
    private void animateControls(final boolean show) {
        //移动动画
        final TranslateAnimation trans = (TranslateAnimation) AnimationUtils.loadAnimation(this, show ? R.anim.anim_translate_up : R.anim.anim_translate_down);

        //头部隐藏显示动画
        final AlphaAnimation animation = (AlphaAnimation) AnimationUtils.loadAnimation(this, show ? R.anim.anim_alpha_out : R.anim.anim_alpha_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (show) {
                    setControlsVisibility(View.GONE);
                    bottomTab.showConfirmBar();
                } else {
                    setControlsVisibility(View.VISIBLE);
                    bottomTab.showTabBar();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // One AlphaAnimation instance drives both header views and the tab bar, so all three fade
        // in step.
        nextView.startAnimation(animation);
        backLayout.startAnimation(animation);
        bottomTab.animateTabs(animation, trans);


    }

    private void initViews() {
        backLayout = (FrameLayout) findViewById(R.id.fl_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        nextView = (TextView) findViewById(R.id.tv_next);

        pagerAdapter = new PhotoPagerAdapter(this, getSupportFragmentManager(), photos);
        photoPager = (STPhotoViewPager) findViewById(R.id.vp_content_photos);
        photoPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive while swiping.
        photoPager.setOffscreenPageLimit(2);
        // The page-change listener is only added further down, so this starting selection never
        // reaches onPageSelected. That is why the title and the filter list are set by hand just
        // below.
        photoPager.setCurrentItem(selectedIndex); //设置默认的选中

        filterLayout = (STFilterLayout) findViewById(R.id.fl_filter);

        if (photos != null && !photos.isEmpty()) {
            titleView.setText(getString(R.string.photo_edit_title, this.selectedIndex+1, photos.size()));

            // Reads the saved filter of the starting photo; a path with no entry yields 0.
            int filterIndex = filterIndexes.get(photos.get(this.selectedIndex).getImageItem().path.hashCode());
            // The filter layout receives the photo itself only when there is exactly one photo;
            // otherwise it gets null.
            PhotoEditItem firstPhoto = photos.size() == 1 ? photos.get(0) : null;

            filterLayout.setFilters(firstPhoto, filterIndex, filters);

        }

        colorSizeLayout = (STColorSizeLayout) findViewById(R.id.st_ll_color_size);
        addLabelTipView = (TextView) findViewById(R.id.tv_add_label_tip);

        addLabelTipView.setText(Html.fromHtml(getString(R.string.photo_edit_add_label_tip)));
        bottomTab = (STBottomTab) findViewById(R.id.fl_indicator);

        // 提示
        morePhotosTip = (TipMorePhotosView) findViewById(R.id.iv_more_photos_tip);
        addLabelTip = (TipAddLabelView) findViewById(R.id.iv_add_label_tip);

        nextView.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        photoPager.addOnPageChangeListener(this);

        colorSizeLayout.setIColorSizeActionListener(this);
        filterLayout.setIFilterActionListener(this);
        bottomTab.setOnIndicatorActionListener(this);
        bottomTab.selectTab(0);

        showSlideTips();
        doInitLabels();

    }

    private void showSlideTips() {
        // The swipe hint needs two or more photos. It shows once, after 1000 ms, and the
        // preference flag set to 1 stops it from showing again.
        if (photos == null || photos.size() < 2) {
            return;
        }

        boolean tipShow = AppContext.getDefaultPreference().getInt("edit_photos_slide_tips", 0) == 1;
        if (!tipShow) {
            morePhotosTip.showAfter(1000);
            AppContext.getDefaultPreference().putInt("edit_photos_slide_tips", 1);
        }
    }

    private void showAddLabelTips() {

        // Shown at most once, because the flag is written right after showing.
        boolean tipShow = AppContext.getDefaultPreference().getInt("edit_photos_add_label_tips", 0) == 1;

        if (!tipShow) {
            addLabelTip.show();
            AppContext.getDefaultPreference().putInt("edit_photos_add_label_tips", 1);
        }
    }



    //标签提示
    private void doInitLabels() {

        // The key defaults to 1, so the full-size label overlay is added to the root view unless a
        // value other than 1 is stored.
        boolean addLabelTipsShow = AppContext.getDefaultPreference().getInt("activity_add_label_tips", 1) == 1;

        if (!addLabelTipsShow) {
            return;
        }

        LabelTipsView labelTips = new LabelTipsView(this);
        getRootView().addView(labelTips, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * The loading indicator stays up until the adapter calls back. The callback marks the content
     * as an image post, passes it as JSON under "publish_content" and finishes this screen, so
     * going back from the publish screen does not return here.
     */
    private void publish() {
        showLoading();

        pagerAdapter.savePublishContent(publishContent, new PhotoPagerAdapter.PublishCallback() {
            @Override
            public void onPublished(PublishData content) {
                hideLoading();
                Intent intent = new Intent(ActivityEditPhotos.this, ActivityPublishContent.class);
                content.setMediaType(MediaType.kImage);
                intent.putExtra("publish_content", PublishData.toJson(content).toString());
                startActivity(intent);
                finish();
            }
        });

    }

    private void hideMorePhotosTip() {
        morePhotosTip.release();
    }
    /**
     * Returns the preset whose presetName equals name, or the first preset when none matches. It
     * returns null only when the list is empty.
     */
    public FilterPreset findFilter(String name) {
        if (filters != null) {
            if (!filters.isEmpty()) {
                for (FilterPreset fp : filters) {
                    if (fp.presetName.equals(name)) {
                        return fp;
                    }
                }
                return filters.get(0);
            }
        }

        return null;
    }

    /**
     * Sets the crop ratio on the colour and size panel; onPageSelected calls it to match the newly
     * shown page.
     */
    public void setSliderPercent(float percent) {
        colorSizeLayout.setCropRatio(percent);
    }

    public void hideAddLabelTip() {
        addLabelTip.release();
    }

    /**
     * Tab indexes are 0 for filters, 1 for colour and size, and 2 for labels, matching
     * onTabSelected.
     */
    public boolean isAddLabelSelected() {
        return bottomTab.getCurrentIndex() == 2;
    }



    public boolean isFilterSelected() {
        return bottomTab.getCurrentIndex() == 0;
    }

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fl_back) {
            onBackPressed();
        } else if (v.getId() == R.id.tv_next) {
            publish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrescoImageLoader.getInstance().clearCache();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_photos);

        // Must run before initViews, which reads the photos, selectedIndex, filters and
        // filterIndexes that it fills.
        loadPublishContent();
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        filterLayout.resetFilters();
    }

    @Override
    protected void onInitViews() {
        View decorView = getWindow().getDecorView();
        // From Lollipop on, the layout extends under a transparent status bar; older versions only
        // get the fullscreen flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            this.getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void loadPublishContent() {
        String bundleContent = getIntent().getStringExtra("publish_content");

        // A missing or malformed payload is caught and printed, which leaves publishContent as the
        // PublishData created at its field.
        try {
            JSONObject json = new JSONObject(bundleContent);
            publishContent = new PublishData(json);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // 初始化图片
        photos = publishContent.getPhotos();

        HashMap<String, Integer> nameFilters = new HashMap<String, Integer>();

        // Only presets that pass isOk() are kept. Each one starts loading its images with no
        // listener, and nameFilters records its position in filters. For example, configs A,
        // invalid, B give filters [A, B] and nameFilters {A: 0, B: 1}.
        JSONArray filterJsonArray = FilterConfig.getFilterConfig();
        if (filterJsonArray != null && filterJsonArray.length() > 0) {
            int len = filterJsonArray.length();
            for (int i = 0; i < len; i ++) {
                JSONObject fJson = filterJsonArray.optJSONObject(i);
                FilterPreset fp = new FilterPreset(fJson);
                if (fp.isOk()) {
                    fp.loadImages((BatchDownloadListener) null);
                    filters.add(fp);

                    nameFilters.put(fp.presetName, filters.size() - 1);

                }
            }
        }

        // Each photo gets the position of its saved filter name, or 0 when the name is empty or
        // not among the kept presets.
        for (PhotoEditItem item : photos) {
            String filterName = item.getFilterName();
            int filterIndex = 0;
            if (!TextUtils.isEmpty(filterName)) {

                Integer presetIndex = nameFilters.get(filterName);
                if (presetIndex != null) {
                    filterIndex = presetIndex;
                }
            }

            filterIndexes.put(item.getImageItem().path.hashCode(), filterIndex);
        }



        // Defaults to 0 when the extra is absent.
        selectedIndex = getIntent().getIntExtra("selected_index", 0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // Any scroll movement dismisses the swipe hint.
        hideMorePhotosTip();
    }

    @Override
    public void onPageSelected(int position) {
        titleView.setText(getString(R.string.photo_edit_title, position+1, photos.size()));

        this.selectedIndex = position;

        PhotoEditFragment editor = pagerAdapter.getPage(this.selectedIndex);

        // The crop slider takes the new page's crop ratio, and the other pages are released. The
        // photo's stored filter is then selected in the list, and the page's current filter is
        // reapplied.
        float cropRatio = editor.getPhotoModel().getCropConfig().getCropRatio();
        setSliderPercent(cropRatio);


        pagerAdapter.releaseOthers(position);

        PhotoEditItem photoEditItem = photos.get(position);
        int filterIndex = filterIndexes.get(photoEditItem.getImageItem().path.hashCode());
        filterLayout.selectFilter(photoEditItem, filterIndex);
        pagerAdapter.applyFilter(selectedIndex, editor.getCurrentFilter());

    }

    @Override
    public void onTabSelected(int index) {
        // Shows exactly one of the three bottom panels. Tabs 0 and 1 also dismiss the label hint,
        // and tabs 1 and 2 dismiss the swipe hint.
        if (index == 0) {
            filterLayout.setVisibility(View.VISIBLE);
            addLabelTipView.setVisibility(View.GONE);
            colorSizeLayout.setVisibility(View.GONE);
            hideAddLabelTip();
        } else if (index == 2) {
            addLabelTipView.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.GONE);
            colorSizeLayout.setVisibility(View.GONE);
            showAddLabelTips();
            hideMorePhotosTip();
        } else if (index == 1) {
            colorSizeLayout.setVisibility(View.VISIBLE);
            filterLayout.setVisibility(View.GONE);
            addLabelTipView.setVisibility(View.GONE);
            hideAddLabelTip();
            hideMorePhotosTip();
        }
    }

    @Override
    public void onFilterAdjustStarted(FilterPreset filterPreset) {
        // Paging stays locked while a panel is open, so the edits land on the page whose baseline
        // was saved; onAdjustResult unlocks it.
        setPagerScrollable(false);
        adjustMode = AdjustMode.kAdjustFilter;
        titleView.setText(filterPreset.presetName);
        animateControls(true);

        // The baseline comes from the page model and is pushed into the slider, so the slider
        // opens at the photo's current strength.
        filterPercent = pagerAdapter.getPage(this.selectedIndex).getPhotoModel().getFilterPercent();
        filterLayout.setPercent(filterPercent);
    }

    public void setPagerScrollable(boolean scrollable) {
        photoPager.setCanScrollable(scrollable);
    }


    @Override
    public void onCropStarted() {
        setPagerScrollable(false);
        adjustMode = AdjustMode.kAdjustCrop;
        titleView.setText(getString(R.string.crop));
        animateControls(true);
        // Crop mode is entered before the page's crop is copied into cropParams as the cancel
        // snapshot.
        pagerAdapter.getPage(this.selectedIndex).enterCropMode();

        CropConfig poseCrop = pagerAdapter.getPage(this.selectedIndex).getPhotoModel().getCropConfig();
        cropParams.copyFrom(poseCrop);
    }

    @Override
    public void onCropRatioChanged(float ratio) {
        PhotoEditFragment editor = pagerAdapter.getPage(this.selectedIndex);
        CropConfig crop = editor.getPhotoModel().getCropConfig();
        float cropRatio = crop.getCropRatio();
        // The page's aspect ratio changes only when the panel reports a value that differs by
        // exact float comparison, so choosing the same ratio again leaves the crop untouched.
        if (cropRatio != ratio) {
            pagerAdapter.getPage(this.selectedIndex).setAspectRatio(ratio);
        }
    }

    @Override
    public void onBrightnessStarted() {
        setPagerScrollable(false);
        adjustMode = AdjustMode.kAdjustBrightness;
        titleView.setText(getString(R.string.brightness));
        animateControls(true);
        // The baseline is read from the page's colour style and shown on the slider; the contrast,
        // sharpness and saturation starters below do the same.
        brightness = pagerAdapter.getPage(this.selectedIndex).getPhotoModel().getColorStyle().getBrightness();
        colorSizeLayout.setBrightnessPercent(brightness);
    }

    @Override
    public void onContrastStarted() {
        setPagerScrollable(false);
        adjustMode = AdjustMode.kAdjustContrast;
        titleView.setText(getString(R.string.contrast));
        animateControls(true);
        contrast = pagerAdapter.getPage(this.selectedIndex).getPhotoModel().getColorStyle().getContrast();
        colorSizeLayout.setContrastPercent(contrast);
    }

    @Override
    public void onSharpnessStarted() {
        setPagerScrollable(false);
        adjustMode = AdjustMode.kAdjustSharpness;
        titleView.setText(getString(R.string.sharpness));
        animateControls(true);
        sharpness = pagerAdapter.getPage(this.selectedIndex).getPhotoModel().getColorStyle().getSharpness();
        colorSizeLayout.setSharpnessPercent(sharpness);
    }

    @Override
    public void onSaturationStarted() {
        setPagerScrollable(false);
        adjustMode = AdjustMode.kAdjustSaturation;
        titleView.setText(getString(R.string.saturation));
        animateControls(true);
        saturation = pagerAdapter.getPage(this.selectedIndex).getPhotoModel().getColorStyle().getSaturation();
        colorSizeLayout.setSaturationPercent(saturation);
    }

    @Override
    public void onFilterProgressChanged(int progress) {
        // Live preview only; filterPercent keeps the baseline until the panel is applied or
        // cancelled.
        pagerAdapter.getPage(this.selectedIndex).setFilterAlpha(progress);
    }

    @Override
    public void onFilterApplied(FilterPreset filter, int position) {
        PhotoEditItem photoEditItem = photos.get(this.selectedIndex);
        // The chosen position is stored under the photo's path hash so that onPageSelected can
        // reselect this filter when the user swipes back.
        filterIndexes.put(photoEditItem.getImageItem().path.hashCode(), position);
        pagerAdapter.applyFilter(this.selectedIndex, filter);
    }

    /**
     * Must follow one of the *Started callbacks. adjustMode is null until
     * then, and switching on null throws.
     */
    @Override
    public void onAdjustResult(boolean apply) {

        // Paging is unlocked before the panel-specific restore runs.
        setPagerScrollable(true);

        switch (adjustMode) {
            case kAdjustFilter:
                restoreFilter(apply);
                break;
            case kAdjustCrop:
                restoreCrop(apply);
                break;
            case kAdjustBrightness:
                restoreBrightness(apply);
                break;
            case kAdjustContrast:
                restoreContrast(apply);
                break;
            case kAdjustSharpness:
                restoreSharpness(apply);
                break;
            case kAdjustSaturation:
                restoreSaturation(apply);
                break;
        }
    }

    @Override
    public void onBrightnessChanged(int percent) {
        // Live preview; the brightness field keeps the baseline until onAdjustResult.
        pagerAdapter.getPage(this.selectedIndex).setAdjustBrightness(percent);
    }

    @Override
    public void onContrastChanged(int percent) {
        pagerAdapter.getPage(this.selectedIndex).setAdjustContrast(percent);
    }

    @Override
    public void onSharpnessChanged(int percent) {
        pagerAdapter.getPage(this.selectedIndex).setAdjustSharpness(percent);
    }

    @Override
    public void onSaturationChanged(int percent) {
        pagerAdapter.getPage(this.selectedIndex).setAdjustSaturation(percent);
    }

    @Override
    public void onCropRotate() {
        // Each call turns the current page's crop a quarter turn, by -90 degrees.
        pagerAdapter.getPage(this.selectedIndex).rotateCrop(-90);
    }
}
