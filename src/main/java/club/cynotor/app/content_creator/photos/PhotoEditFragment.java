/*
 * Edits one photo: it rebuilds its own PhotoEditItem from JSON, loads the cropped image through
 * ImageLoader with itself as the decoder, and shows it in a GPU photo view inside a layout that
 * also holds label groups. Each filter or color change calls requestPreviewUpdate, which filters
 * cropBitmap on a serial worker and swaps the result into the view on the main thread; cropLock
 * guards cropBitmap between the two threads. Crop mode swaps the photo layout for a crop view that
 * shows a downsampled thumbnail, and saving writes the crop back to the model and re-filters.
 * Labels are edited in a separate activity opened with request code 111, whose result adds,
 * replaces or removes a group in both the layout and the model.
 */
package club.cynotor.app.content_creator.photos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.STGPUPhotoView;
import club.cynotor.app.content_creator.controllers.STPhotoLayout;
import club.cynotor.app.content_creator.controllers.blur.ActivityBlurManager;
import club.cynotor.app.content_creator.controllers.crop.CropConfigsListener;
import club.cynotor.app.content_creator.controllers.crop.CropHelper;
import club.cynotor.app.content_creator.controllers.crop.STCropImageView;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.controllers.filter.FilterProcessor;
import club.cynotor.app.core.content.model.CropConfig;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.overlay.ArrowDirection;
import club.cynotor.app.core.content.overlay.LabelGroupView;
import club.cynotor.app.core.content.overlay.LabelList;
import club.cynotor.app.core.content.overlay.OverlayView;
import club.cynotor.app.core.runtime.ClickThrottle;
import club.cynotor.base.image.BitmapDecoder;
import club.cynotor.base.image.ImageLoader;
import club.cynotor.base.thread.SerialWorkerThread;
import club.cynotor.base.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoEditFragment extends Fragment implements STGPUPhotoView.PhotoViewClickListener, CropConfigsListener, ImageLoader.LoadCallback, BitmapDecoder {

    private PhotoEditItem photoModel;
    private ActivityEditPhotos editActivity;
    private STPhotoLayout photoLayout;
    private STGPUPhotoView photoView;
    private STCropImageView cropView;

    /**
     * Downsampled copy of the uncropped source, loaded lazily by getThumbnail for crop mode only
     * and recycled when crop mode exits or the image loads.
     */
    private Bitmap thumbnail = null;
    /**
     * Cropped but unfiltered bitmap; it is shown during a long press and is the input to every
     * filtered preview.
     */
    private Bitmap cropBitmap = null;
    /**
     * Filtered preview currently set on photoView; onResult recycles the previous one before it is
     * replaced.
     */
    private Bitmap filteredBitmap = null;
    /**
     * Set on the first onResume and cleared in onDestroyView, so a recreated view loads the image
     * again, while a plain resume does not.
     */
    private boolean loaded = false;
    private int photoIndex;
    private FilterPreset currentFilter;
    private LabelGroupView currentLabelGroup;
    private LabelList labelInfo;
    /**
     * Id returned by SerialWorkerThread.submit while a preview task is running; -1 means no task
     * is running.
     */
    private int previewTaskId = -1;
    /**
     * Records that a preview was requested while a task was running, so several requests collapse
     * into one rerun.
     */
    private boolean previewPending = false;
    /**
     * Handoff slot: the worker posts its result here, and onResult moves it into filteredBitmap.
     */
    private Bitmap pendingPreview = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the worker uses it to hand
     * its result back.
     */
    private Handler handler = new Handler();
    // Guards cropBitmap, which the preview worker reads and the main thread replaces or recycles.
    private final Object cropLock = new Object();

    // 回调接口,返回activity之后如果papGroup不为空,就更新label,
    // 否则加入新的label_group.
    private LabelGroupView.OnLabelClickListener labelClickListener = new LabelGroupView.OnLabelClickListener() {
        // Reads labels by position: the first label's name becomes the description and the
        // second's the location, whatever their types.
        @Override
        public void onLabelGroupEdit(LabelGroupView view) {
            if (isHostReady()) {
                currentLabelGroup = view;
                labelInfo = view.getLabelGroupModel();
                List<LabelList.Label> labels = photoLayout.findModelByView(view).getLabels();
                String labelDesc = "";
                String labelLocation = "";

                if (labels != null) {
                    if (labels.size() > 0) {
                        labelDesc = labels.get(0).getName();
                        if (labels.size() > 1) {
                            labelLocation = labels.get(1).getName();
                        }
                    }
                }
                openLabelEditor(labelDesc, labelLocation);
            }
        }

        // Unlike onLabelGroupEdit, this picks labels by type, so order does not matter; if two
        // labels share a type, the later one wins.
        @Override
        public void onLabelClick(LabelGroupView view, OverlayView overlayView, int index) {
            if (isHostReady()) {
                currentLabelGroup = view;
                List<LabelList.Label> labels = photoLayout.findModelByView(view).getLabels();
                String labelDesc = "";
                String labelLocation = "";

                if (labels != null && labels.size() > 0) {
                    for (LabelList.Label label : labels) {
                        if (label.getType().equals("travel_tag")) {
                            labelDesc = label.getName();
                        } else if (label.getType().equals("travel_site")) {
                            labelLocation = label.getName();
                        }
                    }
                }
                labelInfo = view.getLabelGroupModel();
                openLabelEditor(labelDesc, labelLocation);
            }
        }

        @Override
        public void onLabelLongClick(LabelGroupView view) {
        }
    };

    /**
     * While a label group is dragged, the host pager is locked so the drag does not swipe to
     * another photo; scrolling is re-enabled on release.
     */
    private LabelGroupView.OnLabelGroupScrollListener labelScrollListener = new LabelGroupView.OnLabelGroupScrollListener() {
        @Override
        public void onScrollStart(LabelGroupView labelGroupView, float px, float py) {
            if (isHostReady()) {
                photoLayout.setLabelGroupOffset(labelGroupView, px, py);
                ((ActivityEditPhotos) getActivity()).setPagerScrollable(false);
            }
        }

        @Override
        public void onScrollEnd(LabelGroupView labelGroupView) {
            if (isHostReady()) {
                ((ActivityEditPhotos) getActivity()).setPagerScrollable(true);
            }
        }
    };

    /**
     * The photo goes into the arguments as JSON under "content_photo", and onActivityCreated
     * parses it into a new PhotoEditItem, so the fragment edits its own copy and not the caller's
     * object.
     */
    public static PhotoEditFragment newInstance(PhotoEditItem photo, int index) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        Bundle data = new Bundle();
        JSONObject json = PhotoEditItem.toJson(photo);
        data.putString("content_photo", json.toString());
        data.putInt("index", index);
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * A null currentLabelGroup tells updateLabels to create a new group; x and y are fractions of
     * the photo view size, computed in onPhotoClick.
     */
    private void startNewLabel(float x, float y) {
        currentLabelGroup = null;
        labelInfo = new LabelList();
        labelInfo.setPercentX(x);
        labelInfo.setPercentY(y);
        openLabelEditor("", "");
    }

    /**
     * A group whose x lies beyond 0.67 (the right third) gets left-pointing arrows, and any other
     * group gets right-pointing ones. For example, x = 0.8 with two labels gives LEFT_TOP and
     * LEFT_BOTTOM, while x = 0.5 gives RIGHT_TOP and RIGHT_BOTTOM. A list with no labels or more
     * than three labels keeps its directions unchanged.
     */
    private void assignLabelPositions(float x, List<LabelList.Label> labels) {
        //配置label_group中每个label的方向
        boolean left = x > 0.67F;
        switch (labels.size()) {
            case 1:
                if (left) {
                    labels.get(0).setDirection(ArrowDirection.LEFT_TOP.getValue());
                } else {
                    labels.get(0).setDirection(ArrowDirection.RIGHT_TOP.getValue());
                }
                break;
            case 2:
                if (left) {
                    labels.get(0).setDirection(ArrowDirection.LEFT_TOP.getValue());
                    labels.get(1).setDirection(ArrowDirection.LEFT_BOTTOM.getValue());
                } else {
                    labels.get(0).setDirection(ArrowDirection.RIGHT_TOP.getValue());
                    labels.get(1).setDirection(ArrowDirection.RIGHT_BOTTOM.getValue());
                }
                break;
            case 3:
                if (left) {
                    labels.get(0).setDirection(ArrowDirection.LEFT_TOP.getValue());
                    labels.get(1).setDirection(ArrowDirection.LEFT_CENTER.getValue());
                    labels.get(2).setDirection(ArrowDirection.LEFT_BOTTOM.getValue());
                } else {
                    labels.get(0).setDirection(ArrowDirection.RIGHT_TOP.getValue());
                    labels.get(1).setDirection(ArrowDirection.RIGHT_CENTER.getValue());
                    labels.get(2).setDirection(ArrowDirection.RIGHT_BOTTOM.getValue());
                }
                break;
        }
    }

    private void openLabelEditor(final String labelDesc, final String labelLocation) {
        // 实现图片blur动画，并做节流
        if (ClickThrottle.isAllowed(System.currentTimeMillis(), 1)) {
            // The editor is started from the fragment, not the activity, so the result with code
            // 111 comes back to this fragment's onActivityResult; the current texts are passed as
            // prefill extras.
            ActivityBlurManager.getInstance().startBlur(editActivity, new ActivityBlurManager.BlurCallback() {
                @Override
                public void onBlurComplete() {
                    // 切换到labels了
                    Intent intent = new Intent(editActivity, ActivityEditLabels.class);
                    intent.putExtra("label_desc", labelDesc);
                    intent.putExtra("label_location", labelLocation);
                    startActivityForResult(intent, 111);
                    editActivity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                }
            });
        }
    }

    /**
     * Builds at most two labels, a travel_tag from desc and then a travel_site from location, in
     * that order, so the first one takes the top arrow slot. It depends on labelInfo being set by
     * startNewLabel or a label click before the editor opened. For example, desc "A", an empty
     * location and x 0.8 give a single LEFT_TOP tag label.
     */
    private void updateLabels(String desc, String location, String siteId) {
        // both desc and location are empty, so do nothing
        if (TextUtils.isEmpty(desc) && TextUtils.isEmpty(location)) {
            return;
        }
        List<LabelList.Label> labels = new ArrayList<>();
        // add desc as a label if not empty
        if (!TextUtils.isEmpty(desc)) {
            LabelList.Label label = new LabelList.Label();
            label.setName(desc);
            label.setType("travel_tag");
            labels.add(label);
        }

        // add location as a label if not empty
        if (!TextUtils.isEmpty(location)) {
            LabelList.Label label = new LabelList.Label();
            label.setName(location);
            label.setSiteId(siteId);
            label.setType("travel_site");
            labels.add(label);
        }
        assignLabelPositions(labelInfo.getPercentX(), labels);

        //判断是否存在一个已有的group,没有的话加入一个新的,
        //有的话更新它.
        if (currentLabelGroup == null) {
            // New group: the labels are appended and the group is registered with both the layout
            // and the model, so it is shown and saved.
            labelInfo.getLabels().addAll(labels);
            photoLayout.addLabelGroup(labelInfo);
            photoModel.getLabelGroups().add(labelInfo);
        } else {
            // Existing group: the labels are replaced in place on the same LabelList, so the model
            // entry needs no change and only the view is rebound.
            labelInfo.getLabels().clear();
            labelInfo.getLabels().addAll(labels);
            photoLayout.setLabelGroupAdapter(currentLabelGroup, labelInfo);
        }
    }

    /**
     * Loads the photo and schedules a filtered preview once the main thread is idle.
     */
    private void loadImage() {
        // Prefers the applied path and falls back to the original image path; if both are empty,
        // no load starts, but the preview is still scheduled.
        String path = photoModel.getPhotoApplyPath();
        if (TextUtils.isEmpty(path)) {
            path = photoModel.getImageItem().path;
        }
        if (!TextUtils.isEmpty(path)) {
            // The fragment passes itself for its ImageLoader.LoadCallback and BitmapDecoder roles,
            // so the result reaches decodeBitmap and then onImageLoaded.
            ImageLoader.getInstance().load(path, this, this, this);
        }

        // load filter images after UI thread is free
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                requestPreviewUpdate();
                // Returning false removes the idle handler, so the first preview is requested only
                // once per load.
                return false;
            }
        });
    }

    private void recycleThumbnail() {
        if (thumbnail != null) {
            // The bitmap is detached from the crop view before it is recycled, so the view never
            // draws a recycled bitmap.
            cropView.setImageBitmap(null);
            thumbnail.recycle();
            thumbnail = null;
        }
    }

    private void recycleFilteredBitmap() {
        if (filteredBitmap != null) {
            filteredBitmap.recycle();
            photoView.setImageBitmap(null);
            photoView.updateShader();
            filteredBitmap = null;
        }
    }

    private void recycleCropBitmap() {
        // Taken under the lock so a preview that is filtering cropBitmap on the worker finishes
        // before the bitmap is recycled.
        synchronized (cropLock) {
            if (cropBitmap != null) {
                cropBitmap.recycle();
                cropBitmap = null;
            }
        }
    }

    private void recyclePendingBitmap() {
        if (pendingPreview != null) {
            pendingPreview.recycle();
            pendingPreview = null;
        }
    }

    /**
     * Re-crops from the current crop config after a saved crop; recycling and replacing happen
     * under one lock, so the worker sees either the old bitmap or the new one, never a recycled
     * one.
     */
    private void refreshCropBitmap() {
        synchronized (cropLock) {
            if (cropBitmap != null) {
                cropBitmap.recycle();
                cropBitmap = null;
            }
            cropBitmap = CropHelper.getInstance().cropBitmap(photoModel.getCropConfig(), true);
        }
    }

    /**
     * Always decodes the original image path, not the applied path, so crop mode works on the
     * uncropped source, scaled to CropConfig.PREVIEW_SIZE.
     */
    private Bitmap getThumbnail() {
        if (thumbnail == null) {
            String path = photoModel.getImageItem().path;
            thumbnail = BitmapUtils.loadBitmap(path, CropConfig.PREVIEW_SIZE);
        }
        return thumbnail;
    }

    private Bitmap getCropBitmap() {
        synchronized (cropLock) {
            // Re-crops when the bitmap is missing or has been recycled, so a preview requested
            // before onImageLoaded still has an input.
            if (cropBitmap == null || cropBitmap.isRecycled()) {
                cropBitmap = CropHelper.getInstance().cropBitmap(photoModel.getCropConfig(), true);
            }
            return cropBitmap;
        }
    }

    private Bitmap buildFilteredPreview() {
        // The lock is held across the whole filter pass, and Java monitors are reentrant, so the
        // nested lock in getCropBitmap does not block; the source cannot be recycled while it is
        // being read.
        synchronized (cropLock) {
            final Bitmap cropped = getCropBitmap();
            Bitmap result = FilterProcessor.getInstance().applyAdjustments(cropped, photoModel.getColorStyle(), currentFilter);
            return result;
        }
    }

    /**
     * Coalesces requests: while a task runs, later calls only set previewPending, and onResult
     * then starts one rerun that reads the latest settings. For example, three slider moves during
     * one task cause exactly one more task.
     */
    private void requestPreviewUpdate() {
        if (previewTaskId != -1) {
            previewPending = true;
            return;
        }

        previewTaskId = SerialWorkerThread.getInstance().submit(this, new Runnable() {
            @Override
            public void run() {
                final Bitmap filtered = buildFilteredPreview();
                // The worker does not touch UI fields; it posts the bitmap to the handler, and
                // onResult reads it from pendingPreview.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingPreview = filtered;
                    }
                });
            }
        }, new SerialWorkerThread.Callback() {
            @Override
            public void onResult(Object extra) {
                // The id is reset first so that the follow-up requestPreviewUpdate below can
                // submit instead of just setting the flag again.
                previewTaskId = -1;
                if (filteredBitmap != null) {
                    filteredBitmap.recycle();
                }

                filteredBitmap = pendingPreview;
                if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                    photoView.setImageBitmap(filteredBitmap);
                }

                if (previewPending) {
                    previewPending = false;
                    requestPreviewUpdate();
                }
            }
        });
    }

    /**
     * Label interactions are accepted only when the host exists and reports its add-label mode as
     * selected.
     */
    private boolean isHostReady() {
        return editActivity != null && editActivity.isAddLabelSelected();
    }

    /**
     * True only when the host exists and reports its filter mode as selected; the long-press
     * comparison depends on it.
     */
    private boolean isHostLocked() {
        return editActivity != null && editActivity.isFilterSelected();
    }

    /**
     * Adds every group stored in the model to the layout; it is called once the image has loaded.
     */
    private void showLabels() {
        for (LabelList info : photoModel.getLabelGroups()) {
            photoLayout.addLabelGroup(info);
        }
    }

    @Override
    public Bitmap decodeBitmap(String key) {
        if (photoModel == null || photoModel.getCropConfig() == null) {
            return null;
        }

        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(photoModel.getCropConfig().getFilePath())) {
            // crop image by current configures
            bitmap = CropHelper.getInstance().cropBitmap(photoModel.getCropConfig(), true);
        } else {
            // use the key as file path, then crop
            photoModel.getCropConfig().setFilePath(key);
            bitmap = CropHelper.getInstance().getCroppedBitmap(photoModel.getCropConfig(), true);
        }
        return bitmap;
    }

    @Override
    public void onLongPress() {
        if (isHostLocked()) {
            photoView.setImageBitmap(getCropBitmap());
        }
    }

    /**
     * Fits the crop frame into the crop view minus a margin of 2 × (show margin − focus margin).
     * For example, a 1000×1500 view with a 40 px margin and ratio 1.0: since 1.0 > 0.667, the
     * width is the limit and the frame is 960×960; ratio 0.5 gives 730×1460. The view must already
     * be laid out for its size to be meaningful.
     */
    public void setAspectRatio(float ratio) {
        photoModel.getCropConfig().setCropRatio(ratio);
        int viewWidth = cropView.getWidth();
        int viewHeight = cropView.getHeight();

        int margin  = (int)(2f * (getResources().getDimension(R.dimen.photo_edit_show_margin)
                        - getResources().getDimension(R.dimen.photo_edit_focus_margin)));
        int cropWidth;
        int cropHeight;
        if (ratio > viewWidth * 1f / viewHeight) {
            cropWidth = viewWidth - margin;
            cropHeight = (int)(cropWidth / ratio);
        } else {
            cropHeight = viewHeight - margin;
            cropWidth = (int)(cropHeight * ratio);
        }

        // The reedited flag is passed through and then cleared below, so a restored crop state
        // affects only the first call after onViewStateRestored.
        cropView.setCropConfig(cropWidth, cropHeight,
                photoModel.isReedited());
        photoModel.setHasInitMatrix(true);

        if (photoModel.isReedited()) {
            // reset reedited flag
            photoModel.setReedited(false);
        }
    }

    /**
     * Crop gestures are mirrored into the model immediately, not only when exitCropMode saves.
     */
    @Override
    public void onCropValuesChanged(float scale, float skewX, float skewY, float xPos, float yPos) {
        photoModel.getCropConfig().setMatrix(scale, skewX, skewY, xPos, yPos);
    }

    public void rotateCrop(int degrees) {
        if (cropView != null) {
            cropView.rotateByDegrees(degrees);
        }
    }

    @Override
    public void onPhotoClick(int x, int y) {
        editActivity.hideAddLabelTip();
        if (isHostReady()) {
            float percentX = x * 1f / photoView.getWidth();
            float percentY = y * 1f / photoView.getHeight();
            startNewLabel(percentX, percentY);
        }
    }

    @Override
    public void onImageRectChanged(RectF focusRect, RectF matrixRect) {
        photoModel.getCropConfig().setRects(focusRect, matrixRect);
    }

    public void setFilter(FilterPreset filter) {
        // A null filter keeps the current preset but still refreshes the preview.
        if (filter != null) {
            currentFilter = filter;
            photoModel.setFilterName(filter.presetName);
        }

        requestPreviewUpdate();
    }

    public void setCropConfig(CropConfig cropConfig) {
        if (cropConfig != null) {
            // Copies into the existing config object instead of replacing it, then recomputes the
            // frame for the new ratio.
            photoModel.getCropConfig().copyFrom(cropConfig);
            setAspectRatio(cropConfig.getCropRatio());
        }
    }

    @Override
    public void onImageLoaded(Object key, Bitmap image) {

        // The loaded image becomes cropBitmap; the old one is recycled unless it is the same
        // object, which avoids recycling the bitmap about to be shown.
        synchronized (cropLock) {
            if (cropBitmap != null && cropBitmap != image) {
                cropBitmap.recycle();
            }
            cropBitmap = image;
        }

        recycleThumbnail();

        // The unfiltered crop is shown until the preview scheduled by loadImage replaces it.
        photoView.setImageBitmap(cropBitmap);

        // set default slider percent
        editActivity.setSliderPercent(photoModel.getCropConfig().getCropRatio());

        showLabels();
    }

    /**
     * Both paths hide the crop view and drop the thumbnail; only a save stores the rects, re-crops
     * and re-filters.
     */
    public void exitCropMode(boolean save) {
        cropView.setVisibility(View.INVISIBLE);
        photoLayout.setVisibility(View.VISIBLE);
        if (save) {
            // input persistent parameters
            photoModel.getCropConfig().setRects(cropView.getFocusRect(), cropView.getMatrixRect());
            // update cropped shortcut bitmap
            refreshCropBitmap();
            cropView.setImageBitmap(null);
            requestPreviewUpdate();
        }

        recycleThumbnail();
    }

    @Override
    public void onLongPressEnd() {
        // Restores the filtered preview only if one exists and has not been recycled; otherwise
        // the unfiltered crop stays visible.
        if (isHostLocked() && filteredBitmap != null && !filteredBitmap.isRecycled()) {
            photoView.setImageBitmap(filteredBitmap);
        }
    }

    public void setFilterAlpha(int alpha) {
        // Stores the percent in the model and sets the intensity on the shared preset object, so
        // any other holder of that preset sees it too.
        photoModel.setFilterPercent(alpha);
        if (currentFilter != null) {
            currentFilter.setIntensity(alpha);
        }
        requestPreviewUpdate();
    }

    public void enterCropMode() {
        // Does nothing before onCreateView has created the views.
        if (cropView == null || photoLayout == null) {
            return;
        }

        cropView.setVisibility(View.VISIBLE);
        photoLayout.setVisibility(View.INVISIBLE);

        // Runs after the visibility switch so the frame is sized from the crop view's current
        // dimensions, before the stored matrix is applied below.
        setAspectRatio(photoModel.getCropConfig().getCropRatio());

        cropView.setImageBitmap(getThumbnail());
        cropView.setCropValues(
                photoModel.getCropConfig().getMatrixScale(),
                photoModel.getCropConfig().getMatrixSkewX(),
                photoModel.getCropConfig().getMatrixSkewY(),
                photoModel.getCropConfig().getMatrixTransX(),
                photoModel.getCropConfig().getMatrixTransY()
        );

        // set default slider percent
        editActivity.setSliderPercent(photoModel.getCropConfig().getCropRatio());

        photoModel.getCropConfig().setHasInitConfig(true);
    }

    /**
     * Each color setter writes into the model's color style and then requests a coalesced preview.
     */
    public void setAdjustSharpness(int sharpness) {
        photoModel.getColorStyle().setSharpness(sharpness);
        requestPreviewUpdate();
    }

    public FilterPreset getCurrentFilter() {
        return currentFilter;
    }

    public void setAdjustBrightness(int brightness) {
        photoModel.getColorStyle().setBrightness(brightness);
        requestPreviewUpdate();
    }

    public PhotoEditItem getPhotoModel() {
        return photoModel;
    }

    public void setAdjustContrast(int contrast) {
        photoModel.getColorStyle().setContrast(contrast);
        requestPreviewUpdate();
    }

    public void clearCropView() {
        if (cropView != null) {
            cropView.setImageBitmap(null);
        }
    }

    public void setAdjustSaturation(int saturation) {
        photoModel.getColorStyle().setSaturation(saturation);
        requestPreviewUpdate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an ActivityEditPhotos; the cast fails otherwise.
        editActivity = (ActivityEditPhotos)getActivity();
        photoIndex = getArguments().getInt("index");
        String json = getArguments().getString("content_photo");
        // A JSON failure is only logged, which leaves photoModel and currentFilter unset.
        try {
            JSONObject model = new JSONObject(json);
            photoModel = new PhotoEditItem(model);
            // onCreateView has already run here, so cropView is set; a photo whose matrix was
            // never initialized starts with the reedited flag cleared.
            if (!photoModel.isHasInitMatrix() && cropView != null) {
                photoModel.setReedited(false);
            }

            // initialize filter
            currentFilter = editActivity.findFilter(photoModel.getFilterName());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 111 matches openLabelEditor. RESULT_OK adds or updates a group, and result code 111
        // deletes the group that was opened; both rely on currentLabelGroup and labelInfo still
        // holding the values from when the editor opened.
        if(requestCode == 111) {
            //from label edit activity
            if (resultCode == Activity.RESULT_OK) {
                String labelDesc = data.getStringExtra("label_desc");
                String labelLocation = data.getStringExtra("label_location");
                String siteId = data.getStringExtra("label_site_id");
                updateLabels(labelDesc, labelLocation, siteId);
            } else if (resultCode == 111) {
                // delete a group
                photoLayout.removeLabelGroup(currentLabelGroup);
                photoModel.getLabelGroups().remove(labelInfo);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the label, photo and crop listeners back to this fragment, so all edits arrive
        // through the callbacks above.
        View fragmentView = inflater.inflate(R.layout.fragment_content_photo, container, false);
        photoLayout = (STPhotoLayout)fragmentView.findViewById(R.id.layout_st_photo);
        photoLayout.setEditMode(true);
        photoLayout.setLabelGroupClickListener(labelClickListener);
        photoLayout.setLabelGroupScrollListener(labelScrollListener);

        photoView = photoLayout.getPhotoView();
        photoView.setOnPhotoViewClickListener(this);
        cropView = (STCropImageView)fragmentView.findViewById(R.id.civ_crop_image);
        cropView.setMaskColor(getResources().getColor(R.color.background));
        cropView.setBorderColor(getResources().getColor(R.color.white));
        cropView.setCropConfigsChangedListener(this);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Clears loaded so the next onResume reloads, and frees all four bitmaps this fragment may
        // hold.
        super.onDestroyView();
        loaded = false;
        recycleThumbnail();
        recycleCropBitmap();
        recycleFilteredBitmap();
        recyclePendingBitmap();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            // reload image
            loaded = true;
            loadImage();
        }
    }

    /**
     * Uses the same keys as the arguments written by newInstance, so the model is saved with all
     * edits made so far.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        JSONObject json = PhotoEditItem.toJson(photoModel);
        outState.putString("content_photo", json.toString());
        outState.putInt("index", photoIndex);
        if (cropView != null) {
            cropView.saveState(outState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Replaces the model parsed from the arguments with the saved one. editActivity is already
        // set because onActivityCreated runs first.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            photoIndex = savedInstanceState.getInt("index");
            String json = savedInstanceState.getString("content_photo");
            if (!TextUtils.isEmpty(json)) {

                try {
                    JSONObject model = new JSONObject(json);
                    photoModel = new PhotoEditItem(model);

                    // Restore filter
                    currentFilter = editActivity.findFilter(photoModel.getFilterName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (cropView != null) {
                    cropView.restoreState(savedInstanceState);
                    // set isReedited flag when crop view state has been restored
                    if (cropView.isCropConfigSet() && photoModel.isHasInitMatrix()) {
                        photoModel.setReedited(true);
                    }
                }
            }
        }
    }
}
