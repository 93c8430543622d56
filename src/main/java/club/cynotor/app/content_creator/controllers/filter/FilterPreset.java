/*
 * Builds a GPUImage filter, either one filter or a group, from a preset JSON object, and lets the
 * caller scale how strongly it applies. The constructor lists preset images missing from the
 * cache. If any are missing, building the filter waits until loadImages has fetched them;
 * otherwise it happens at once. createFilter maps each filters entry's name to a configured
 * GPUImage filter and records its p1/p2 values in params, keyed by name and position. setIntensity
 * and refreshFilters then blend those values with FilterConfig defaults. Callers check isOk, call
 * loadImages when images are pending, and call release to recycle the lookup bitmap.
 */
package club.cynotor.app.content_creator.controllers.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import club.cynotor.app.core.runtime.net.download.BatchDownloadListener;
import club.cynotor.app.core.runtime.net.download.FileDownloader;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.FilterKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageChromaKeyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOpacityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterPreset {
    public String presetName;
    /**
     * Set when at least one preset image was absent from the cache at construction; while set, the
     * constructor does not parse filters.
     */
    private boolean hasImages;
    /**
     * Cleared only when the constructor throws, for example when a preset without pending images
     * has no filters array.
     */
    private boolean ok;

    /**
     * Null while images are pending; otherwise a bare filter for a one-entry filters array, or a
     * GPUImageFilterGroup in array order.
     */
    private GPUImageFilter filter = null;
    /**
     * Percent read by applyIntensity; starts at 100 for presets with adjust_able 1 and at -1
     * otherwise.
     */
    private int intensity;
    private final int maxIntensity = 100;

    /**
     * The whole preset JSON, kept so the loadImages callback can build the filters again.
     */
    private JSONObject config = null;

    /**
     * Decoded in the LookupFilter branch of createFilter and recycled by release.
     */
    private Bitmap lookupBitmap = null;

    /**
     * Holds only the images whose cache file was absent at construction; stays null when every
     * image already exists.
     */
    private ArrayList<FilterImage> images = null;
    /**
     * file is the cache file named by the JSON key, while name holds the JSON value, which is what
     * loadImages passes to the downloader.
     */
    private static class FilterImage {
        File file;
        String name;

        FilterImage(File file, String name) {
            this.file = file;
            this.name = name;
        }
    }

    /**
     * The same cache path serves the existence check in the constructor and the lookup-image
     * decoding in createFilter.
     */
    public static File imageFile(String image_name) {
        return new File(FilterConfig.getCacheDir(), image_name);
    }

    /**
     * Raw p1/p2 values from the preset, keyed by filter name, position and suffix; applyIntensity
     * reads them back, so each entry must exist before its intensity is applied.
     */
    private HashMap<String, Float> params = new HashMap<String, Float>();

    public FilterPreset(JSONObject preset_json) {
        hasImages = false;
        ok = true;
        intensity = 100;

        try {
            // With a null fallback, presetName stays null when the preset has no name.
            presetName = preset_json.optString("name", null);
            JSONObject json_images = preset_json.optJSONObject("images");

            config = preset_json;
            if (preset_json.optInt("adjust_able", 0) == 1) {
                intensity = 100;
            } else {
                intensity = -1;
            }

            if (json_images != null) {
                for (Iterator<String> it = json_images.keys(); it.hasNext();) {
                    String key = it.next();
                    // Images already cached are skipped, so images lists only what still has to be
                    // fetched.
                    if (imageExists(key) == false) {
                        String value = json_images.optString(key);
                        if (images == null) images = new ArrayList<FilterImage>();
                        images.add(new FilterImage(FilterPreset.imageFile(key), value));
                    }
                }

                // images is created lazily, so a non-null list means at least one file is missing.
                if (images != null) hasImages = true;
            }

            // Building waits while images are pending because createFilter decodes lookup images
            // straight from the cache; loadImages builds the filters later.
            if (hasImages == false) parseFilters(preset_json);
        } catch (Exception e) {
            ok = false;
        }
    }

    /**
     * Returns null for a name not matched below. The params entries are stored before the name is
     * matched, so they exist even for unknown names. A missing p1 or p2 reads as NaN through
     * optDouble.
     */
    private GPUImageFilter createFilter(int index, JSONObject filter_json) {
        GPUImageFilter filter = null;
        String filterName = filter_json.optString("name");
        // Because the position is part of the key, two entries of the same kind at positions 0 and
        // 2 keep separate values.
        if (filter_json.has("p1")) params.put(FilterKeys.buildKey(filterName, index, "_p1"), (float) filter_json.optDouble("p1"));
        if (filter_json.has("p2")) params.put(FilterKeys.buildKey(filterName, index, "_p2"), (float) filter_json.optDouble("p2"));

        if (filterName.equals("Original")) {
            filter = new GPUImageFilter();
        } else if (filterName.equals("FalseColor")) {
            GPUImageFalseColorFilter f = new GPUImageFalseColorFilter();
            filter = f;
            // parseRgba gives null when the array is absent, and the array's length is passed
            // through unchecked.
            f.setFirstColor(parseRgba(filter_json.optJSONArray("rgba1")));
            f.setSecondColor(parseRgba(filter_json.optJSONArray("rgba2")));
        } else if (filterName.equals("LookupFilter")) {
            GPUImageLookupFilter f = new GPUImageLookupFilter();
            filter = f;
            // This p1 is also the lookup strength that applyIntensity later scales.
            f.setIntensity((float) filter_json.optDouble("p1"));

            String image_name = filter_json.optString("image");
            File file = FilterPreset.imageFile(image_name);
            // The image is read from the cache under the entry's image name; decodeFile returns
            // null if the file is absent or cannot be decoded.
            lookupBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            f.setBitmap(lookupBitmap);
        } else if (filterName.equals("Haze")) {
            GPUImageHazeFilter f = new GPUImageHazeFilter();
            filter = f;
            f.setDistance((float) filter_json.optDouble("p1"));
            f.setSlope((float) filter_json.optDouble("p2"));
        } else if (filterName.equals("ChromaKeying")) {
            GPUImageChromaKeyBlendFilter f = new GPUImageChromaKeyBlendFilter();
            filter = f;
            f.setThresholdSensitivity((float) filter_json.optDouble("p1"));
            f.setSmoothing((float) filter_json.optDouble("p2"));

            float[] rgba = parseRgba(filter_json.optJSONArray("rgba1"));
            // Only the first three values are used, so rgba1 needs at least three entries; any
            // fourth value is ignored.
            f.setColorToReplace(rgba[0], rgba[1], rgba[2]);
        } else if (filterName.equals("HighlightsAndShadows")) {
            GPUImageHighlightShadowFilter f = new GPUImageHighlightShadowFilter();
            filter = f;
            // p1 goes to setShadows and p2 to setHighlights. applyIntensity keeps the same pairing, so change both
            // places together.
            f.setShadows((float) filter_json.optDouble("p1"));
            f.setHighlights((float) filter_json.optDouble("p2"));
        } else if (filterName.equals("WhiteBalance")) {
            GPUImageWhiteBalanceFilter f = new GPUImageWhiteBalanceFilter();
            filter = f;
            f.setTemperature((float) filter_json.optDouble("p1"));
            f.setTint((float) filter_json.optDouble("p2"));
        } else if (filterName.equals("RGBAdjustment")) {
            // The channel values come from rgba1, and applyIntensity has no branch for this
            // filter, so intensity leaves them unchanged.
            GPUImageRGBFilter f = new GPUImageRGBFilter();
            filter = f;
            float[] rgba = parseRgba(filter_json.optJSONArray("rgba1"));
            f.setRed(rgba[0]);
            f.setGreen(rgba[1]);
            f.setBlue(rgba[2]);
        } else if (filterName.equals("MonochromeFilter")) {
            GPUImageMonochromeFilter f = new GPUImageMonochromeFilter();
            filter = f;
            f.setColor(parseRgba(filter_json.optJSONArray("rgba1")));
            f.setIntensity((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("ColorMatrixFilter")) {
            GPUImageColorMatrixFilter f = new GPUImageColorMatrixFilter();
            filter = f;
            f.setIntensity((float) filter_json.optDouble("p1"));
            // parseRgba simply copies the matrix44 numbers in order; their count is not checked
            // here.
            f.setColorMatrix(parseRgba(filter_json.optJSONArray("matrix44")));
        } else if (filterName.equals("ColorInversion")) {
            // It has no parameters, and applyIntensity has no branch for it, so intensity never
            // affects it.
            filter = new GPUImageColorInvertFilter();
        } else if (filterName.equals("OpacityAdjustment")) {
            GPUImageOpacityFilter f = new GPUImageOpacityFilter();
            filter = f;
            f.setOpacity((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("HueAdjustment")) {
            GPUImageHueFilter f = new GPUImageHueFilter();
            filter = f;
            f.setHue((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("GammaAdjustment")) {
            GPUImageGammaFilter f = new GPUImageGammaFilter();
            filter = f;
            f.setGamma((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("SaturationAdjustment")) {
            GPUImageSaturationFilter f = new GPUImageSaturationFilter();
            filter = f;
            f.setSaturation((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("ContrastAdjustment")) {
            GPUImageContrastFilter f = new GPUImageContrastFilter();
            filter = f;
            f.setContrast((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("ExposureAdjustment")) {
            GPUImageExposureFilter f = new GPUImageExposureFilter();
            filter = f;
            f.setExposure((float) filter_json.optDouble("p1"));
        } else if (filterName.equals("BrightnessAdjustment")) {
            GPUImageBrightnessFilter f = new GPUImageBrightnessFilter();
            filter = f;
            f.setBrightness((float) filter_json.optDouble("p1"));
        }

        return filter;
    }

    // Moves each parameter from its default value toward the preset value by intensity percent.
    private void applyIntensity(int index, GPUImageFilter filter) {
        // Example: default 1.0, preset 0.4 and intensity 50 give 1.0 + (0.4 - 1.0) * 50 / 100 =
        // 0.7. Intensity 100 restores the preset value and 0 gives the default. Each params.get
        // result is unboxed, so a missing entry throws NullPointerException, and the same holds
        // for a missing default.
        if (filter instanceof GPUImageLookupFilter) {
            float v1 = params.get(FilterKeys.buildKey("LookupFilter", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("LookupFilter_1");
            ((GPUImageLookupFilter) filter).setIntensity(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageHazeFilter) {
            float v1 = params.get(FilterKeys.buildKey("Haze", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("Haze_1");
            ((GPUImageHazeFilter) filter).setDistance(vd1 + (v1 - vd1) * intensity / 100.0f);

            // A second parameter blends against its own default, stored under the name with _2.
            float v2 = params.get(FilterKeys.buildKey("Haze", index, "_p2"));
            float vd2 = FilterConfig.defaultValues.get("Haze_2");
            ((GPUImageHazeFilter) filter).setSlope(vd2 + (v2 - vd2) * intensity / 100.0f);
        } else if (filter instanceof GPUImageChromaKeyBlendFilter) {
            float v1 = params.get(FilterKeys.buildKey("ChromaKeying", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("ChromaKeying_1");
            ((GPUImageChromaKeyBlendFilter) filter).setThresholdSensitivity(vd1 + (v1 - vd1) * intensity / 100.0f);

            float v2 = params.get(FilterKeys.buildKey("ChromaKeying", index, "_p2"));
            float vd2 = FilterConfig.defaultValues.get("ChromaKeying_2");
            ((GPUImageChromaKeyBlendFilter) filter).setSmoothing(vd2 + (v2 - vd2) * intensity / 100.0f);
        } else if (filter instanceof GPUImageHighlightShadowFilter) {
            float v1 = params.get(FilterKeys.buildKey("HighlightsAndShadows", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("HighlightsAndShadows_1");
            ((GPUImageHighlightShadowFilter) filter).setShadows(vd1 + (v1 - vd1) * intensity / 100.0f);

            float v2 = params.get(FilterKeys.buildKey("HighlightsAndShadows", index, "_p2"));
            float vd2 = FilterConfig.defaultValues.get("HighlightsAndShadows_2");
            ((GPUImageHighlightShadowFilter) filter).setHighlights(vd2 + (v2 - vd2) * intensity / 100.0f);
        } else if (filter instanceof GPUImageWhiteBalanceFilter) {
            float v1 = params.get(FilterKeys.buildKey("WhiteBalance", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("WhiteBalance_1");
            ((GPUImageWhiteBalanceFilter) filter).setTemperature(vd1 + (v1 - vd1) * intensity / 100.0f);

            float v2 = params.get(FilterKeys.buildKey("WhiteBalance", index, "_p2"));
            float vd2 = FilterConfig.defaultValues.get("WhiteBalance_2");
            ((GPUImageWhiteBalanceFilter) filter).setTint(vd2 + (v2 - vd2) * intensity / 100.0f);
        } else if (filter instanceof GPUImageMonochromeFilter) {
            float v1 = params.get(FilterKeys.buildKey("MonochromeFilter", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("MonochromeFilter_1");
            ((GPUImageMonochromeFilter) filter).setIntensity(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageColorMatrixFilter) {
            float v1 = params.get(FilterKeys.buildKey("ColorMatrixFilter", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("ColorMatrixFilter_1");
            ((GPUImageColorMatrixFilter) filter).setIntensity(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageOpacityFilter) {
            float v1 = params.get(FilterKeys.buildKey("OpacityAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("OpacityAdjustment_1");
            ((GPUImageOpacityFilter) filter).setOpacity(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageHueFilter) {
            float v1 = params.get(FilterKeys.buildKey("HueAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("HueAdjustment_1");
            ((GPUImageHueFilter) filter).setHue(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageGammaFilter) {
            float v1 = params.get(FilterKeys.buildKey("GammaAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("GammaAdjustment_1");
            ((GPUImageGammaFilter) filter).setGamma(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageSaturationFilter) {
            float v1 = params.get(FilterKeys.buildKey("SaturationAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("SaturationAdjustment_1");
            ((GPUImageSaturationFilter) filter).setSaturation(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageContrastFilter) {
            float v1 = params.get(FilterKeys.buildKey("ContrastAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("ContrastAdjustment_1");
            ((GPUImageContrastFilter) filter).setContrast(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageExposureFilter) {
            float v1 = params.get(FilterKeys.buildKey("ExposureAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("ExposureAdjustment_1");
            ((GPUImageExposureFilter) filter).setExposure(vd1 + (v1 - vd1) * intensity / 100.0f);
        } else if (filter instanceof GPUImageBrightnessFilter) {
            float v1 = params.get(FilterKeys.buildKey("BrightnessAdjustment", index, "_p1"));
            float vd1 = FilterConfig.defaultValues.get("BrightnessAdjustment_1");
            ((GPUImageBrightnessFilter) filter).setBrightness(vd1 + (v1 - vd1) * intensity / 100.0f);
        }
    }

    /**
     * Converts every element to a float. A non-numeric element becomes NaN, and a null array gives
     * null rather than an empty array.
     */
    private float[] parseRgba(JSONArray json_array) {
        float[] fa = null;
        if (json_array != null) {
            fa = new float[json_array.length()];
            for (int i = 0; i < fa.length; i++) {
                fa[i] = (float) json_array.optDouble(i);
            }
        }
        return fa;
    }

    /**
     * Checks only that the file exists, not its size or content.
     */
    private boolean imageExists(String image_name) {
        return FilterPreset.imageFile(image_name).exists();
    }

    /**
     * A preset with no filters array throws NullPointerException at length(). In the constructor
     * that ends as ok == false, but nothing here catches it when the call comes from the
     * loadImages callback.
     */
    private void parseFilters(JSONObject preset_json) {
        JSONArray json_filters = preset_json.optJSONArray("filters");
        int size = json_filters.length();

        // A single entry is used directly rather than as a one-member group; refreshFilters
        // handles both shapes.
        if (size == 1) {
            JSONObject json_filter = json_filters.optJSONObject(0);
            filter = createFilter(0, json_filter);
        } else {
            // An empty filters array also lands here and yields an empty group.
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
            for (int i = 0; i < size; ++i) {
                JSONObject json_filter = json_filters.optJSONObject(i);
                // The array index i becomes the params key index, matching the position that
                // refreshFilters counts.
                filterGroup.addFilter(createFilter(i, json_filter));
            }
            filter = filterGroup;
        }
    }

    /**
     * Only a changed value triggers a refresh. Before the filters exist, filter is null and the
     * refresh matches nothing, but the value is kept so the loadImages callback can apply it.
     */
    public void setIntensity(int value) {
        if (intensity != value) {
            intensity = value;
            refreshFilters();
        }
    }

    private void refreshFilters() {
        if (filter instanceof GPUImageFilterGroup) {
            GPUImageFilterGroup filterGroup = (GPUImageFilterGroup) filter;
            int i = 0;
            // Positions follow getFilters order, which must match the order parseFilters used when
            // creating the params keys.
            for (GPUImageFilter f: filterGroup.getFilters()) {
                applyIntensity(i, f);
                ++i;
            }
        } else {
            // A lone filter was created at index 0. When filter is still null, applyIntensity
            // matches no branch.
            applyIntensity(0, filter);
        }
    }

    /**
     * Returns without ever calling listener when no image was missing at construction, so callers
     * should wait for the callback only when images are pending.
     */
    public void loadImages(final BatchDownloadListener listener) {
        if (images == null || images.isEmpty()) return;

        final FileDownloader fileDownloader = new FileDownloader();
        final int count = images.size();
        final ArrayList<String> pending = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            // This is the JSON value for the image, not the cache file name taken from the key.
            String key = images.get(i).name;

            // Only names the downloader reports as needed are fetched.
            if (fileDownloader.needsDownload(FilterConfig.getCacheDir().getAbsolutePath(), key)) {
                pending.add(key);
            }
        }

        // One batch: the downloader ignores a second download while a batch runs. It reports once,
        // after every file (or at the first failure), and at once for an empty batch. filter,
        // params and lookupBitmap are rebuilt from the stored JSON before the caller is told.
        fileDownloader.downloadAll(FilterConfig.getCacheDir().getAbsolutePath(), pending, new BatchDownloadListener() {
            @Override
            public void onFinished(Response res, ArrayList<String> url_list) {
                // Filters are rebuilt whatever res reports; a lookup image that did not arrive
                // leaves lookupBitmap null.
                parseFilters(config);
                // createFilter has just set the full preset values, so a rescale is needed only
                // when setIntensity moved intensity away from its starting value. Example: with
                // adjust_able 1, a setIntensity(60) during the download gives 60 != 100, so
                // refreshFilters runs.
                if (intensity != (config.optInt("adjust_able", 0) == 1 ? 100 : -1)) refreshFilters();
                if (listener != null) listener.onFinished(res, url_list);
            }
        });
    }

    /**
     * False only if the constructor threw.
     */
    public boolean isOk() {
        return ok;
    }

    /**
     * Null until a LookupFilter entry is built, and again after release.
     */
    public Bitmap getLookupBitmap() {
        return lookupBitmap;
    }

    /**
     * Null while images are pending, until the loadImages callback has run.
     */
    public GPUImageFilter getFilter() {
        return filter;
    }

    /**
     * The LookupFilter holds this same bitmap, so call this only once the filter is no longer
     * drawn.
     */
    public void release() {
        if (lookupBitmap != null) {
            lookupBitmap.recycle();
            lookupBitmap = null;
        }
    }
}
