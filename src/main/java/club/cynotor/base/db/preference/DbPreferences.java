/*
 * Stores string key-value pairs in a SQLite table, reading and writing through a ContentProvider
 * URI built from the mul_process_preferences_auth string so that processes go through one
 * provider. Each operation asks the ContentResolver first and falls back to this process's own
 * database when the provider signals failure with a null cursor or a negative count. Numbers are
 * stored as decimal strings and parsed back on read. The class is a lazily created singleton, and
 * the provider works on the same instance's getDatabase.
 */
package club.cynotor.base.db.preference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import club.cynotor.base.AppContext;
import club.cynotor.base.R;

public class DbPreferences implements Preferences {
    private static Preferences instance;
    public static Preferences getInstance() {
        if (instance == null) {
            instance = new DbPreferences();
        }
        return instance;
    }
    DbPreferences() {
        // The path segment must equal TABLE_NAME, which the provider's UriMatcher maps to code 1.
        // AppContext must already be initialised when the first instance is created.
        uri = Uri.parse("content://" + AppContext.getContext().getString(R.string.mul_process_preferences_auth) + "/" + TABLE_NAME);
        resolver = AppContext.getContext().getContentResolver();
    }
    public static final String TABLE_NAME = "table_mul_process_preferences";
    private static final String[] valueColumns = new String[] {"value"};
    private final Uri uri;
    private ContentResolver resolver;
    static void createTable(SQLiteDatabase db) {
        // key is the primary key, so replace overwrites the row for an existing key instead of
        // adding a second one.
        db.execSQL(String.format("create table if not exists %s(key text primary key,value text not null);", DbPreferences.TABLE_NAME));
    }

    @Override
    public int getInt(String key, int defaultVal) {
        String value = getString(key, null);
        try {
            // A missing key yields null, and parseInt(null) throws just like non-numeric text, so
            // both return defaultVal; e.g. stored "12" gives 12, while stored "abc" gives the
            // default.
            defaultVal = Integer.parseInt(value);
        } catch (Throwable e) {
        }
        return defaultVal;
    }

    @Override
    public long getLong(String key, long defaultVal) {
        String value = getString(key, null);
        try {
            defaultVal = Long.parseLong(value);
        } catch (Throwable e) {
        }
        return defaultVal;
    }

    private SQLiteDatabase db;

    @Override
    public Preferences remove(String key) {
        String selection = "key=?";
        // String.valueOf turns a null key into "null", so a null key matches the row stored under
        // the literal key "null".
        String[] selectionArgs = new String[] {String.valueOf(key)};
        int c = resolver.delete(uri, selection, selectionArgs);
        // A negative count is what the provider returns when its own database step throws, so only
        // then is the row deleted directly.
        if (c < 0 && getDatabase() != null) {
            getDatabase().delete(TABLE_NAME, selection, selectionArgs);
        }
        return this;
    }

    @Override
    public String getString(String key, String defaultVal) {
        String selection = "key=?";
        String[] selectionArgs = new String[] {String.valueOf(key)};
        Cursor cs = resolver.query(uri, valueColumns, selection, selectionArgs, null);
        if (cs == null) {
            if (getDatabase() == null) return defaultVal;
            cs = getDatabase().query(TABLE_NAME, valueColumns, selection, selectionArgs, null, null, null);
        }
        if (cs != null) {
            if (cs.moveToFirst()) {
                // Only the first row is read; the primary key allows at most one per key.
                defaultVal = cs.getString(0);
            }
            cs.close();
        }

        return defaultVal;
    }

    /**
     * Opened once and cached. If opening throws, db stays null, the next call tries again, and
     * callers treat null as no fallback.
     */
    SQLiteDatabase getDatabase() {
        if (db == null) {
            try {
                db = new PreferenceDbHelper(AppContext.getContext()).getReadableDatabase();
            } catch (Throwable e) {
            }
        }
        return db;
    }

    @Override
    public Preferences putInt(String key, int value) {
        return putString(key, Integer.toString(value));
    }

    @Override
    public Preferences putLong(String key, long value) {
        return putString(key, Long.toString(value));
    }

    @Override
    public Preferences putString(String key, String value) {
        // An empty or null key or a null value is ignored; "" is stored, so putString(key, "")
        // clears a value.
        if (TextUtils.isEmpty(key) || value == null) {
            return this;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // Selection is null because the provider's update replaces by the key inside cv.
        int row = resolver.update(uri, cv, null, null);
        if (row < 0 && getDatabase() != null) {
            getDatabase().replace(TABLE_NAME, null, cv);
        }
        return this;
    }
}
