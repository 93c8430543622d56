/*
 * Plain java.io file helpers: extracting the last path segment, deleting files or whole trees,
 * emptying a directory, and copying one file's bytes to another. deleteFile and deleteDirectory
 * call each other to walk a tree depth-first. copyFile turns unexpected IOExceptions into
 * unchecked throws through rethrow.
 */
package club.cynotor.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static String getFileName(final String path) {
        String s;

        if (path != null && path.length() > 0) {
            s = path;
            final int index = path.lastIndexOf('/');
            // Keeps the path unchanged when it has no '/' or ends with one; for example, "a/b.txt"
            // gives "b.txt" but "a/b/" stays "a/b/". Null and empty input come back as given.
            if (index > -1 && index < path.length() - 1) {
                s = path.substring(index + 1);
            }
        } else {
            s = path;
        }

        return s;
    }

    public static boolean deleteFile(File file) {
        // Anything that is not a regular file, including a missing path, is treated as a
        // directory. A missing path lists to null, and its delete returns false.
        if (file.isFile()) {
            return file.delete();
        }
        return deleteDirectory(file);
    }

    public static boolean copyFile(File from, File to) {
        boolean success = false;

        if (from.isFile()) {
            do {
                // An existing directory at the target ends the copy with false. An existing file
                // is deleted and recreated empty before copying.
                if (to.exists()) {
                    if (to.isFile()) {
                        to.delete();
                        try {
                            to.createNewFile();
                        } catch (IOException e) {
                            throw rethrow(e);
                        }
                    } else {
                        break;
                    }
                }

                FileInputStream fileInputStream = null;
                FileOutputStream fileOutputStream = null;

                try {
                    fileInputStream = new FileInputStream(from);
                    fileOutputStream = new FileOutputStream(to);

                    int len;
                    byte[] buffer = new byte[1024];
                    len = fileInputStream.read(buffer);
                    while (-1 != len) {
                        fileOutputStream.write(buffer, 0, len);
                        len = fileInputStream.read(buffer);
                    }
                    success = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    throw rethrow(e);
                } finally {
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A close failure returns false, and this return inside finally also
                        // discards any exception that was on its way out.
                        return false;
                    }
                }

            } while (false);
        }

        return success;
    }

    public static boolean deleteDirectory(File file) {
        File[] list = file.listFiles();
        if (list != null) {
            for (File child : list) {
                // Stops at the first child that cannot be deleted, leaving children deleted before
                // it already removed.
                if (!deleteFile(child)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public static boolean clearDirectory(File file) {
        File[] list = file.listFiles();
        // Works like deleteDirectory but keeps the directory itself. A non-directory lists to null
        // and reports true.
        if (list != null) {
            for (File child : list) {
                if (!deleteFile(child)) {
                    return false;
                }
            }
        }

        return true;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the compiler infer RuntimeException for T at the call site, so
        // callers can write throw rethrow(e) without declaring the checked type. The method itself
        // always throws.
        throw (T) thrown;
    }
}
