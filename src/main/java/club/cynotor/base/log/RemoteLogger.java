/*
 * Sends log entries to SLogProvider through the ContentResolver: each level method passes its
 * Level name to writeLog, which builds a string-type URI and calls update.
 */
package club.cynotor.base.log;

import android.content.ContentValues;
import android.net.Uri;

import club.cynotor.base.AppContext;

import java.util.logging.Level;

public class RemoteLogger {

	private static void writeLog(String key, String value, String level) {

		try {
			Uri uri = SLogProvider.buildUri("shell.travel", key, 2);
			ContentValues values = new ContentValues();
			// The raw key also becomes the URI's last path segment, so a key containing "/" gives
			// more than three segments and the provider rejects it.
			values.put("key", "[ pid : " + android.os.Process.myPid() + " , tid :" + Thread.currentThread().getId() + " ] " + key);
			values.put("value", value);
			values.put("level", level);
			AppContext.getContext().getContentResolver().update(uri, values, null, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void debug(String key, String value) {
		writeLog(key, value, Level.FINE.getName());
	}


	public static void error(String key, String value) {
		writeLog(key, value, Level.SEVERE.getName());
	}

	
	public static void info(String key, String value) {
		writeLog(key, value, Level.INFO.getName());
	}

}
