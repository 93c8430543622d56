/*
 * A LogSink that writes "key , value" lines at INFO or a given level through a java.util.logging
 * Logger, which the constructor sets up to feed rolling UTF-8 files under external storage.
 */
package club.cynotor.base.log;

import android.content.Context;
import android.os.Environment;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileLogger implements LogSink {
	/**
	 * Static, so only the first instance configures it and its tag names it; instances with other
	 * tags log through that same logger.
	 */
	private static Logger logger;
	private Context context;
	private String name;

	public FileLogger(Context context, String tag) {
		this.context = context;
		this.name = tag;
		setupLogger();
	}

	/**
	 * 初始化日志记录器
	 */
	protected void setupLogger() {

		if (logger == null) {
			logger = Logger.getLogger(name);
			logger.setLevel(Level.INFO);

			// Handlers already on the named logger are closed and removed, so records reach only
			// the rolling file handler added below.
			Handler[] handlers = logger.getHandlers();
			// clear all handlers
			for (Handler handler : handlers) {
				handler.close();
				logger.removeHandler(handler);
			}
			try {
				String path = Environment.getExternalStorageDirectory() + "/.shell/log/";
				// 1024 * 1000 * 10 = 10,240,000 bytes, passed together with the file count 15 to
				// RollingFileHandler.
				int maxByteSize = 1024 * 1000 * 10;
				int maxRollingFiles = 15;
				RollingFileHandler handler = new RollingFileHandler(path, maxByteSize, maxRollingFiles, true);
				handler.setEncoding("UTF-8");
				handler.setFormatter(new ConfigurableLogFormatter(false));
				// only our handler
				logger.setUseParentHandlers(false);
				logger.addHandler(handler);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void write(String key, String value) {
		logger.log(Level.INFO, key + " , " + value);
	}

	@Override
	public void write(String key, String value, Level level) {
		logger.log(level, key + " , " + value);
	}

}
