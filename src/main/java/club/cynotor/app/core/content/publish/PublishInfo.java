/*
 * Holds a published post as returned by the server, filled from a JSON reply whose item object
 * carries the post fields.
 */
package club.cynotor.app.core.content.publish;

import android.text.TextUtils;

import org.json.JSONObject;

public class PublishInfo {
    public String shareUrl;
    public String content;
    public String[] mediaIds = new String[] {};
    public String coverUrl;
    public int siteId;
    public int likeCount;
    public int itemId;
    public int userId;
    public int type;
    public int status;

    public PublishInfo() {

    }

    public PublishInfo(JSONObject json) {
        parse(json);
    }

    public void parse(JSONObject json) {
        if (json != null) {
            this.shareUrl = json.optString("share_url");
            JSONObject item = json.optJSONObject("item");
            if (item != null) {
                String mediaIdString = item.optString("media_ids");
                if (!TextUtils.isEmpty(mediaIdString)) {
                // Comma-separated ids become the array; when the field is absent the array stays
                // empty rather than null.
                mediaIds = mediaIdString.split(",");
                }
                // Missing fields fall back to the org.json defaults of 0 and an empty string. A
                // missing item object leaves every field except shareUrl untouched.
                siteId = item.optInt("site_id");
                likeCount = item.optInt("like_cnt");
                itemId = item.optInt("id");
                userId = item.optInt("uid");
                content = item.optString("content");
                type = item.optInt("type");
                status = item.optInt("status");
                JSONObject cover = item.optJSONObject("cover");
                if (cover != null) {
                coverUrl = cover.optString("file_url");
                }
            }
        }
    }
}
