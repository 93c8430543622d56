/*
 * Builds an image content item from a media JSON object. It takes the file URL as the title, and
 * the aspect ratio and marker labels from the nested "extra" object.
 */
package club.cynotor.app.travel.note;

import club.cynotor.app.core.comment.ContentItem;
import club.cynotor.app.core.comment.MediaType;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageMedia extends ContentItem {
    //! 图片纵横比
    private float aspectRatio;

    //! 标志位置列表
    public LinkedList<MarkerLayout> labels;

    public float getAspectRatio() {
        return aspectRatio;
    }

    protected ImageMedia(JSONObject obj) {
        JSONObject extra = obj.optJSONObject("extra");
        JSONObject size = extra.optJSONObject("size");

        // Both "extra" and "extra.size" must be present. The double ratio is narrowed to float.
        this.aspectRatio = (float)size.optDouble("aspect_ratio");
        this.title = obj.optString("file_url");
        this.type = MediaType.kImage;

        JSONArray labels = extra.optJSONArray("lables");
        // labels stays null, not empty, when the "lables" array is absent or has no entries.
        if (labels!=null) {
            int n = labels.length();
            if (n>0) {
                this.labels = new LinkedList<MarkerLayout>();
                for (int i=0; i<n; i++) {
                    this.labels.add(new MarkerLayout(labels.optJSONObject(i)));
                }
            }
        }
    }

}
