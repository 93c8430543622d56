/*
 * Builds the paged feed query for the travel_foot content endpoint and sends it as a GET through
 * the shared ApiCallbacks instance, returning the Call so the caller can cancel or track it.
 */
package club.cynotor.app.core.api;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;

import okhttp3.Call;

public class FeedApi {

    /**
     * Resolved once when the class loads, so every feed request uses the base URL in effect at
     * that moment.
     */
    private static final String travelFootPath = ApiUrls.buildUrl("/content/travel_foot");

    private static final String userLikesPath = ApiUrls.buildUrl("/content/user_likes");

    public static Call getUserFeed(int limit, int offset, long uid, String showType, String search_key, ApiCallbacks.ResponseCallback callback) {
        Params params = Params.obtain();

        params.addInt("offset", offset);
        params.addInt("limit", limit);
        //版本号
        params.addInt("version", 2);
        //TODO 这里的判断条件可能有问题
        if("recommend".equals(showType) || "view_user".equals(showType) || "search".equals(showType)) {
            params.put("show_type", showType);
            if ("view_user".equals(showType)) {
                params.addLong("view_uid", uid);
            } else if ("search".equals(showType)) {
                params.put("search_key", search_key);
            }
        }
        return ApiCallbacks.getInstance().get(travelFootPath, params, callback);
    }
}
