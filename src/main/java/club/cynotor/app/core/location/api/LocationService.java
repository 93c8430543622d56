package club.cynotor.app.core.location.api;

import club.cynotor.base.callback.Listener;

/**
 * Desc: The location service used to locate user position.
 */

public abstract class LocationService implements Listener {

    /**
     * The callback receives both successful fixes and failure codes.
     */
    public abstract void setCallback(LocationCallback callback);

    public abstract void startLocating();

    public abstract void stopLocating();

}
