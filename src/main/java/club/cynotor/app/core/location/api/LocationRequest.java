package club.cynotor.app.core.location.api;

import okhttp3.Call;

import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;

/**
 * Desc: The request locates user position.
 */

public class LocationRequest {

    /**
     * Requests to locate user's position.
     * @param latitude user's latitude
     * @param longitude user's longitude
     */
    public static Call requestLocation(double latitude, double longitude, ApiCallbacks.ResponseCallback callback) {
        // Both coordinates are sent as double parameters to the /location path. The result arrives
        // through the callback, and the OkHttp Call from AppApiClient is returned to the caller.
        Params params = Params.obtain();
        params.addDouble("latitude", latitude);
        params.addDouble("longitude", longitude);
        // Send request.
        return AppApiClient.getInstance().request(ApiUrls.buildUrl("/location"), params, callback);
    }

}
