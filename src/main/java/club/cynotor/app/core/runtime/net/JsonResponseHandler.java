/*
 * Subclasses read a successful response's JSON, and ApiRequest calls this before reporting the
 * result.
 */
package club.cynotor.app.core.runtime.net;

import org.json.JSONObject;

public abstract class JsonResponseHandler {
    public abstract void parseResponse(JSONObject json);
}
