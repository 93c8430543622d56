package club.cynotor.base.log;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * A FileHandler writing into dir as log0.txt ... log(maxFiles-1).txt, each up to maxBytes, rolling over to
 * the next; the directory is made when missing.
 */
public class RollingFileHandler extends FileHandler {

	public RollingFileHandler(String dir, int maxBytes, int maxFiles, boolean append) throws IOException {
		super(pattern(dir), maxBytes, maxFiles, append);
	}

	private static String pattern(String dir) {
		File folder = new File(dir);
		folder.mkdirs();
		return new File(folder, "log%g.txt").getPath();
	}
}
