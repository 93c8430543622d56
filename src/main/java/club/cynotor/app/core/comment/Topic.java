/*
 * Builds a topic from JSON; the id defaults to -1 and the name to null when absent.
 */
package club.cynotor.app.core.comment;

import org.json.JSONObject;

/**
 * 话题
 */
public class Topic {
    /**
     * 话题ID
     */
    public final long topicId;
    /**
     * 话题名称
     */
    public final String topicName;

    public Topic(JSONObject data) {
        topicId = data.optLong("id", -1L);
        topicName = data.optString("name", null);
    }
}
