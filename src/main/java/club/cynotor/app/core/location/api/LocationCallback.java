package club.cynotor.app.core.location.api;

/**
 * Desc: The callback used to get location result.
 */

public interface LocationCallback {

    /**
     * The same instance may be passed again with new values.
     */
    void onLocation(LocationInfo locationInfo);

    /**
     * The code is the service's translated value, not the raw provider code.
     */
    void onLocationFailed(int errorCode);

}
