package club.cynotor.base.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * null when the text is null or not a JSON object.
     */
    public static JSONObject parseObject(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * null when the text is null or not a JSON array.
     */
    public static JSONArray parseJsonArray(String json) {
        if (json == null) return null;
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return null;
        }
    }
}
