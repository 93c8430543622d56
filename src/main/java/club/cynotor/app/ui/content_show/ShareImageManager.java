/*
 * Produces, caches and cleans up share images for notes. A lazily created singleton runs
 * prepareShareImage. It answers at once from a file in the share folder or an exported copy in the
 * shell folder, and otherwise starts ActivityShareImage with request code 2222. The caller must
 * pass its onActivityResult through so that the weakly held listener gets the path. Static helpers
 * stitch long images, map a note id to its share file, move that file to the gallery and clear the
 * share folders.
 */
package club.cynotor.app.ui.content_show;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import club.cynotor.app.travel.note.NoteDetail;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.base.callback.Listener;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.FileUtils;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.imagepicker.util.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShareImageManager implements Listener {

    private String imagePath;
    private WeakReference<ShareImageListener> listenerRef;

    /**
     * Reset to null by onEvent, after which getInstance builds a new manager.
     */
    private static volatile ShareImageManager instance;

    /**
     * Stitches the images top to bottom into one bitmap 150dp wide, scaling each to that width
     * while keeping its aspect ratio; null or empty input returns null.
     */
    public static Bitmap makeLongImage(ArrayList<String> imagePaths) {
        Bitmap bitmap = null;
        if (imagePaths == null || imagePaths.isEmpty()) {
            return bitmap;
        }
        int targetWidth = ScreenUtils.dpToPx(150.0f);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds, so no pixels are decoded while the total height is
        // summed.
        options.inJustDecodeBounds = true;
        ArrayList<Integer> targetHeights = new ArrayList<>();
        int totalHeight = 0;
        for (int i = 0, n = imagePaths.size(); i < n; i++) {
            BitmapFactory.decodeFile(imagePaths.get(i), options);
            // Height for the fixed width, e.g. a 1000x2000 source with a 450 px target width gives
            // 900.
            int tHeight = (int) (options.outHeight * targetWidth * 1.0f / options.outWidth);
            totalHeight += tHeight;
            targetHeights.add(tHeight);
        }
        if (totalHeight == 0) {
            return bitmap;
        }

        // RGB_565 uses half the memory of ARGB_8888 but keeps no alpha channel.
        bitmap = Bitmap.createBitmap(targetWidth, totalHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        int height = 0;
        for (int i = 0, n = imagePaths.size(); i < n; i++) {
            int targetHeight = targetHeights.get(i);
            Bitmap srcBitmap = BitmapUtils.loadBitmap(imagePaths.get(i), targetWidth, targetHeight);
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();
            // 加载后的尺寸可能有偏差，再缩放到目标宽高
            Matrix matrix = new Matrix();
            matrix.postScale(targetWidth * 1.0f / srcWidth, targetHeight * 1.0f / srcHeight);
            Bitmap finalBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, false);
            // createBitmap can return the source itself when no scaling is needed, so the source
            // is recycled only when a new bitmap was made.
            if (srcBitmap != finalBitmap) {
                srcBitmap.recycle();
            }
            canvas.drawBitmap(finalBitmap, 0, height, null);
            finalBitmap.recycle();
            // The next image starts directly below the one just drawn.
            height += targetHeight;
        }
        return bitmap;
    }

    public static ShareImageManager getInstance() {
        if (instance == null) {
            synchronized (ShareImageManager.class) {
                if (instance == null) {
                    instance = new ShareImageManager();
                }
            }
        }
        return instance;
    }

    private ShareImageManager() {
    }

    public static String getShareImagePath(long newsId) {
        File dirFile = new File(StorageDirs.getPhotoDir(), "share");
        if(!dirFile.exists()) {
            // The creation time is stored only when the folder is first made; clearExpiredShare
            // measures expiry from it.
            AppContext.getDefaultPreference().putLong("long_image_dir_created_time", System.currentTimeMillis());
            StorageDirs.ensureDir(dirFile);
        }
        File imageFile = new File(dirFile, "IMG_SHELL_SHARE_" + newsId + ".jpg");
        return imageFile.getAbsolutePath();
    }

    public static boolean saveToGallery(long newsId) {
        File srcFile = new File(getShareImagePath(newsId));
        String fileName = srcFile.getName();
        File desFile = new File(StorageDirs.getShellDir(), fileName);
        // renameTo moves rather than copies, so the file leaves the share folder and
        // prepareShareImage later finds it through its shell-folder check; the move fails, for
        // example, across storage volumes.
        boolean ret = srcFile.renameTo(desFile);
        if (ret) {
            ImageUtils.scanFile(desFile.getAbsolutePath());
        }
        return ret;
    }

    public static boolean clearExpiredShare() {
        long createTime = AppContext.getDefaultPreference().getLong("long_image_dir_created_time", 0L);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms; with no stored time the default 0 makes any
        // existing share folder count as expired.
        final int expired = 24 * 60 * 60 * 1000;// 24小时过期
        if (System.currentTimeMillis() - createTime > expired) {
            File dirFile = new File(StorageDirs.getPhotoDir(), "share");
            if (dirFile.exists()) {
                return FileUtils.clearDirectory(dirFile);
            }
        }
        // Returns false when the folder has not expired or does not exist.
        return false;
    }

    public static void clearTempShare() {
        File dirFile = new File(getTempDirPath());
        FileUtils.clearDirectory(dirFile);
    }

    public static String getTempDirPath() {
        File dirFile = new File(StorageDirs.getPhotoDir(), "share/temp");
        // Creates the folder on every call, so callers get a path that exists.
        StorageDirs.ensureDir(dirFile);
        return dirFile.getAbsolutePath();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2222 must match the request code passed to ActivityShareImage.launch in
        // prepareShareImage.
        if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            imagePath = data.getStringExtra("share_image_path");

            if (listenerRef != null) {
                // The listener is weakly held, so a listener that was collected while the share
                // screen was open gets no callback.
                ShareImageListener listener = listenerRef.get();
                if (listener != null) {
                    boolean isPreview = data.getBooleanExtra("is_preview", false);
                    listener.onImageReady(imagePath, isPreview);
                }
            }
        }
    }

    public void prepareShareImage(Activity activity, NoteDetail newsItem, boolean withPreview, ShareImageListener listener) {
        // Replaced on every call, so when a result arrives only the listener of the latest request
        // is notified.
        listenerRef = new WeakReference<>(listener);
        if (newsItem == null) {
            if (listener != null) {
                listener.onImageReady(null, withPreview);
            }
            return;
        }
        // The cached cases notify the passed listener synchronously; only the launch path reports
        // later, through onActivityResult.
        imagePath = ShareImageManager.getShareImagePath(newsItem.targetId);
        if (new File(imagePath).exists()) {
            if (listener != null) {
                listener.onImageReady(imagePath, withPreview);
            }
            return;
        }
        File exportImage = new File(StorageDirs.getShellDir(), "IMG_SHELL_SHARE_" + newsItem.targetId + ".jpg");
        if (exportImage.exists()) {
            imagePath = exportImage.getAbsolutePath();
            if (listener != null) {
                listener.onImageReady(imagePath, withPreview);
            }
            return;
        }

        ActivityShareImage.launch(activity, newsItem, withPreview, 2222);
    }

    @Override
    public void onEvent() {
        instance = null;
    }

    public interface ShareImageListener {
        void onImageReady(String imagePath, boolean isPreview);
    }
}
