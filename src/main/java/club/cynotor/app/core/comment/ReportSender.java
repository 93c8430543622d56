/*
 * Posts a JSON report to /content/prosecute. A positive comment id reports that comment, with the
 * type path plus _comment, e.g. travel_foot_comment. Otherwise the content id is reported under
 * the plain type path.
 */
package club.cynotor.app.core.comment;

import org.json.JSONException;
import org.json.JSONObject;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;

public class ReportSender {
    public static okhttp3.Call report(ContentType type, long contentId, long commendId, long toUid, ResponseCallback callback) {
        JSONObject params = new JSONObject();
        try {
            String realType = type.path;
            if(commendId > 0) {
                realType += "_comment";
            } else {
                commendId = contentId;
            }
            params.put("type", realType);
            params.put("to_uid", toUid);
            params.put("item_id", commendId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON object is sent as the body, with null passed for params.
        return AppApiClient.getInstance()
                .postJson(ApiUrls.buildUrl("/content/prosecute"), null, params, callback);
    }
}
