/*
 * Describes how one image file is cropped. focusRect is the kept region and matrixRect is the
 * whole image, both in the same scaled display coordinates, alongside a crop ratio and stored
 * matrix values. fitToImage reads only the file's pixel size and derives a default centred crop.
 * computeCropRect maps the two rects back to a pixel Rect for an image of a given size. toJson and
 * the JSON constructor persist all fields under matching keys, and copyFrom copies everything
 * except the file path and the init flag.
 */
package club.cynotor.app.core.content.model;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import club.cynotor.base.util.ScreenUtils;

import org.json.JSONObject;

/**
 * Desc: The photo clip info model, containing the offset of the image and the region of the clipping,
 *       The clipping factor.
 */

public class CropConfig {

    /**
     * Both sizes are read once when the class loads; fitToImage caps the longer side at
     * PREVIEW_SIZE for previews and at SCREEN_SIZE otherwise.
     */
    public static final int SCREEN_SIZE = ScreenUtils.getScreenWidth();
    public static final int PREVIEW_SIZE = ScreenUtils.dpToPx(200.0F);

    /**
     * Save the config into json object.
     */
    public static JSONObject toJson(CropConfig cropConfig) {
        JSONObject object = new JSONObject();
        try {
            object.put("file_path", cropConfig.getFilePath());
            object.put("crop_ratio", cropConfig.getCropRatio());
            object.put("focus_rect_left", cropConfig.getFocusRect().left);
            object.put("focus_rect_top", cropConfig.getFocusRect().top);
            object.put("focus_rect_right", cropConfig.getFocusRect().right);
            object.put("focus_rect_bottom", cropConfig.getFocusRect().bottom);
            object.put("matrix_rect_left", cropConfig.getMatrixRect().left);
            object.put("matrix_rect_top", cropConfig.getMatrixRect().top);
            object.put("matrix_rect_right", cropConfig.getMatrixRect().right);
            object.put("matrix_rect_bottom", cropConfig.getMatrixRect().bottom);
            object.put("matrix_scale", cropConfig.getMatrixScale());
            object.put("matrix_skew_x", cropConfig.getMatrixSkewX());
            object.put("matrix_skew_y", cropConfig.getMatrixSkewY());
            object.put("matrix_trans_x", cropConfig.getMatrixTransX());
            object.put("matrix_trans_y", cropConfig.getMatrixTransY());
            object.put("has_init_config", cropConfig.hasInitConfig());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Getters return these RectF instances themselves, so a caller that changes a returned rect
     * changes this config too.
     */
    private RectF focusRect = new RectF();
    private RectF matrixRect = new RectF();
    private float cropRatio = 1;
    private float matrixScale = 1;
    private float matrixTransX;
    private float matrixTransY;
    private float matrixSkewX;
    private float matrixSkewY;
    private String filePath;

    private boolean hasInitConfig;

    public CropConfig() {

    }

    /**
     * optDouble returns NaN for a missing key, so an object without these keys gives NaN values
     * rather than the field defaults; this constructor also replaces both RectF instances with new
     * ones.
     */
    public CropConfig(JSONObject object) {
        if (object != null) {
            filePath = object.optString("file_path");
            cropRatio = (float) object.optDouble("crop_ratio");
            float left = (float) object.optDouble("focus_rect_left");
            float top = (float) object.optDouble("focus_rect_top");
            float right = (float) object.optDouble("focus_rect_right");
            float bottom = (float) object.optDouble("focus_rect_bottom");
            focusRect = new RectF(left, top, right, bottom);
            left = (float) object.optDouble("matrix_rect_left");
            top = (float) object.optDouble("matrix_rect_top");
            right = (float) object.optDouble("matrix_rect_right");
            bottom = (float) object.optDouble("matrix_rect_bottom");
            matrixRect = new RectF(left, top, right, bottom);
            matrixScale = (float) object.optDouble("matrix_scale");
            matrixSkewX = (float) object.optDouble("matrix_skew_x");
            matrixSkewY = (float) object.optDouble("matrix_skew_y");
            matrixTransX = (float) object.optDouble("matrix_trans_x");
            matrixTransY = (float) object.optDouble("matrix_trans_y");
            hasInitConfig = object.optBoolean("has_init_config");
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Sets the matrix rectangle area and the clipping area, which represent the offset state of the matrix region and the clipping region.
     * @param focusRect the clipping area
     * @param matrixRect matrix area
     */
    public void setRects(RectF focusRect, RectF matrixRect) {
        // RectF.set copies the four coordinates, so later changes to the caller's rects do not
        // reach this config.
        this.focusRect.set(focusRect);
        this.matrixRect.set(matrixRect);
    }

    public void setHasInitConfig(boolean hasInitConfig) {
        this.hasInitConfig = hasInitConfig;
    }

    public boolean hasInitConfig() {
        return hasInitConfig;
    }

    /**
     * Reads only the file's pixel size. It trims the image around its centre to a fixed ratio
     * band, then scales it so the longer side is at most kCompressSize. Example: 3000x4500 with
     * size 1080 is trimmed to 3000x4000 with startY 250 and crop ratio 3/4. It is then scaled to
     * 810x1080 with startY about 67.5, giving focusRect (0, 67.5, 810, 1147.5) and matrixRect (0,
     * 0, 810, 1215), the whole image at that scale.
     */
    public void fitToImage(boolean preview) {
        int kCompressSize;
        if (preview) {
            kCompressSize = PREVIEW_SIZE;
        } else kCompressSize = SCREEN_SIZE;
        int imageWidth;
        int imageHeight;
        float startX = 0;
        float startY = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        // Each branch below trims the longer side, centred, to a supported ratio: 4:3, 5:4 or 1:1
        // for wide images and 1:1, 4:5 or 3:4 for tall ones. For 2000x1000 the ratio is 2, so the
        // width becomes (int)(1000*4/3) = 1333 and startX becomes (int)(667/2) = 333.
        float ratio = imageWidth * 1.0f / imageHeight;
        if (ratio >= 4.f / 3.f) {
            int width = (int)(imageHeight * 4.f / 3.f);
            startX = (int)((imageWidth - width) * 1.0f / 2.f);
            imageWidth = width;
            cropRatio = 4.f / 3.f;
        } else if (ratio >= 5.f / 4.f && ratio < 4.f / 3.f) {
            int width = (int)(imageHeight * 5.f / 4.f);
            startX = (int)((imageWidth - width) * 1.0f / 2.f);
            imageWidth = width;
            cropRatio = 5.f / 4.f;
        } else if (ratio > 1 && ratio < 5.f / 4.f) {
            startX = (int)((imageWidth - imageHeight) * 1.0f / 2.f);
            imageWidth = imageHeight;
            cropRatio = 1.f;
        } else if (ratio == 1) {
            imageHeight = imageWidth;
            cropRatio = 1;
        } else if (ratio >= 0.8f && ratio < 1) {
            startY = (int)((imageHeight - imageWidth) * 1.0d / 2.d);
            imageHeight = imageWidth;
            cropRatio = 1;
        } else if (ratio >= 0.75f && ratio < 0.8f) {
            int height = (int)(imageWidth * 5.f / 4.f);
            startY = (int)((imageHeight - height) * 1.0d / 2.d);
            imageHeight = height;
            cropRatio = 4.f / 5.f;
        } else {
            // Ratios below 0.75 keep the width and cut the height to width*4/3 around the centre.
            int height = (int)(imageWidth * 4.f / 3.f);
            startY = (int)((imageHeight - height) * 1.0d / 2.d);
            imageHeight = height;
            cropRatio = 3.f / 4.f;
        }
        // The ratio is recomputed after trimming so the scaled height follows the trimmed shape,
        // and trimmedWidth keeps the unscaled width for the matrixRect scale.
        ratio = imageWidth * 1.0f / imageHeight;
        float trimmedWidth = imageWidth;
        // Only the 4:3 and 5:4 branches leave the width greater than the height, and they leave
        // startY at 0, so this branch does not scale startY. Continuing the example with a cap of
        // 1080: scaleX = 1333/1080 ≈ 1.234, startX ≈ 269.8, the width becomes 1080 and the height
        // (int)(1080/1.333) = 810.
        if (imageWidth > imageHeight) {
            if (imageWidth > kCompressSize) {
                float scaleX = imageWidth * 1.0f / kCompressSize;
                startX = startX / scaleX;
                imageWidth = kCompressSize;
                imageHeight = (int)(imageWidth / ratio);
            }
        } else {
            // Square and tall results are capped on the height; an image already within the cap
            // keeps its size and offsets.
            if (imageHeight > kCompressSize) {
                imageWidth = (int)(kCompressSize * ratio);
                float scaleY = imageHeight * 1.0f / kCompressSize;
                imageHeight = kCompressSize;
                startX = startX / scaleY;
                startY = startY / scaleY;
            }
        }
        float endX = startX + imageWidth;
        float endY = startY + imageHeight;
        focusRect.set(startX, startY, endX, endY);
        // The whole image at the same scale, so computeCropRect maps the focus onto it.
        float scale = imageWidth / trimmedWidth;
        // Continuing the example, scale = 1080/1333 ≈ 0.81, so matrixRect is about (0, 0, 1620,
        // 810) while focusRect is about (269.8, 0, 1349.8, 810).
        matrixRect.set(0, 0, options.outWidth * scale, options.outHeight * scale);
    }

    public float getCropRatio() {
        return cropRatio;
    }

    public void setCropRatio(float cropRatio) {
        this.cropRatio = cropRatio;
    }

    /**
     * Divides the focus offset inside matrixRect by factor, the matrixRect width per image pixel,
     * to get image pixel coordinates, then clamps the start to 0 and the size to the image edge.
     * With the rects from the fitToImage example and an image 2000 wide, factor ≈ 0.81, startX ≈
     * 333, w ≈ 1333 and h ≈ 1000, which is the trimmed region in source pixels.
     */
    public Rect computeCropRect(int imageWidth, int imageHeight) {
        float factor = (matrixRect.right - matrixRect.left) / imageWidth;
        Rect rect = new Rect();
        int startX = (int)((focusRect.left - matrixRect.left) / factor);
        int startY = (int)((focusRect.top - matrixRect.top) / factor);
        int w = (int)((focusRect.right - focusRect.left) / factor);
        int h = (int)((focusRect.bottom - focusRect.top) / factor);
        // Clamping the start does not shrink w or h; only the two checks below cut the size so
        // that the end stays inside the image.
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (startX + w > imageWidth) {
            w = imageWidth - startX;
        }
        if (startY + h > imageHeight) {
            h = imageHeight - startY;
        }
        rect.set(startX, startY, startX + w, startY + h);
        return rect;
    }

    public RectF getFocusRect() {
        return focusRect;
    }

    public RectF getMatrixRect() {
        return matrixRect;
    }

    /**
     * These five values are only stored here. In this class they are persisted by toJson and the
     * JSON constructor and copied by copyFrom, and no crop computation reads them.
     */
    public void setMatrix(float scale, float skewX, float skewY, float transX, float transY) {
        this.matrixScale = scale;
        this.matrixSkewX = skewX;
        this.matrixSkewY = skewY;
        this.matrixTransX = transX;
        this.matrixTransY = transY;
    }

    /**
     * A null source is ignored. filePath and hasInitConfig are not copied, and the rects are
     * copied by value through setRects.
     */
    public void copyFrom(CropConfig cropConfig) {
        if (cropConfig != null) {
            setCropRatio(cropConfig.getCropRatio());
            setRects(cropConfig.getFocusRect(), cropConfig.getMatrixRect());
            setMatrix(cropConfig.getMatrixScale(), cropConfig.getMatrixSkewX(), cropConfig.getMatrixSkewY(),
                    cropConfig.getMatrixTransX(), cropConfig.getMatrixTransY());
        }
    }

    public float getMatrixScale() {
        return matrixScale;
    }

    public float getMatrixSkewY() {
        return matrixSkewY;
    }

    public float getMatrixSkewX() {
        return matrixSkewX;
    }

    public float getMatrixTransX() {
        return matrixTransX;
    }

    public float getMatrixTransY() {
        return matrixTransY;
    }
}
