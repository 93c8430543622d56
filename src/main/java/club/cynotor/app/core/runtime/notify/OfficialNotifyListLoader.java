package club.cynotor.app.core.runtime.notify;

import okhttp3.Call;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Loader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialNotifyListLoader extends Loader<OfficialNotifyListLoader.OfficialNotify> {
    private PageFetcher fetcher = new PageFetcher();
    private boolean hasMore = false;
    private ArrayList<OfficialNotify> items = new ArrayList<>();

    @Override
    public void onDone() {
        fetcher.onDone();
    }

    @Override
    public void refresh(LoadedCallback callback) {
        fetcher.fetch(false, callback);
    }

    @Override
    public void loadMore(LoadedCallback callback) {
        fetcher.fetch(true, callback);
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public List<OfficialNotify> getItems() {
        return items;
    }

    public static class OfficialNotify {
        public final long id;
        public final long createdAt;
        public final String imageUrl;
        public final String text;
        public final String skipUrl;
        public final String title;

        OfficialNotify(JSONObject values) {
            id = values.optLong("id");
            createdAt = values.optLong("created_at");
            JSONObject content = values.optJSONObject("content");
            imageUrl = content.optString("img_url", null);
            text = content.optString("text", null);
            skipUrl = content.optString("skip_url", null);
            title = content.optString("title", null);
        }

    }

    private class PageFetcher implements Callback, ApiCallbacks.ResponseCallback {
        final int pageSize = 20;
        boolean append;
        Loader.LoadedCallback callback;
        private Call request;

        void fetch(boolean append, Loader.LoadedCallback callback) {
            this.append = append;
            this.callback = callback;
            Params params = Params.obtain();
            params.addInt("limit", pageSize);
            if (append)
                params.addInt("offset", items.size());
            else
                params.addInt("offset", 0);
            request = AppApiClient.getInstance().fetch(
                    ApiUrls.buildUrl("/content/system_notify_official"),
                    params,
                    this
            );
        }

        @Override
        public void onResponse(Response response) {
            if (response.isSuccess()) {
                if (!append)
                    items.clear();
                JSONArray array = response.getJson().optJSONArray("items");
                final int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject values = array.optJSONObject(i);
                    items.add(new OfficialNotify(values));
                }
                if (append)
                    notifyChange(size);
                else
                    notifyReset();
                hasMore = size >= pageSize;
            }
            callback.onLoaded(OfficialNotifyListLoader.this, append, response);
        }

        @Override
        public void onDone() {
            if (request != null) {
                request.cancel();
                request = null;
            }
            callback = null;
        }
    }
}
