/*
 * Request helpers for user records. Single-user reads and updates address /user/users/{uid}
 * through AppApiClient, and updateUser always targets the current account's id taken from
 * AppContext rather than a parameter. The batch lookup sends a uids string to a separate endpoint
 * through ApiCallbacks.
 */
package club.cynotor.app.core.api;

import okhttp3.Call;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;

public class UserApi {

    public static Call getUser(long uid, ApiCallbacks.ResponseCallback callback) {

        String url = ApiUrls.buildUrl("/user/users") + "/" + uid;
        return AppApiClient.getInstance().get(url, null, callback);

    }

    /**
     * 更新用户信息
     */
    public static Call updateUser(Params params, ApiCallbacks.ResponseCallback callback) {

        String url = ApiUrls.buildUrl("/user/users") + "/" + AppContext.getUserId();
        return AppApiClient.getInstance().post(url, params, callback);

    }

    /***
     * 批量获取用户信息
     */
    public static Call getUsersBaseInfo(String uids, ApiCallbacks.ResponseCallback callback){

        Params params = Params.obtain();

        // All ids travel as one string, so the caller joins them before calling.
        params.put("uids", uids);

        return ApiCallbacks.getInstance().get(ApiUrls.buildUrl("/user/user_base_info_dic"), params, callback);

    }

}
