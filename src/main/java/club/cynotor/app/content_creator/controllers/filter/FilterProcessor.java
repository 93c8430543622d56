/*
 * Runs GPUImage filters over bitmaps through one GPUImage held by a lazily created singleton.
 * applyAdjustments passes a bitmap through the four ColorStyleAdjuster filters and then an
 * optional preset. Each step goes through applyFilter, which can recycle the previous bitmap when
 * a new one is produced. onEvent releases the GPUImage and clears the singleton, so the next
 * getInstance builds a fresh one.
 */
package club.cynotor.app.content_creator.controllers.filter;

import android.graphics.Bitmap;

import club.cynotor.app.core.content.model.ColorAdjust;
import club.cynotor.base.AppContext;
import club.cynotor.base.callback.Listener;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FilterProcessor implements Listener {

    private GPUImage gpuImage;
    private static volatile FilterProcessor instance;

    private FilterProcessor() {
        gpuImage = new GPUImage(AppContext.getContext());
    }

    public static FilterProcessor getInstance() {
        if (instance == null) {
            synchronized (FilterProcessor.class) {
                if (instance == null) {
                    instance = new FilterProcessor();
                }
            }
        }
        return instance;
    }


    /**
     * A null filter leaves the filter from the last call in place, so that filter is applied
     * again. If filtering throws, the input is returned and not recycled. Otherwise the input is
     * recycled only when requested and when a different bitmap came back.
     */
    public Bitmap applyFilter(GPUImageFilter filter, Bitmap bitmap, boolean recycleOriginal) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (filter != null) {
            gpuImage.setFilter(filter);
        }

        Bitmap result = bitmap;
        try {
            result = gpuImage.getBitmapWithFilterApplied(bitmap);
            if (bitmap != result && recycleOriginal) {
                bitmap.recycle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Order is brightness, contrast, sharpness, saturation, then preset, each fed the previous
     * output. Every step recycles its input, srcBitmap included, when a new bitmap is produced, so
     * callers should use only the returned bitmap. A null or recycled source, or a null adjust,
     * comes back unchanged.
     */
    public Bitmap applyAdjustments(Bitmap srcBitmap, ColorAdjust adjust, FilterPreset preset) {

        Bitmap bitmapToReturn = srcBitmap;

        if (bitmapToReturn == null || bitmapToReturn.isRecycled()) {
            return bitmapToReturn;
        }

        if (adjust == null) {
            return bitmapToReturn;
        }

        ColorStyleAdjuster adjuster = ColorStyleAdjuster.getInstance();
        bitmapToReturn = applyFilter(adjuster.adjust(ColorStyleAdjuster.AdjustType.kBrightness, adjust.getBrightness()), bitmapToReturn, true);
        bitmapToReturn = applyFilter(adjuster.adjust(ColorStyleAdjuster.AdjustType.kContrast, adjust.getContrast()), bitmapToReturn, true);
        bitmapToReturn = applyFilter(adjuster.adjust(ColorStyleAdjuster.AdjustType.kSharpness, adjust.getSharpness()), bitmapToReturn, true);
        bitmapToReturn = applyFilter(adjuster.adjust(ColorStyleAdjuster.AdjustType.kSaturation, adjust.getSaturation()), bitmapToReturn, true);

        if (preset != null) {
            bitmapToReturn = applyFilter(preset.getFilter(), bitmapToReturn, true);
        }
        return bitmapToReturn;
    }

    /**
     * After this, an instance already held by a caller has a null gpuImage, while getInstance
     * returns a new one.
     */
    @Override
    public void onEvent() {
        if (gpuImage != null) {
            gpuImage.deleteImage();
            gpuImage = null;
        }
        if (instance != null) {
            instance = null;
        }
    }
}
