/*
 * Holds one picking session's state in a process-wide instance that the picker screens read and
 * change in turn. prepare resets it for a new session; setFolders and setCurrentFolder choose
 * which images the grid shows; onItemSelected and setItemSelected change the selection and
 * remember the change, which notifySelectionChanged passes to the registered listeners. The
 * selection is one final list that is cleared and refilled, never replaced, so every holder of
 * getSelectedItems sees the same contents. saveState and restoreState carry the camera file, mode,
 * limit, crop flag and selection across activity recreation.
 */
package club.cynotor.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.ui.image.ImageLoader;
import club.cynotor.imagepicker.model.ImageFolder;
import club.cynotor.imagepicker.util.ImageUtils;
import club.cynotor.imagepicker.util.ProviderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide picker state shared by the grid, preview and crop screens: mode, limit, crop request,
 * the scanned folders and one live selection list that is only ever changed in place (the grid
 * adapter keeps a reference to it).
 */
public class ImagePicker {

    /**
     * Created lazily by getInstance and never reset; prepare only clears its fields.
     */
    private static ImagePicker instance;

    private ImageLoader imageLoader;
    private boolean multiMode = true;
    /**
     * Default of 9; setSelectLimit only stores it, enforcing it is left to the callers.
     */
    private int selectLimit = 9;
    private boolean showCamera = true;
    private boolean needCrop = false;
    /**
     * The crop output size, 800 by 800; nothing here changes it.
     */
    private int outputWidth = 800;
    private int outputHeight = 800;
    private File cameraFile;
    /**
     * The folders from the last scan; getCurrentFolderItems indexes into it.
     */
    private ArrayList<ImageFolder> folders = new ArrayList<>();
    private int currentFolder = 0;
    /**
     * Final, so the reference handed out by getSelectedItems stays valid for the life of the
     * process.
     */
    private final ArrayList<ImageItem> selectedItems = new ArrayList<>();
    private final List<SelectionListener> listeners = new ArrayList<>();

    // The last change, sent again by notifySelectionChanged.
    private int lastPosition;
    /**
     * Null means no change has happened since the last prepare.
     */
    private ImageItem lastItem;
    private boolean lastSelected;

    private ImagePicker() {
    }

    /**
     * The null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static ImagePicker getInstance() {
        if (instance == null) {
            synchronized (ImagePicker.class) {
                if (instance == null)
                    instance = new ImagePicker();
            }
        }
        return instance;
    }

    public static void notifyMediaScan(Context context, File file) {
        ImageUtils.scanFile(file.getAbsolutePath());
    }

    /**
     * Starts a new picking session: the defaults come back and the last session's folders and
     * selection are dropped.
     */
    public void prepare() {
        // Only mode, limit, crop flag, folders and selection are reset; showCamera, the output
        // size and the camera file keep their values.
        multiMode = true;
        selectLimit = 9;
        needCrop = false;
        folders = new ArrayList<>();
        currentFolder = 0;
        selectedItems.clear();
        // Clearing lastItem keeps notifySelectionChanged silent until the new session's first
        // change.
        lastItem = null;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public boolean isMultiSelect() {
        return multiMode;
    }

    public boolean isMultiMode() {
        return isMultiSelect();
    }

    public void setMultiSelect(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setNeedCrop(boolean needCrop) {
        this.needCrop = needCrop;
    }

    public boolean isNeedCrop() {
        return needCrop;
    }

    public boolean isCropRequested() {
        return isNeedCrop();
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * A new file for each crop, under the app cache.
     */
    public File getOutputFile(Context context) {
        File dir = new File(context.getCacheDir(), "crop");
        dir.mkdirs();
        // The time in milliseconds makes each name new, so an earlier crop is not overwritten.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public ArrayList<ImageItem> getSelectedItems() {
        return selectedItems;
    }

    public ArrayList<ImageItem> getSelectedImages() {
        return getSelectedItems();
    }

    /**
     * Replaces the selection's contents; the list object stays the same.
     */
    public void setSelectedItems(ArrayList<ImageItem> items) {
        // Passing the selection itself is a no-op; clearing first would also empty the source and
        // lose everything.
        if (items == selectedItems) {
            return;
        }
        selectedItems.clear();
        // null gives an empty selection.
        if (items != null) {
            selectedItems.addAll(items);
        }
    }

    public void clearSelected() {
        selectedItems.clear();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public boolean isItemSelected(ImageItem item) {
        // Membership uses ImageItem.equals, so an equal item from another list counts as selected.
        return selectedItems.contains(item);
    }

    public void setItemSelected(int position, ImageItem item, boolean selected) {
        onItemSelected(position, item, selected);
        notifySelectionChanged();
    }

    /** Changes the selection only; the caller sends notifySelectionChanged (the grid adapter does). */
    public void onItemSelected(int position, ImageItem item, boolean selected) {
        if (selected) {
            // Selecting an item already in the list does not add it twice, but the change is still
            // recorded.
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        } else {
            selectedItems.remove(item);
        }
        // The change is recorded even when the list did not change, e.g. deselecting an item that
        // was not selected.
        lastPosition = position;
        lastItem = item;
        lastSelected = selected;
    }

    /**
     * Sends the last change again to every listener; nothing is sent before the first change.
     */
    public void notifySelectionChanged() {
        if (lastItem == null) {
            return;
        }
        // A copy of the list is iterated, so a listener may add or remove listeners during the
        // call.
        for (SelectionListener listener : new ArrayList<>(listeners)) {
            listener.onImageSelectionChanged(lastPosition, lastItem, lastSelected);
        }
    }

    public void addSelectionListener(SelectionListener listener) {
        // Adding the same listener twice has no effect, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSelectionListener(SelectionListener listener) {
        listeners.remove(listener);
    }

    public void setFolders(ArrayList<ImageFolder> folders) {
        this.folders = folders;
    }

    public void setCurrentFolder(int currentFolder) {
        this.currentFolder = currentFolder;
    }

    public ArrayList<ImageItem> getCurrentFolderItems() {
        // currentFolder must be a valid index into folders, e.g. 0 needs at least one folder.
        return folders.get(currentFolder).images;
    }

    /**
     * Opens the system camera writing to a new file under DCIM/Camera, shared through
     * ImagePickerProvider; the file is kept for getCameraFile.
     */
    public void openCamera(Activity activity, int requestCode) {
        // The picture goes to the public DCIM/Camera folder, which is created when missing.
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        cameraFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The camera app gets a content uri from the FileProvider instead of a file path.
        Uri uri = FileProvider.getUriForFile(activity, ProviderUtils.getFileProviderAuthority(activity), cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write to that uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    public void startCamera(Activity activity, int requestCode) {
        openCamera(activity, requestCode);
    }

    public File getCameraFile() {
        return cameraFile;
    }

    public void saveState(Bundle outState) {
        // cameraFile must survive recreation, since the camera result arrives in a new activity
        // that reads getCameraFile.
        outState.putSerializable("ip_camera_file", cameraFile);
        outState.putBoolean("ip_multi_mode", multiMode);
        outState.putInt("ip_select_limit", selectLimit);
        outState.putBoolean("ip_need_crop", needCrop);
        // The selection is saved as Parcelables, so ImageItem must be Parcelable.
        outState.putParcelableArrayList("ip_selected_items", selectedItems);
    }

    public void restoreState(Bundle savedInstanceState) {
        cameraFile = (File) savedInstanceState.getSerializable("ip_camera_file");
        // A missing key keeps the current value rather than a fixed default.
        multiMode = savedInstanceState.getBoolean("ip_multi_mode", multiMode);
        selectLimit = savedInstanceState.getInt("ip_select_limit", selectLimit);
        needCrop = savedInstanceState.getBoolean("ip_need_crop", needCrop);
        ArrayList<ImageItem> items = savedInstanceState.getParcelableArrayList("ip_selected_items");
        // With no saved list the current selection is left as it is.
        if (items != null) {
            setSelectedItems(items);
        }
    }

    /**
     * Told the last selection change: its grid position, the item and whether it is now selected.
     */
    public interface SelectionListener {
        void onImageSelectionChanged(int position, ImageItem item, boolean selected);
    }
}
