/*
 * Copies one stream into another with optional progress callbacks, and deletes files or directory
 * trees recursively, logging the first child that cannot be removed.
 */
package club.cynotor.base.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static interface ProgressListener {
        public void onProgress(long current);
    }

    public static boolean deleteFile(File file) {
        if (file.isFile()) {
            return file.delete();
        }
        return deleteDirectory(file);
    }

    public static boolean copyStream(InputStream is, OutputStream os, ProgressListener l) {
        try {
            int len;
            byte[] buffer = new byte[1024];
            len = is.read(buffer);
            int s = 0;
            long current = 0;
            while (-1 != len) {
                os.write(buffer, 0, len);
                current += len;
                ++s;
                // s counts chunks of up to 1024 bytes and reaches 11 before each report, so
                // progress goes out every 11 reads with the running byte total. Bytes read after
                // the last report are never reported.
                if (l != null && s > 10) {
                    l.onProgress(current);
                    s = 0;
                }
                len = is.read(buffer);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            throw rethrow(e);
        } finally {
            try {
                // Both streams are closed on every path, so callers must not reuse them, and a
                // close failure returns false.
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static boolean deleteDirectory(File file) {
        File[] list = file.listFiles();
        if (list != null) {
            for (File child : list) {
                if (!deleteFile(child)) {
                    LogUtils.warn("delete " + child.getPath() + " failed");
                    return false;
                }
            }
        }
        return file.delete();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
