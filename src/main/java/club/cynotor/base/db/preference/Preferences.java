/*
 * Contract for a string-keyed store with typed getters that take a fallback value and mutators
 * that return a Preferences so calls chain.
 */
package club.cynotor.base.db.preference;

public interface Preferences {
    int getInt(String key, int defaultVal);
    long getLong(String key, long defaultVal);

    Preferences remove(String key);
    String getString(String key, String defaultVal);

    Preferences putInt(String key, int value);
    Preferences putLong(String key, long value);
    Preferences putString(String key, String value);
}
