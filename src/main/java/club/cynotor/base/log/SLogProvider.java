/*
 * Provider side of remote logging: update accepts only string-type URIs with three path segments,
 * takes the middle segment as the log name, and writes the key, value and level from the values to
 * a FileLogger cached per name. buildUri makes these URIs for callers such as RemoteLogger, and
 * update always returns 0.
 */
package club.cynotor.base.log;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import java.util.logging.Level;

public class SLogProvider extends BaseLogProvider {
	protected static UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Codes 1 to 4 match the type numbers in getUriPrefix; update acts only on code 2.
		uriMatcher.addURI("com.shell.travel.provider.wlogprovider", "boolean/*/*", 1);
		uriMatcher.addURI("com.shell.travel.provider.wlogprovider", "string/*/*", 2);
		uriMatcher.addURI("com.shell.travel.provider.wlogprovider", "integer/*/*", 3);
		uriMatcher.addURI("com.shell.travel.provider.wlogprovider", "long/*/*", 4);
		loggerCache = new android.support.v4.util.ArrayMap<String, LogSink>();
	}

	public static Uri buildUri(String segment1, String segment2, int type) {
		// Example: type 2 with "a" and "b" gives the string prefix followed by "a/b", with path
		// segments string, a and b.
		String uri = getUriPrefix(type) + segment1 + "/" + segment2;
		return Uri.parse(uri);
	}

	private static String getUriPrefix(int type) {
		String uri = null;
		switch (type) {
		case 1:
			uri = "content://com.shell.travel.provider.wlogprovider/boolean/";
			break;
		case 2:
			uri = "content://com.shell.travel.provider.wlogprovider/string/";
			break;
		case 3:
			uri = "content://com.shell.travel.provider.wlogprovider/integer/";
			break;
		case 4:
			uri = "content://com.shell.travel.provider.wlogprovider/long/";
			break;
		// Any type other than 1 to 4 falls back to the string prefix.
		default:
			uri = "content://com.shell.travel.provider.wlogprovider/string/";
			break;
		}
		return uri;
	}

	private static android.support.v4.util.ArrayMap<String, LogSink> loggerCache;

	private String getLogName(Uri uri) {
		// Exactly three segments are required, so a segment containing "/" is rejected; segment 1
		// is the log name.
		if (uri == null || (uri.getPathSegments().size() != 3)) {
			throw new IllegalArgumentException("getWLogModelByUri uri is wrong : " + uri);
		}
		return uri.getPathSegments().get(1);
	}

	@Override
	protected LogSink getLogger(String name) {
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("getDWLogerence name is null!!!");
		}
		synchronized (this) {
			// A FileLogger is created only for a name not yet cached; later calls reuse it.
			if (loggerCache.get(name) == null) {
				LogSink logger = new FileLogger(getContext(), name);
				loggerCache.put(name, logger);
			}
		}
		return loggerCache.get(name);
	}

	@Override
	protected void writeLog(String logName, ContentValues values) {
		if (values == null) {
			throw new IllegalArgumentException(" values is null!!!");
		}

		String key = values.getAsString("key");
		String value = values.getAsString("value");
		String levelStr = values.getAsString("level");
		// Without a level, the sink uses its default; otherwise Level.parse converts the name, and
		// an unknown name throws, which is caught and printed, so the entry is dropped.
		if (TextUtils.isEmpty(levelStr)) {
			try {
				getLogger(logName).write(key, value);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			try {
				getLogger(logName).write(key, value, Level.parse(levelStr));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		String logName = getLogName(uri);
		if (TextUtils.isEmpty(logName)) {
			throw new IllegalArgumentException("update WLogModel is null");
		}

		if (uriMatcher != null && 2 == uriMatcher.match(uri)) {
			writeLog(logName, values);
		}
		return 0;
	}

}
