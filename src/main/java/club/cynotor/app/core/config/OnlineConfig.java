/*
 * Receives the online config response and writes each name/value item into the online_config
 * preference namespace, which getStore also exposes as a ConfigStore. The newest item timestamp
 * goes into the default preferences as online_config_ts, and any listener hears whether items were
 * applied.
 */
package club.cynotor.app.core.config;

import okhttp3.Call;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineConfig implements ApiCallbacks.ResponseCallback {

    private final String tag = "OnlineConfig";

    private Call call;
    private PreferenceConfigStore store;
    private OnlineConfig.ConfigListener listener;

    public OnlineConfig() {

    }

    /**
     * Returns the largest ts among the items, or 0 if none is positive; ts values 5, 9, 7 give 9.
     */
    private long applyItems(JSONArray items) {

        long ts = 0;
        // Makes sure store exists before the loop writes through this.store.
        getStore();
        JSONObject obj;
        String name, value;
        for (int i = 0, n = items.length(); i < n; i++) {
            obj = items.optJSONObject(i);
            name = obj.optString("name");
            value = obj.optString("value");
            long _ts = obj.optLong("ts");
            if (_ts > ts) ts = _ts;
            this.store.setString(name, value);
        }

        return ts;

    }

    public ConfigStore getStore() {

        if (store == null) {

            store = new PreferenceConfigStore(AppContext.getPreference("online_config"));

        }

        return store;

    }

    @Override
    public void onResponse(Response res) {

        // Cleared whatever the outcome, since the request has finished.
        call = null;
        boolean change = false;
        if (res.isSuccess()) {

            JSONArray array = res.getJson().optJSONArray("items");
            if (array != null && array.length() > 0) {
                change = true;
                long localTs = applyItems(array);
                // A result of 0 leaves the saved timestamp untouched.
                if (localTs > 0) {
                    AppContext.getDefaultPreference().putLong("online_config_ts", localTs);
                }
            }

        }

        // The listener is called on failures too; change is true whenever a non-empty items array
        // arrived.
        if (listener != null) listener.onConfigLoaded(this, res, change);

    }

    public interface ConfigListener {

        void onConfigLoaded(OnlineConfig sender, Response res, boolean change);

    }

}
