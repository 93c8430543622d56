/*
 * Formats java.util.logging records as one text line: local time to the millisecond, an optional
 * process and thread id block, the logger name and the raw message, then any attached throwable's
 * stack trace. The showPid flag passed at construction decides whether the id block appears.
 */
package club.cynotor.base.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class ConfigurableLogFormatter extends Formatter {

	private static String lineSeparator = System.getProperty("line.separator");
	static long startTime = System.currentTimeMillis();
	/**
	 * These formats pad with leading zeros, so 7 becomes "007" with millisFormat and "07" with
	 * timeFormat.
	 */
	private static DecimalFormat millisFormat = new DecimalFormat("000");
	private static DecimalFormat timeFormat = new DecimalFormat("00");

	private boolean showPid = true;

	public ConfigurableLogFormatter() {

		showPid = true;
	}

	public ConfigurableLogFormatter(boolean showPid) {
		this.showPid = showPid;
	}

	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder result = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millis = cal.get(Calendar.MILLISECOND);

		// Example with showPid false: 09:05:03 and 42 ms give "09:05:03.042 : name message"; with
		// the id block there are two spaces before "[pid".
		result.append(timeFormat.format(hour)).append(':');
		result.append(timeFormat.format(minute)).append(':');
		result.append(timeFormat.format(second)).append('.');
		result.append(millisFormat.format(millis)).append(' ');

		if (showPid) {
			result.append(" [pid : ");
			result.append(android.os.Process.myPid());
			result.append(", thread_id :");
			result.append(Thread.currentThread().getId());
			result.append("] ");
		}
		result.append(": ");
		result.append(record.getLoggerName());
		result.append(' ');
		result.append(record.getMessage());
		result.append(lineSeparator);
		if (record.getThrown() != null) {
			try {
				// Closing the PrintWriter flushes the trace into sw before it is read; if printing
				// fails, the error goes to stderr and the line is returned without the trace.
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				record.getThrown().printStackTrace(pw);
				pw.close();
				result.append(sw.toString());
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return result.toString();
	}
}
