package club.cynotor.app.core.runtime.notify;

import okhttp3.Call;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.event.NotifyType;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class NotifyCountManager implements ApiCallbacks.ResponseCallback {
    private static NotifyCountManager instance;
    private OfficialNotifyListLoader list = new OfficialNotifyListLoader();
    private HashMap<String, Count> counts = new HashMap<>();
    private Call request = null;

    private NotifyCountManager() {
    }

    public static NotifyCountManager getInstance() {
        if (instance == null)
            instance = new NotifyCountManager();
        return instance;
    }

    public OfficialNotifyListLoader getList() {
        return list;
    }

    @Override
    public void onResponse(Response response) {
        request = null;
        if (!response.isSuccess())
            return;
        JSONObject json = response.getJson();
        JSONObject items = json.optJSONObject("item");
        if (items == null)
            return;
        counts.clear();
        boolean hasCount = false;
        for (Iterator<String> it = items.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONObject values = items.optJSONObject(key);
            Count count = new Count(values, key);
            this.counts.put(count.key, count);
            if (count.count != 0)
                hasCount = true;
        }
        if (hasCount)
            EventBus.getDefault().post(NotifyType.kNotifyNewMsg);
        else
            EventBus.getDefault().post(NotifyType.kNotifyMsgRead);
    }


    public void markRead(String target) {
        Count count = this.counts.get(target);
        if (count != null)
            count.count = 0;
        boolean hasCount = false;
        for (Map.Entry<String, Count> e : this.counts.entrySet()) {
            if (e.getValue().count != 0) {
                hasCount = true;
                break;
            }
        }
        if (!hasCount)
            EventBus.getDefault().post(NotifyType.kNotifyMsgRead);
    }

    public NotifyListLoader createMessageList(String kind) {
        return new NotifyListLoader(kind);
    }

    public void load() {
        if (request == null) {
            request = AppApiClient.getInstance().request(
                    ApiUrls.buildUrl("/content/system_notify/count"), null,
                    this
            );
        }
    }

    public Count getCount(String key) {
        return this.counts.get(key);
    }

    public static class Count {
        public int count;
        public String content;
        public String key;

        Count(JSONObject json, String key) {
            this.key = key;
            content = json.optString("content", null);
            count = json.optInt("cnt");
        }
    }

}
