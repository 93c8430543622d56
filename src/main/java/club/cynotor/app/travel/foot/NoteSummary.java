/*
 * Parses one note list entry from JSON into public fields: the cover image and its aspect ratio,
 * the ids, the text, the like state and counts, the media type and the author. The constructor
 * parses at once, so obj must not be null.
 */
package club.cynotor.app.travel.foot;

import club.cynotor.app.core.runtime.net.JsonResponseHandler;
import club.cynotor.app.core.comment.MediaType;
import club.cynotor.app.core.user.User;

import org.json.JSONObject;

public class NoteSummary extends JsonResponseHandler {
    public long noteId;
    public String authorId;
    public String coverUrl;
    public String content;
    public User authorInfo = null;
    public MediaType mediaType;
    public int good;
    /**
     * Stays 1.0 unless a cover "size" object exists. In that case optDouble gives NaN if
     * "aspect_ratio" is absent.
     */
    public Double coverAspectRatio = 1.0;
    public int photoCount = 0;
    public int likeCount = 0;
    public boolean liked = false;
    public String coverType;

    public NoteSummary(JSONObject obj) { parseResponse(obj); }

    @Override
    public void parseResponse(JSONObject obj) {
        JSONObject cover = obj.optJSONObject("cover");
        if (cover!=null) {
            coverUrl = cover.optString("file_url");
            JSONObject size = cover.optJSONObject("size");
            if (size!=null) {
                coverAspectRatio = size.optDouble("aspect_ratio");
            }
        }

        noteId = obj.optLong("id");
        authorId = obj.optString("uid");
        content = obj.optString("content");

        likeCount = obj.optInt("like_cnt");
        photoCount = obj.optInt("photo_cnt");
        coverType = obj.optString("cover_type");
        // Only the exact value 1 counts as liked. A value of 0 or 2, or a missing key, gives
        // false.
        liked = obj.optInt("is_like")==1;

        mediaType = MediaType.fromCode(obj.optInt("media_type"));


        JSONObject userInfo = obj.optJSONObject("user_info");
        // authorInfo stays null when the entry has no user_info object.
        if (userInfo!=null) {
            authorInfo = new User(userInfo);
        }

        good = obj.optInt("good");
    }
}
