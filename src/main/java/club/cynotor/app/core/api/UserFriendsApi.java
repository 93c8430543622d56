/*
 * Request helpers for the follow relations under /user/user_friends, all sent as GETs through
 * AppApiClient. The list calls put the uid in the path and take offset and limit as query
 * parameters; the count and single-relation calls send no query parameters and build their path
 * with String.format.
 */
package club.cynotor.app.core.api;

import okhttp3.Call;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;

public class UserFriendsApi {

    public static Call getFans(long uid, int offset, int limit, ApiCallbacks.ResponseCallback callback) {

        Params params = Params.obtain();
        params.addInt("offset", offset);
        params.addInt("limit", limit);

        StringBuilder builder = new StringBuilder(ApiUrls.buildUrl("/user/user_friends"));
        // For uid 42 the path becomes .../user/user_friends/42/fans, with paging in the query.
        builder.append("/").append(uid).append("/fans");

        return AppApiClient.getInstance().get(builder.toString(), params, callback);

    }

    public static Call getFansCount(long uid, ApiCallbacks.ResponseCallback callback) {

        // %d is filled with the uid, so uid 42 gives a path ending in /42/count.
        String url = String.format(ApiUrls.buildUrl("/user/user_friends") + "/%d/count", uid);
        return AppApiClient.getInstance().get(url, null, callback);

    }

    public static Call getFriends(long uid, int offset, int limit, ApiCallbacks.ResponseCallback callback) {

        Params params = Params.obtain();
        params.addInt("offset", offset);
        params.addInt("limit", limit);

        StringBuilder builder = new StringBuilder(ApiUrls.buildUrl("/user/user_friends"));
        // Unlike getFans, nothing follows the uid, so uid 42 gives .../user/user_friends/42.
        builder.append("/").append(uid);

        return AppApiClient.getInstance().get(builder.toString(), params, callback);

    }

    /***
     * 获取关注信息
     */
    public static Call getFriend(long uid, ApiCallbacks.ResponseCallback callback) {

        // For uid 42 the path ends in /42/one, with no query parameters.
        String url = String.format(ApiUrls.buildUrl("/user/user_friends") + "/%d/one", uid);
        return AppApiClient.getInstance().get(url, null, callback);

    }

}
