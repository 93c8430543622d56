/*
 * Destination for key/value log entries, at a default or explicit level.
 */
package club.cynotor.base.log;

import java.util.logging.Level;

public interface LogSink {
	public void write(String key, String value);
	public void write(String key, String value, Level level);
}
