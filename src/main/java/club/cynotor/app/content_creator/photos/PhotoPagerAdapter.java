/*
 * Backs a pager with one photo-editing fragment per edit item, and turns the edits into files for
 * publishing. The constructor builds a fragment for each item. instantiateItem swaps in whichever
 * fragment the pager actually attaches, and applyFilter, releaseOthers and getPage act on that
 * list by position. savePublishContent runs on a background thread: it copies each fragment's
 * edits back into the matching item, crops and filters the photo, and writes a JPEG. It then posts
 * the updated data to a handler, so the callback runs on the handler's thread rather than the
 * worker.
 */
package club.cynotor.app.content_creator.photos;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.content_creator.controllers.crop.CropHelper;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.controllers.filter.FilterProcessor;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    private ActivityEditPhotos activity;
    /**
     * Edit items, paired by index with pageItems. The publish loop writes its results back into
     * these same objects and hands this list to the publish data.
     */
    private ArrayList<PhotoEditItem> contents;
    /**
     * One fragment per item. Entries may be replaced by instantiateItem with the instance the
     * fragment manager really attaches.
     */
    private ArrayList<PhotoEditFragment> pageItems;
    public PhotoPagerAdapter(ActivityEditPhotos activity, FragmentManager fm, ArrayList<PhotoEditItem> contents) {
        super(fm);
        this.activity = activity;
        this.contents = contents;
        pageItems = new ArrayList<>();
        if (contents != null) {
            // Each fragment gets its item and its index, so page i edits contents[i]. A null list
            // leaves the pager with no pages.
            int i = 0, n = contents.size();
            while (i < n) {
                pageItems.add(PhotoEditFragment.newInstance(contents.get(i), i));
                i++;
            }
        }
    }
    @Override
    public Fragment getItem(int position) {
        return getPage(position);
    }
    public void applyFilter(int position, FilterPreset preset) {
        // Positions at or past the page count are ignored.
        if (position < pageItems.size()) {
            PhotoEditFragment edit = pageItems.get(position);
            edit.setFilter(preset);
        }
    }
    /**
     * Built along with the adapter, so it delivers to the looper of the thread that constructed
     * the adapter. It holds the adapter only weakly.
     */
    private ResultHandler resultHandler = new ResultHandler(this);
    private PublishCallback publishCallback;
    public void savePublishContent(final PublishData data, PublishCallback callback) {
        // Stored before the thread starts so the handler can read it when the result arrives. A
        // second call replaces the callback of an earlier one.
        publishCallback = callback;
        // Crops and filters every photo off the main thread, then reports back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FilterProcessor processor = FilterProcessor.getInstance();
                File dirPath = new File(StoragePaths.getPublishDir());
                // The output folder is emptied first, so files from an earlier publish do not stay
                // beside the new ones.
                if (dirPath.exists()) {
                    FileUtils.clearDirectory(dirPath);
                }
                StorageDirs.ensureDir(dirPath);
                int i = 0, n = contents.size();
                while (i < n) {
                    PhotoEditFragment edit = pageItems.get(i);
                    PhotoEditItem content = contents.get(i);
                    // The fragment's model, when it has one, holds the latest filter, labels, crop
                    // and color edits. These are copied onto the list item so the published data
                    // carries them.
                    PhotoEditItem content2 = edit.getPhotoModel();
                    if (content2 != null) {
                        content.setFilterName(content2.getFilterName());
                        content.setFilterPercent(content2.getFilterPercent());
                        content.setLabelGroups(content2.getLabelGroups());
                        content.setHasInitMatrix(content2.isHasInitMatrix());
                        content.setCropConfig(content2.getCropConfig());
                        content.setColorStyle(content2.getColorStyle());
                    }
                    // The crop config is pointed at the source image path before cropping, because
                    // the cropper works from that config.
                    content.getCropConfig().setFilePath(content.getImageItem().path);
                    Bitmap bmp = CropHelper.getInstance().getCroppedBitmap(content.getCropConfig(), false);
                    bmp = processor.applyAdjustments(bmp, content.getColorStyle(), activity.findFilter(content.getFilterName()));
                    // If the crop or filter yields no bitmap, the error is logged and no file is
                    // written. The item keeps whatever apply path it had.
                    if (bmp == null) {
                        DebugLog.error("FragmentContent savePublishContent 图片获取失败", content.getImageItem().path);
                    } else {
                        // The output name is the source file name plus a fixed suffix, placed in
                        // the freshly cleared publish folder and saved as JPEG at quality 80.
                        File file = new File(dirPath, FileUtils.getFileName(content.getImageItem().path) + "cynotor");
                        if (BitmapUtils.saveBitmap(bmp, file, Bitmap.CompressFormat.JPEG, 80)) {
                            // The bitmap is recycled only after a successful save, but the apply
                            // path is set either way.
                            bmp.recycle();
                        }
                        content.setPhotoApplyPath(file.getAbsolutePath());
                    }
                    i++;
                }
                data.setPhotos(contents);
                processor.onEvent();
                // The result goes through the handler rather than calling the callback here, so
                // onPublished does not run on this worker thread.
                Message msg = Message.obtain();
                msg.what = 111;
                msg.obj = data;
                resultHandler.sendMessage(msg);
            }
        }).start();
    }
    public void releaseOthers(int position) {
        int i = 0, n = pageItems.size();
        while (i < n) {
            if (i != position) {
                PhotoEditFragment edit = pageItems.get(i);
                edit.clearCropView();
            }
            i++;
        }
    }
    public PhotoEditFragment getPage(int position) {
        return pageItems.get(position);
    }
    @Override
    public int getCount() {
        return pageItems.size();
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        // Keeps pageItems pointing at the fragment the pager really shows. After a state restore,
        // that can be a different instance from the one built in the constructor, and applyFilter
        // and publishing would otherwise read the unattached one.
        pageItems.set(position, (PhotoEditFragment) obj);
        return obj;
    }
    interface PublishCallback {
        void onPublished(PublishData data);
    }
    /**
     * The weak reference lets the adapter be collected while a result is still queued; in that
     * case the message is dropped.
     */
    private static class ResultHandler extends Handler {
        private WeakReference<PhotoPagerAdapter> activityRef;
        public ResultHandler(PhotoPagerAdapter activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activityRef != null) {
                PhotoPagerAdapter adapter = activityRef.get();
                if (adapter != null) {
                    switch (msg.what) {
                        // Matches the code set by the publish thread; other codes do nothing.
                        case 111:
                            PublishData data = (PublishData)msg.obj;
                            if (adapter.publishCallback != null) {
                                adapter.publishCallback.onPublished(data);
                            }
                            break;
                    }
                }
            }
        }
    }
}
