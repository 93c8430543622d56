/*
 * Reads the device's external image index on a background thread and groups PNG and JPEG entries
 * into folders. The constructor starts the scan at once. Rows come newest first, so each folder's
 * first image, which becomes its cover, is also its newest. Every accepted row goes into one
 * combined list, while only files that exist and are non-empty are also placed in their
 * parent-directory folder. The finished list, with the combined folder at index 0, is stored in
 * ImagePicker and then passed to the callback through ThreadUtils.post.
 */
package club.cynotor.imagepicker;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ThreadUtils;
import club.cynotor.imagepicker.model.ImageFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private static final String[] projection = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED
    };

    /**
     * Owned by this scanner and handed unchanged to both ImagePicker and the callback, so both
     * receive the same list object.
     */
    private ArrayList<ImageFolder> folders = new ArrayList<>();

    public ImageScanner(final ScanCallback callback) {
        scan(callback);
    }

    private void scan(final ScanCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri volumeName = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // The indices used below follow the projection order: 0 name, 1 path, 2 size, 3
                // width, 4 height, 5 mime type, 6 date added.
                Cursor cursor = AppContext.getContext().getContentResolver().query(volumeName, projection, null, null, projection[6] + " DESC");
                ArrayList<ImageItem> items = new ArrayList<>();
                try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
                    if (TextUtils.isEmpty(path))
                        continue;
                    String mime = cursor.getString(cursor.getColumnIndexOrThrow(projection[5]));
                    // Any other mime type, including null, is skipped before an item is built.
                    if (!("image/png".equals(mime) || "image/jpeg".equals(mime)))
                        continue;
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(projection[2]));
                    int width = cursor.getInt(cursor.getColumnIndexOrThrow(projection[3]));
                    int height = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4]));
                    long addTime = cursor.getLong(cursor.getColumnIndexOrThrow(projection[6]));
                    ImageItem item = new ImageItem();
                    item.name = name;
                    item.path = path;
                    item.size = size;
                    item.width = width;
                    item.height = height;
                    item.mimeType = mime;
                    item.addTime = addTime;
                    // The item enters the combined list here, before the file check, so images
                    // whose file is missing or empty still appear under all images.
                    items.add(item);
                    File imageFile = new File(path);
                    if (imageFile.exists()) {
                        long fileSize = imageFile.length();
                        if (fileSize > 0) {
                            File folderFile = imageFile.getParentFile();
                            ImageFolder folder = new ImageFolder();
                            folder.name = folderFile.getName();
                            folder.path = folderFile.getAbsolutePath();
                            // Folder identity is decided by ImageFolder.equals, which both
                            // contains and indexOf use; a new folder starts with this item as its
                            // cover.
                            if (!folders.contains(folder)) {
                                ArrayList<ImageItem> file_itmes = new ArrayList<>();
                                file_itmes.add(item);
                                folder.cover = item;
                                folder.images = file_itmes;
                                folders.add(folder);
                            } else {
                                // Later, older images of the same directory are appended after the
                                // cover.
                                ImageFolder f = folders.get(folders.indexOf(folder));
                                f.images.add(item);
                            }
                        }
                    }
                }
                // "all images" folder goes first
                if (cursor.getCount() > 0 && !items.isEmpty()) {
                    // The combined folder is added only when at least one row passed the filters;
                    // its path is a fixed "/" and its cover is the newest accepted image.
                    ImageFolder wholeFolder = new ImageFolder();
                    wholeFolder.name = AppContext.getContext().getResources().getString(R.string.ip_all_images);
                    wholeFolder.path = "/";
                    wholeFolder.cover = items.get(0);
                    wholeFolder.images = items;
                    folders.add(0, wholeFolder);
                }
                } finally {
                    // The cursor is closed after every row and the all-images folder are built, or when reading fails.
                    cursor.close();
                }
                // The callback runs after setFolders, so ImagePicker already holds the folders
                // when onScanned fires.
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        ImagePicker.getInstance().setFolders(folders);
                        callback.onScanned(folders);
                    }
                });
            }
        }).start();
    }

    public interface ScanCallback {
        void onScanned(ArrayList<ImageFolder> folders);
    }
}
