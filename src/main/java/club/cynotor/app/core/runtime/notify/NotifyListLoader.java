package club.cynotor.app.core.runtime.notify;

import okhttp3.Call;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.core.user.UserCache;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Loader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotifyListLoader extends Loader<NotifyListLoader.NotifyMessage> {
    private final String type;
    private PageFetcher fetcher = new PageFetcher();
    private ArrayList<NotifyMessage> items = new ArrayList<>();
    private boolean hasMore = false;

    NotifyListLoader(String type) {
        this.type = type;
    }

    @Override
    public void onDone() {
        fetcher.onDone();
    }

    @Override
    public void refresh(LoadedCallback callback) {
        fetcher.fetch(0, callback);
    }

    @Override
    public void loadMore(LoadedCallback callback) {
        fetcher.fetch(getItems().size(), callback);
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public boolean isCacheable() {
        return items.isEmpty();
    }

    @Override
    public List<NotifyMessage> getItems() {
        return items;
    }

    public static class NotifyMessage {
        public final ContentType subType;
        public final long createdAt;
        public final String coverUrl;
        public final String content;
        public final long fromUid;
        public final int itemId;
        public final long subId;
        public final long footId;

        public NotifyMessage(JSONObject values) {
            subType = ContentType.fromPath(values.optString("sub_type"));
            createdAt = values.optLong("created_at");
            itemId = values.optInt("item_id");
            JSONObject extra = values.optJSONObject("extra");
            long tmpFootId;
            if (extra == null) {
                content = "";
                coverUrl = null;
                tmpFootId = 0;
            } else {
                content = extra.optString("content");
                coverUrl = extra.optString("cover_url");
                tmpFootId = 0;
                if (subType != null) {
                    switch (subType) {
                        case kNews:
                        case kNewsComment:
                            tmpFootId = extra.optLong("foot_id");
                            break;
                    }
                }
            }
            subId = values.optLong("sub_id", 0);
            fromUid = values.optLong("from_uid");
            footId = tmpFootId;
        }
    }

    private class PageFetcher implements Callback, ApiCallbacks.ResponseCallback {
        final int pageSize = 20;
        private String path = ApiUrls.buildUrl("/content/system_notify/list");
        private Call request = null;
        private LoadedCallback callback;
        private int offset;
        private HashSet<Long> seenIds = new HashSet<>();

        void fetch(int offset, LoadedCallback callback) {
            this.callback = callback;
            this.offset = offset;
            Params params = Params.obtain();
            params.put("type", type);
            params.addInt("limit", pageSize);
            params.addInt("offset", offset);
            request = ApiCallbacks.getInstance().fetch(path, params, this);
        }

        @Override
        public void onResponse(final Response response) {
            if (request == null)
                return;
            if (!response.isSuccess()) {
                callback.onLoaded(NotifyListLoader.this,
                        offset != 0, response);
                return;
            }
            JSONArray array = response.getJson().optJSONArray("items");
            final LinkedList<NotifyMessage> messages = new LinkedList<>();
            final int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject values = array.optJSONObject(i);
                NotifyMessage msg = new NotifyMessage(values);
                messages.add(msg);
                seenIds.add(msg.fromUid);
            }
            // Sender profiles are fetched before the page is published
            UserCache.getInstance().fetchUsers(seenIds, new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response rsp) {
                    if (request == null || callback == null)
                        return;
                    if (rsp.isSuccess()) {
                        if (offset == 0)
                            items.clear();
                        if (size >= pageSize)
                            hasMore = true;
                        else
                            hasMore = false;
                        items.addAll(messages);
                        if (offset == 0)
                            notifyReset();
                        else if (size > 0)
                            notifyChange(size);
                    }
                    callback.onLoaded(NotifyListLoader.this, offset != 0, rsp);
                }
            });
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
