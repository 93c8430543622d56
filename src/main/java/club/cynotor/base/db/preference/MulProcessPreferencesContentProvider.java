/*
 * Exposes the preference table to other processes. onCreate wires up the shared DbPreferences
 * singleton and a UriMatcher, and query, update and delete then run directly on that singleton's
 * database. Database errors become a null cursor or a -1 count, which DbPreferences reads as a cue
 * to use its own database. URIs that do not match code 1 throw UnsupportedOperationException.
 */
package club.cynotor.base.db.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import club.cynotor.base.AppContext;
import club.cynotor.base.R;

public class MulProcessPreferencesContentProvider extends ContentProvider {
    private DbPreferences prefs;
    private UriMatcher uriMatcher;

    public MulProcessPreferencesContentProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    return prefs.getDatabase().delete(DbPreferences.TABLE_NAME, selection, selectionArgs);
            }
        } catch (Throwable e) {
            return -1;
        }
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // Providers are created before Application.onCreate, so AppContext may not be set yet, and
        // the DbPreferences constructor reads it.
        if (AppContext.getContext() == null) {
            AppContext.init(getContext());
        }
        prefs = (DbPreferences) DbPreferences.getInstance();
        String authority = getContext().getString(R.string.mul_process_preferences_auth);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, DbPreferences.TABLE_NAME, 1);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    return prefs.getDatabase().query(DbPreferences.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
            }
        } catch (Throwable e){
            // null makes DbPreferences.getString query its own database.
            return null;
        }
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        try {
            switch (uriMatcher.match(uri)) {
                case 1:
                    // Selection is ignored: replace inserts or overwrites the row whose key is in
                    // values, and 1 is returned whether the row was new or replaced.
                    prefs.getDatabase().replace(DbPreferences.TABLE_NAME, null, values);
                    return 1;
            }
        } catch (Throwable e) {
            return -1;
        }
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
