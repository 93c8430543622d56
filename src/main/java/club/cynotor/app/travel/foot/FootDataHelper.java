/*
 * Loads a page of a user's feed through FeedApi.getUserFeed and hands the response's "item" array
 * to a FootCallback. The call is asynchronous. The caller's callback runs from the API response
 * callback and gets the response code with either the array or, on failure, null.
 */
package club.cynotor.app.travel.foot;

import club.cynotor.app.core.api.FeedApi;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class FootDataHelper {
    /**
     * Receives the response code and the "item" array, or null when the request failed.
     */
    public interface FootCallback {
        void onFootLoaded(int code, JSONArray foots);
    }

    //! 获取足迹数据
    public static void getTravelFoot(int limit, int offset, long uid, String showType, String searchKey, final FootCallback callback) {

        FeedApi.getUserFeed(
                limit,
                offset,
                uid,
                showType,
                searchKey,
                new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        // On success the callback runs only when the body is JSON and holds an
                        // "item" array. Otherwise it is not called at all.
                        if (response.isSuccess()) {
                            JSONObject json = response.getJson();

                            if (json!=null) {
                                JSONArray items = json.optJSONArray("item");
                                if (items!=null && callback!=null) {
                                    callback.onFootLoaded(response.getCode(), items);
                                }
                            }
                        }
                        else {
                            DebugLog.error("ObtainFootDataHelper", "getTravelFoot Error");
                            if (callback!=null) {
                                callback.onFootLoaded(response.getCode(), null);
                            }
                        }
                    }
                }
        );
    }
}
