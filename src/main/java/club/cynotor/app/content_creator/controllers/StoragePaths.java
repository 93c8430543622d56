/*
 * Maps each content creator folder name to a subfolder of one of the StorageDirs roots, and on
 * every call passes it to StorageDirs.ensureDir before returning its absolute path.
 */
package club.cynotor.app.content_creator.controllers;

import club.cynotor.app.core.config.StorageDirs;

import java.io.File;

/**
 * Folders of the content creator, as paths under the app's storage root (core.config.StorageDirs).
 * Each getter creates its folder.
 */
public class StoragePaths {

    public static String getPublishDir() {
        return dir(StorageDirs.getPhotoDir(), "publish");
    }

    public static String getPublishCacheDir() {
        return dir(StorageDirs.getCacheDir(), "publish");
    }

    public static String getRtmpDir() {
        return dir(StorageDirs.getVideoDir(), "rtmp");
    }

    public static String getPlayCacheDir() {
        return dir(StorageDirs.getCacheDir(), "play");
    }

    public static String getFilterDir() {
        return dir(StorageDirs.getRootDir(), "filter");
    }

    public static String getWebpDir() {
        return dir(StorageDirs.getCacheDir(), "webp");
    }

    public static String getMusicDir() {
        return dir(StorageDirs.getRootDir(), "music");
    }

    /**
     * Called on every getter call, so a folder removed while the app runs is handed to ensureDir
     * again on the next request.
     */
    private static String dir(File parent, String name) {
        File dir = new File(parent, name);
        StorageDirs.ensureDir(dir);
        return dir.getAbsolutePath();
    }
}
