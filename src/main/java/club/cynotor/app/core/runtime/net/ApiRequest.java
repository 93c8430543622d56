/*
 * Runs one API call through the shared AppApiClient and routes the result to a RequestSender.
 * execute starts the request and returns this object as a Callback, whose onDone cancels the call
 * while it is still pending. When the response arrives, ResponseDispatcher forgets the call and
 * lets the JsonResponseHandler parse the JSON only on success. It then hands the code, message,
 * handler and this request to the sender.
 */
package club.cynotor.app.core.runtime.net;

import okhttp3.Call;

import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

public class ApiRequest implements Callback {
    private Call call;

    class ResponseDispatcher implements ApiCallbacks.ResponseCallback {
        final JsonResponseHandler dataHandler;
        final RequestSender requestSender;

        ResponseDispatcher(RequestSender requestSender, JsonResponseHandler dataHandler) {
            this.requestSender = requestSender;
            this.dataHandler = dataHandler;
        }

        @Override
        public void onResponse(Response response) {
            // Cleared first so that a later onDone finds nothing to cancel once the call has
            // finished.
            ApiRequest.this.call = null;
            if (this.requestSender != null) {
                if (response.isSuccess() && this.dataHandler != null) {
                    this.dataHandler.parseResponse(response.getJson());
                }
                this.requestSender.onResult(response.getCode(), response.getMessage(), this.dataHandler, ApiRequest.this);
            }
        }
    }

    public Callback execute(String url, Params params, RequestSender requestSender, JsonResponseHandler dataHandler) {
        this.call = AppApiClient.getInstance().request(url, params, new ResponseDispatcher(requestSender, dataHandler));
        return this;
    }

    @Override
    public void onDone() {
        if (this.call != null) {
            this.call.cancel();
            this.call = null;
        }
    }
}
