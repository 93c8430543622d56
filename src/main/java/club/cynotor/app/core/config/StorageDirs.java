/*
 * Resolves and creates the app's storage folders. The root is a hidden .shell folder under
 * external storage, or under the app cache when external storage is unmounted and removable;
 * cache, photo and video folders sit beneath it. Each of these is resolved on first request and
 * kept in a static field, while getShellDir recomputes its base on every call and keeps nothing.
 */
package club.cynotor.app.core.config;

import club.cynotor.base.AppContext;

import android.os.Environment;

import java.io.File;

/**
 * 存储文件的目录
 */

public class StorageDirs {

    private static File rootDir;

    private static File cacheDir;

    private static File photoDir;

    private static File videoDir;

    public static void initRootDir() {

        File baseDir;
        // The internal cache is used only when external storage is both unmounted and removable;
        // an unmounted non-removable volume still takes the external path.
        if (!"mounted".equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable()) {

            baseDir = AppContext.getContext().getCacheDir();

        } else {

            baseDir = Environment.getExternalStorageDirectory();

            if (baseDir == null) {

                // If the public external directory is null, the app's own external files folder is
                // tried.
                baseDir = AppContext.getContext().getExternalFilesDir(null);

            }

        }

        if (baseDir != null) {

            rootDir = new File(baseDir, ".shell/");

            // If the folder cannot be made, rootDir stays null so the next getRootDir call tries
            // again.
            if (!ensureDir(rootDir)) {

                rootDir = null;

            }

        } else {

            rootDir = null;

        }

    }

    public static boolean ensureDir(File dir) {

        // True if the path already exists or mkdirs created it together with any missing parents.
        return dir.exists() ? true : dir.mkdirs();

    }

    public static File getRootDir() {

        if (rootDir == null) {

            initRootDir();

        }

        return rootDir;

    }

    public static File getCacheDir() {

        if (cacheDir == null) {

            cacheDir = new File(getRootDir(), "cache");
            // Once cacheDir is set it is returned as is, so creation is attempted only on the
            // first call; the photo and video getters follow the same pattern.
            ensureDir(cacheDir);

        }

        return cacheDir;

    }

    public static File getPhotoDir() {

        if (photoDir == null) {

            photoDir = new File(getRootDir(), "photo");
            ensureDir(photoDir);

        }

        return photoDir;

    }

    public static File getVideoDir() {

        if (videoDir == null) {

            videoDir = new File(getRootDir(), "video");
            ensureDir(videoDir);

        }

        return videoDir;

    }

    public static File getDefaultDir() {

        return getRootDir();

    }

    public static File getShellDir() {

        File baseDir;
        // Same base choice as initRootDir, but the folder here is a visible Shell folder and the
        // result is null when no base is found.
        if (!"mounted".equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable()) {

            baseDir = AppContext.getContext().getCacheDir();

        } else {

            baseDir = Environment.getExternalStorageDirectory();

            if (baseDir == null) {

                baseDir = AppContext.getContext().getExternalFilesDir(null);

            }

        }

        File shellDir = null;
        if (baseDir != null) {

            shellDir = new File(baseDir, "Shell");
            ensureDir(shellDir);

        }

        return shellDir;

    }

}
