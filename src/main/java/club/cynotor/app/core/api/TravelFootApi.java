/*
 * Two thin request helpers for travel_foot content, both sent through ApiCallbacks: one GETs a
 * user's post count with the uid appended to the path, the other POSTs a JSON body to the
 * collection path.
 */
package club.cynotor.app.core.api;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.base.net.ApiCallbacks;

import okhttp3.Call;

import org.json.JSONObject;

public class TravelFootApi {


    public static Call getUserPostCount(long uid , ApiCallbacks.ResponseCallback callback){
        // The uid is appended directly after the trailing slash, e.g. uid 42 gives
        // .../user_post_cnt/42.
        String url = ApiUrls.buildUrl("/content/travel_foot/user_post_cnt/")  + uid;

        return ApiCallbacks.getInstance().get(url, null, callback);
    }

    public static Call postTravelFoot(JSONObject json, ApiCallbacks.ResponseCallback callback) {

        String url = ApiUrls.buildUrl("/content/travel_foot");
        return ApiCallbacks.getInstance().post(url, null ,json, callback);

    }


}
