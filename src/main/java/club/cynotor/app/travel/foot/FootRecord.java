/*
 * Holds one footprint record parsed from a JSON object: the owner uid, the status, the creation
 * time and the embedded user.
 */
package club.cynotor.app.travel.foot;

import club.cynotor.app.core.runtime.net.JsonResponseHandler;
import club.cynotor.app.core.user.User;

import org.json.JSONObject;

public class FootRecord extends JsonResponseHandler {

    public long userId = 0;
    public int status=0;

    public long createdAt = 0;

    public User userInfo;

    public FootRecord(JSONObject resp) {
        parseResponse(resp);
    }

    @Override
    public void parseResponse(JSONObject obj) {
        // A null object leaves the defaults of 0 and a null userInfo. Otherwise userInfo is always
        // built, even when the "user_info" object is missing.
        if (obj!=null) {
            this.status = obj.optInt("status");
            this.userId = obj.optLong("uid");
            this.createdAt = obj.optLong("createdAt");
            this.userInfo = new User(obj.optJSONObject("user_info"));
        }
    }
}
