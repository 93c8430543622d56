/*
 * Describes one marker on an image: a position read from "pos" and an optional list of text lines,
 * each tagged with a TravelType. ImageMedia builds one of these for each entry of its label array.
 */
package club.cynotor.app.travel.note;

import android.graphics.PointF;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

//! 标志布局
public class MarkerLayout {

    // 标志坐标
    private PointF position;

    // 标志说明
    private LinkedList<MarkerLine> lines = null;

    // 分解说明
    public static class MarkerLine {

        public MarkerLine(JSONObject obj) {
            // Unknown or missing type strings map to kTag through TravelType.fromValue.
            type = TravelType.fromValue(obj.optString("type"));
            name = obj.optString("name");
        }

        public String name;
        public final TravelType type;
    }

    public LinkedList<MarkerLine> getLines() {
        return lines;
    }

    public PointF getPosition() {
        return position;
    }

    public MarkerLayout(JSONObject obj) {
        JSONObject pos = obj.optJSONObject("pos");
        position = new PointF();
        // "pos" must be present. A missing x or y becomes NaN from optDouble.
        position.x = (float) pos.optDouble("x");
        position.y = (float) pos.optDouble("y");

        JSONArray lines = obj.optJSONArray("lines");

        // lines stays null, not empty, when the array is missing or has no entries.
        if (lines != null) {
            int n = lines.length();
            if (n > 0) {
                this.lines = new LinkedList<MarkerLine>();
                for (int i = 0; i < n; i ++) {
                    this.lines.add(new MarkerLine(lines.optJSONObject(i)));
                }
            }
        }
    }

}
