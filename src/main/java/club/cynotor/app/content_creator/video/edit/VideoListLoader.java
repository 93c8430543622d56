/*
 * Scans the device's MediaStore videos, newest first, on a new background thread started by the
 * constructor. It keeps only rows whose name ends in ".mp4", whose duration is at least 5000,
 * whose file exists, opens in MediaMetadataRetriever and is readable and non-empty, and it records
 * each clip's rotation-aware aspect ratio. Each kept clip goes into a flat list and into a
 * VideoFolder for its parent directory; when any clip was kept, an all-videos folder with path "/"
 * is inserted first. The folder list is then handed to the callback through ThreadUtils.post.
 */
package club.cynotor.app.content_creator.video.edit;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.text.TextUtils;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoListLoader {
    /**
     * Columns read per row; only DATA, DISPLAY_NAME and DURATION are used below.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
    };

    /**
     * Filled by the background thread and passed to the callback as is.
     */
    private ArrayList<VideoFolder> folders = new ArrayList<>();

    public interface LoadCallback {
        void onVideosLoaded(ArrayList<VideoFolder> folders);
    }

    /**
     * Construction starts the load immediately; callback may be null, in which case the result is
     * discarded.
     */
    public VideoListLoader(final LoadCallback callback) {
        loadVideos(callback);
    }


    private void loadVideos(final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = AppContext.getContext();
                ContentResolver resolver = context.getContentResolver();
                // Newest-first order means each folder's cover, the first clip added to it, is its
                // newest video, and so is the all-videos cover.
                Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
                ArrayList<VideoClip> allVideos = new ArrayList<>();
                try {
                if (null != cursor && cursor.moveToFirst()) {
                    String videoPath;
                    String videoName;
                    long duration;

                    // One retriever is reused for every row and released once in the finally
                    // block.
                    MediaMetadataRetriever get = new MediaMetadataRetriever();

                    try {
                    do {
                        videoName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        // Inside do-while, continue jumps to the moveToNext test, so skipped rows
                        // still advance the cursor.
                        if (TextUtils.isEmpty(videoName) || !videoName.endsWith(".mp4")) {
                            continue;
                        }
                        duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                        // Videos shorter than 5000 in MediaStore duration units, milliseconds for
                        // this column, are skipped.
                        if (duration < 5000) continue;
                        videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                        VideoClip clip = new VideoClip();
                        clip.setOriVideoPath(videoPath);
                        clip.setVideoName(videoName);
                        clip.setDuration(duration);

                        if (!new File(videoPath).exists()) {
                            continue;
                        }

                        // A file the retriever cannot open is skipped rather than failing the
                        // whole scan.
                        try {
                            get.setDataSource(videoPath);
                        } catch (RuntimeException e) {
                            continue;
                        }
                        String width = get.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = get.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String rotation = get.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                        // Missing dimensions count as square.
                        int w = TextUtils.isEmpty(width) ? 1 : Integer.valueOf(width);
                        int h = TextUtils.isEmpty(height) ? 1 : Integer.valueOf(height);
                        // A missing or non-numeric rotation throws inside the try and leaves r at
                        // 0.
                        int r = 0;
                        try {
                            r = Integer.valueOf(rotation);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        float videoRatio;

                        // For 90 or 270 degrees the sides are swapped: 1920x1080 rotated 90 gives
                        // 1080/1920 = 0.5625, while rotation 0 or 180 gives 1.777.
                        if (r / 90 % 2 == 0) {
                            videoRatio = w * 1.0f / h;
                        } else {
                            videoRatio = h * 1.0f / w;
                        }

                        // A zero width yields ratio 0, which is replaced by 1.0.
                        if (videoRatio == 0f) videoRatio = 1.0f;
                        clip.setVideoAspectRatio(videoRatio);

                        File file = new File(videoPath);
                        boolean canRead = file.canRead();
                        long length = file.length();

                        //maybe some bad videos
                        if (!canRead || length == 0) {
                            continue;
                        }
                        /**
                         * 将 video 添加 video 列表
                         */
                        allVideos.add(clip);

                        /* folder */
                        File parentFile = new File(videoPath).getParentFile();
                        // A temporary folder serves as the lookup key; it is only stored when no
                        // equal folder exists yet.
                        VideoFolder videoFolder = new VideoFolder();
                        videoFolder.name = parentFile.getName();
                        videoFolder.path = parentFile.getAbsolutePath();
                        if (!folders.contains(videoFolder)) {
                            ArrayList<VideoClip> videos = new ArrayList<>();
                            videos.add(clip);
                            videoFolder.cover = clip;
                            videoFolder.videos = videos;
                            folders.add(videoFolder);
                        } else {
                            // An existing folder just gets the clip appended; its cover stays the
                            // first clip found.
                            VideoFolder f = folders.get(folders.indexOf(videoFolder));
                            f.videos.add(clip);
                        }


                    } while (cursor.moveToNext());
                    } finally {
                        try {
                            // Release failures are printed and do not stop delivery of the
                            // results.
                            get.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The all-videos folder is added only when at least one clip passed every
                    // check, and goes at index 0.
                    if (cursor.getCount() > 0 && !allVideos.isEmpty()) {
                        VideoFolder allVideosFolder = new VideoFolder();
                        String folderName = AppContext.getContext().getResources()
                                .getString(R.string.ip_all_images);
                        allVideosFolder.name = folderName;
                        allVideosFolder.path = "/";
                        allVideosFolder.cover = allVideos.get(0);
                        allVideosFolder.videos = allVideos;
                        folders.add(0, allVideosFolder);  // 确保第一条是所有视频
                    }
                }
                } finally {
                    // The cursor is closed even when reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Reached even when the query returned null, in which case the callback gets an
                // empty list.
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onVideosLoaded(folders);
                        }
                    }
                });
            }
        }).start();
    }
}
