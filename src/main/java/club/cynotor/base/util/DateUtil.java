package club.cynotor.base.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil {
	private static Calendar calendar = Calendar.getInstance();

	public static long getDayStartMillis(long millis) {
		int timezone = TimeZone.getDefault().getOffset(millis);

		// Shifts to local time, truncates to whole days and shifts back. With a +8h offset
		// (28,800,000 ms), millis 1,000 gives -28,800,000. The offset includes daylight
		// saving in effect at millis.
		return (millis + timezone) / (24 * 60 * 60 * 1000) * (24 * 60 * 60 * 1000) - timezone;
	}

	public static String formatDate(final long millis, final String seperator) {
		final StringBuilder builder = new StringBuilder();
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		final int year = c.get(Calendar.YEAR);
		final int month = c.get(Calendar.MONTH) + 1;
		final int day = c.get(Calendar.DAY_OF_MONTH);

		builder.append(year).append(seperator).append(month).append(seperator).append(day);

		return builder.toString();
	}
	
	public static boolean isSameDay(final long millis1,final long millis2){
		long start1 = getDayStartMillis(millis1);
		long start2 = getDayStartMillis(millis2);
		return start1 == start2;
	}
	
}
