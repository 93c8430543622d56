package club.cynotor.app.core.runtime;

import android.util.SparseArray;

/**
 * Lets one click per key through within a short interval, so a double tap does not start the same
 * action twice.
 */
public class ClickThrottle {

    private static final long INTERVAL = 800L;
    private static final SparseArray<Long> lastAllowed = new SparseArray<>();

    /**
     * True when no click with this key was allowed in the last INTERVAL ms; the allowed time is
     * then recorded.
     */
    public static synchronized boolean isAllowed(long nowMillis, int key) {
        Long last = lastAllowed.get(key);
        if (last != null && nowMillis - last < INTERVAL) {
            return false;
        }
        lastAllowed.put(key, nowMillis);
        return true;
    }
}
