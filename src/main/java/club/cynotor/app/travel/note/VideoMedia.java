/*
 * Builds a video content item from a media JSON object. It reads the cover URL as the title, plus
 * the GIF cover, the video URL, the duration and the cover and video aspect ratios.
 */
package club.cynotor.app.travel.note;

import club.cynotor.app.core.comment.ContentItem;
import club.cynotor.app.core.comment.MediaType;

import org.json.JSONObject;

public class VideoMedia  extends ContentItem {

    protected VideoMedia(JSONObject obj) {
        // A null object skips all parsing, so every field keeps its initial value.
        if (obj!=null) {
            this.type = MediaType.kVideo;

            this.title = obj.optString("video_cover_url");
            this.coverGifUrl = obj.optString("cover_gif_url");
            this.videoUrl = obj.optString("video_url");
            this.videoTime = obj.optInt("video_time");
            JSONObject coverSize = obj.optJSONObject("cover_size");
            // Each ratio keeps its 1.0 default when its size object is absent. When the object is
            // present, the ratio is narrowed from double to float.
            if (coverSize!=null) {
                this.coverAspectRatio = (float)coverSize.optDouble("aspect_ratio");
            }
            JSONObject videoSize = obj.optJSONObject("video_size");
            if (videoSize!=null) {
                this.videoAspectRatio = (float)videoSize.optDouble("aspect_ratio");
            }
        }
    }

    public float getVideoAspectRatio() { return videoAspectRatio; }

    public String getVideoUrl() { return videoUrl; }

    private String coverGifUrl;
    private String videoUrl;

    //! 视频长度
    private int videoTime;

    private float videoAspectRatio = 1.0f;
    private float coverAspectRatio = 1.0f;
}
