/*
 * A string-to-string map of request parameters. It is built from alternating key/value arguments
 * or filled through chainable typed add methods, which store each value as its decimal text.
 */
package club.cynotor.base.net;

import java.util.HashMap;
import java.util.LinkedList;

public class Params extends HashMap<String, String> {
    public Params(Object... keyAndValues) {
        int n = keyAndValues.length;
        int key = 0;
        // Example: ("a", 1, "b") stores a="1" and drops the unpaired trailing "b". A key that is
        // not a String throws ClassCastException. A null value is stored as "null".
        while (key + 1 < n) {
            this.put((String) keyAndValues[key], String.valueOf(keyAndValues[++key]));
            ++key;
        }
    }

    public Params addInt(String key, int value) {
        this.put(key, Integer.toString(value));
        return this;
    }

    public Params addFloat(String key, float value) {
        this.put(key, Float.toString(value));
        return this;
    }

    public Params addDouble(String key, double value) {
        this.put(key, Double.toString(value));
        return this;
    }

    public Params addLong(String key, long value) {
        this.put(key, Long.toString(value));
        return this;
    }

    static void recycle(Params params) {
    }

    private static LinkedList<Params> pool = new LinkedList<> ();
    /**
     * Each call returns a new empty instance.
     */
    public static Params obtain() {

        return new Params();
    }
}
