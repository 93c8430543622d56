/*
 * Wraps another Preferences and prepends a fixed prefix to every key, giving callers a separate
 * namespace inside the same store; e.g. prefix "user1_" and key "name" read and write
 * "user1_name". Mutators return this wrapper, not the delegate, so chained calls keep the prefix.
 * Because the prefix plus an empty key is the prefix itself, the delegate's empty-key check no
 * longer catches such keys.
 */
package club.cynotor.base.db.preference;

public class PrefixedPreferences implements Preferences {
    private String prefix;
    public PrefixedPreferences(Preferences prefs, String prefix) {
        this.prefix = prefix;
        this.delegate = prefs;
    }

    private Preferences delegate;

    @Override
    public int getInt(String key, int defaultVal) {
        return delegate.getInt(this.prefix + key, defaultVal);
    }

    @Override
    public long getLong(String key, long defaultVal) {
        return delegate.getLong(this.prefix + key, defaultVal);
    }

    @Override
    public Preferences remove(String key) {
        delegate.remove(this.prefix + key);
        return this;
    }

    @Override
    public String getString(String key, String defaultVal) {
        return delegate.getString(this.prefix + key, defaultVal);
    }

    @Override
    public Preferences putInt(String key, int value) {
        delegate.putInt(this.prefix + key, value);
        return this;
    }

    @Override
    public Preferences putLong(String key, long value) {
        delegate.putLong(this.prefix + key, value);
        return this;
    }

    @Override
    public Preferences putString(String key, String value) {
        delegate.putString(this.prefix + key, value);
        return this;
    }
}
