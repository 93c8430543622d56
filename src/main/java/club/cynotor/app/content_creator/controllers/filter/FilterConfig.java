/*
 * Supplies the filter list as a JSON array and keeps it in step with a version published in the
 * online config. getFilterConfig returns the list last stored in private preferences, falling back
 * to a built-in list when none parses. When the online version is higher than the local one,
 * checkForUpdate has a ConfigUpdater request the list from the filter endpoint and store its items
 * array together with the new version. The class also holds default parameter values keyed by
 * filter name and index, and lazily creates the filter cache directory.
 */
package club.cynotor.app.content_creator.controllers.filter;

import android.content.Context;
import android.content.SharedPreferences;

import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.base.AppContext;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.JsonUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterConfig {
    private static String prefsName = "filter_config";
    private static String validConfigKey = "valid_config";
    private static String filterDir = ApiUrls.buildUrl("/content/cynotor_filter");
    private static String versionKey = "filter_config_version";
    private static String imageKey = "image";

    /**
     * Public and mutable, filled once by the static initializer; each key is a filter name
     * followed by a parameter index such as _1 or _2.
     */
    public static HashMap<String, Float> defaultValues = new HashMap<String,Float>();

    static {
        defaultValues.put("LookupFilter_1", 0.0f);

        defaultValues.put("Haze_1", 0.0f);
        defaultValues.put("Haze_2", 0.0f);

        defaultValues.put("ChromaKeying_1", 0.4f);
        defaultValues.put("ChromaKeying_2", 0.1f);

        defaultValues.put("HighlightsAndShadows_1", 0f);
        defaultValues.put("HighlightsAndShadows_2", 1f);

        defaultValues.put("WhiteBalance_1", 5000f);
        defaultValues.put("WhiteBalance_2", 0f);

        defaultValues.put("MonochromeFilter_1", 1.0f);
        defaultValues.put("ColorMatrixFilter_1", 0.0f);

        defaultValues.put("OpacityAdjustment_1", 1.0f);
        defaultValues.put("HueAdjustment_1", 90f);
        defaultValues.put("GammaAdjustment_1", 1.0f);
        defaultValues.put("SaturationAdjustment_1", 1.0f);
        defaultValues.put("ContrastAdjustment_1", 1.0f);
        defaultValues.put("ExposureAdjustment_1", 0.0f);
        defaultValues.put("BrightnessAdjustment_1", 0.0f);
    }

    /**
     * Set by the first getCacheDir call and returned as-is afterwards.
     */
    private static File cacheDir = null;

    /**
     * Both versions default to 0, so a missing online version never starts a sync, and equal
     * versions do nothing. The local version only moves forward inside ConfigUpdater after a
     * usable response, so a failed fetch is tried again on the next call.
     */
    public static void checkForUpdate() {
        int currentVersion = club.cynotor.app.core.runtime.AppContext.getDefaultPreference().getInt(versionKey, 0);
        int onlineVersion = club.cynotor.app.core.runtime.AppContext.getOnlineConfig().getStore().getInt(versionKey, 0);
        if (onlineVersion > currentVersion) {
            ConfigUpdater updater = new ConfigUpdater();
            updater.startSync(onlineVersion);
        }
    }

    /**
     * The directory is created on the first call only; later calls return the cached File without
     * checking that it still exists.
     */
    public static File getCacheDir() {
        if (cacheDir != null) {
            return cacheDir;
        }
        File dir = new File(StoragePaths.getFilterDir());
        StorageDirs.ensureDir(dir);
        cacheDir = dir;
        return cacheDir;
    }

    /**
     * Any non-null array parsed from the stored string is returned; the built-in list below is
     * parsed again on every call while nothing usable is stored.
     */
    public static JSONArray getFilterConfig() {
        SharedPreferences pref = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = pref.getString(validConfigKey, null);
        JSONArray array = JsonUtil.parseJsonArray(json);
        if (array != null) {
            return array;
        }
        try {
            // Each entry has a name, an adjust_able flag, an images map from image key to URL, and
            // a filters list whose image field names a key in that map.
            array = new JSONArray("[{\"name\": \"无滤镜\",\"adjust_able\": 1,\"images\": {},\"filters\": [{\"name\": \"Original\"}]},{\"name\": \"日常\",\"adjust_able\": 1,\"images\": {\"lookup_01_peace\":\"http://filters.example/lookup_01_peace\"},\"filters\": [{\"p1\": 1,\"name\": \"LookupFilter\",\"image\": \"lookup_01_peace\"}]},{\"name\": \"风景\",\"adjust_able\": 1,\"images\": {\"lookup_02_landscape\":\"http://filters.example/lookup_02_landscape\"},\"filters\": [{\"p1\": 1,\"name\": \"LookupFilter\",\"image\": \"lookup_02_landscape\"}]},{\"name\": \"美食\",\"adjust_able\": 1,\"images\": {\"lookup_03_food\":\"http://filters.example/lookup_03_food\"},\"filters\": [{\"p1\": 1,\"name\": \"LookupFilter\",\"image\": \"lookup_03_food\"}]},{\"name\": \"人与景\",\"adjust_able\": 1,\"images\": {\"lookup_04_viewandpeople\":\"http://filters.example/lookup_04_viewandpeople\"},\"filters\": [{\"p1\": 1,\"name\": \"LookupFilter\",\"image\": \"lookup_04_viewandpeople\"}]}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    // Fetches the filter list and stores it together with the new version
    private static class ConfigUpdater implements ApiCallbacks.ResponseCallback  {

        /**
         * Version recorded locally once the list from this request has been stored.
         */
        private int targetVersion;
        private HashMap<String, String> imageUrls = new HashMap<>();
        private JSONArray items = null;
        /**
         * Keeps the version before the request so onResponse can record it when the answer
         * arrives.
         */
        void startSync(int version) {
            targetVersion = version;
            ApiCallbacks.getInstance().request(filterDir, null, ConfigUpdater.this);
        }

        @Override
        public void onResponse(Response info) {
            // On failure nothing is written, so the stored list and version stay as they were.
            if (info.isSuccess()) {
                JSONObject json = info.getJson();
                SharedPreferences pref = AppContext.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                items = json.optJSONArray("items");
                // A response without an items array leaves both the list and the version
                // untouched, so the next checkForUpdate retries.
                if (items == null) {
                    return;
                }
                // The list is written with commit before the version is recorded, so a newer
                // version is only stored after this response's list has been put into preferences.
                pref.edit().putString(validConfigKey, items.toString()).commit();
                club.cynotor.app.core.runtime.AppContext.getDefaultPreference().putInt(versionKey, targetVersion);
            }
        }
    }
}
