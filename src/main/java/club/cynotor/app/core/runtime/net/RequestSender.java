/*
 * Receives an ApiRequest's code, message and handler, plus the request itself as a Callback.
 */
package club.cynotor.app.core.runtime.net;

import club.cynotor.base.callback.Callback;

public interface RequestSender {
    <T extends JsonResponseHandler> void onResult(int code, String msg, T handler, Callback callback);
}
