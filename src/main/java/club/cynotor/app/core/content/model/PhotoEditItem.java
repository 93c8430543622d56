/*
 * Groups everything known about one photo being edited: the source ImageItem, an applied-output
 * path and file id, a filter name and strength, label groups, a CropConfig and a ColorAdjust, plus
 * re-edit and matrix flags. toJson nests each part's own toJson output under a fixed key, and the
 * JSON constructor rebuilds each part from the same key, so the two must change together. The
 * public index field is not persisted.
 */
package club.cynotor.app.core.content.model;

import club.cynotor.app.core.content.overlay.LabelList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Desc: Photo edit info, The information of the image environment and the modification.
 */

public class PhotoEditItem {

    /**
     * Save data to json object.
     */
    public static JSONObject toJson(PhotoEditItem photoEditItem) {
        JSONObject object = new JSONObject();
        // Any exception stops writing at that point, and the partly filled object is still
        // returned.
        try {
            object.put("image_item", ImageItem.toJson(photoEditItem.getImageItem()));
            object.put("photo_apply_path", photoEditItem.getPhotoApplyPath());
            object.put("file_id", photoEditItem.getFileId());
            object.put("filter_name", photoEditItem.getFilterName());
            object.put("filter_percent", photoEditItem.getFilterPercent());
            ArrayList<LabelList> labels = photoEditItem.getLabelGroups();
            JSONArray labelArr = new JSONArray();
            // Each label group becomes one JSON object in order, so the array index matches the
            // list index.
            int size = labels.size();
            for (int i = 0; i < size; i++) {
                JSONObject labelObj = LabelList.toJson(labels.get(i));
                labelArr.put(labelObj);
            }
            object.put("label_group_models", labelArr);
            object.put("crop_config", CropConfig.toJson(photoEditItem.getCropConfig()));
            object.put("color_style", ColorAdjust.toJson(photoEditItem.getColorStyle()));
            object.put("is_reedit", photoEditItem.isReedited());
            object.put("has_init_matrix", photoEditItem.isHasInitMatrix());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }

    private ImageItem imageItem = new ImageItem();
    private String photoApplyPath;
    private String fileId;
    private String filterName;
    /**
     * A new item starts at 100, but the JSON constructor gives 0 when the key is missing, since
     * optInt defaults to 0.
     */
    private int filterPercent = 100;
    private ArrayList<LabelList> labelGroups = new ArrayList<>();
    private CropConfig cropConfig = new CropConfig();
    private ColorAdjust colorStyle = new ColorAdjust();

    private boolean reedited;
    private boolean hasInitMatrix;

    public int index;

    public PhotoEditItem() {

    }

    public PhotoEditItem(JSONObject object) {
        if (object != null) {
            // A missing key passes null to the sub-model constructors; ImageItem, CropConfig and
            // ColorAdjust then keep their defaults.
            imageItem = new ImageItem(object.optJSONObject("image_item"));
            photoApplyPath = object.optString("photo_apply_path");
            fileId = object.optString("file_id");
            filterName = object.optString("filter_name");
            filterPercent = object.optInt("filter_percent");
            JSONArray arr = object.optJSONArray("label_group_models");
            // Groups are appended to the list created with the field, so a missing or empty array
            // leaves it empty rather than null.
            if (arr != null && arr.length() > 0) {
                int size = arr.length();
                for (int i = 0; i < size; i++) {
                    labelGroups.add(new LabelList(arr.optJSONObject(i)));
                }
            }
            cropConfig = new CropConfig(object.optJSONObject("crop_config"));
            colorStyle = new ColorAdjust(object.optJSONObject("color_style"));
            reedited = object.optBoolean("is_reedit");
            hasInitMatrix = object.optBoolean("has_init_matrix");
        }
    }

    public void setFilterPercent(int percent) {
        this.filterPercent = percent;
    }

    /**
     * These setters store the given object itself, so later changes made by the caller show up in
     * this item and in toJson.
     */
    public void setColorStyle(ColorAdjust colorStyle) {
        this.colorStyle = colorStyle;
    }

    public void setCropConfig(CropConfig cropConfig) {
        this.cropConfig = cropConfig;
    }

    public void setReedited(boolean reedited) {
        this.reedited = reedited;
    }

    public void setImageItem(ImageItem imageItem) {
        this.imageItem = imageItem;
    }

    public void setPhotoApplyPath(String photoApplyPath) {
        this.photoApplyPath = photoApplyPath;
    }

    public String getPhotoApplyPath() {
        return photoApplyPath;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public ImageItem getImageItem() {
        return imageItem;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterName() {
        return filterName;
    }

    public int getFilterPercent() {
        return filterPercent;
    }

    public ArrayList<LabelList> getLabelGroups() {
        return labelGroups;
    }

    /**
     * toJson iterates this list when saving, so it must not be set to null before saving.
     */
    public void setLabelGroups(ArrayList<LabelList> labelGroups) {
        this.labelGroups = labelGroups;
    }

    public CropConfig getCropConfig() {
        return cropConfig;
    }

    public ColorAdjust getColorStyle() {
        return colorStyle;
    }

    public boolean isReedited() {
        return reedited;
    }

    public boolean isHasInitMatrix() {
        return hasInitMatrix;
    }

    public void setHasInitMatrix(boolean hasInitMatrix) {
        this.hasInitMatrix = hasInitMatrix;
    }
}
