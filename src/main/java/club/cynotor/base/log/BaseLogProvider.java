package club.cynotor.base.log;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * A content provider that only takes log entries: update(uri, values) hands them to writeLog, which writes
 * them through the LogSink of the log named in the uri. Nothing can be read back.
 */
public abstract class BaseLogProvider extends ContentProvider {

	protected abstract LogSink getLogger(String name);

	protected abstract void writeLog(String logName, ContentValues values);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
