/*
 * Reads audio files from the device's media store on a new background thread as soon as it is
 * constructed, keeps the tracks that pass a filter and sorts them into two folders. Files whose
 * path contains the app's music directory go into the first folder, the rest into the second, each
 * in newest-added order from the query. Both folders are added even when empty and handed to the
 * constructor's listener through ThreadUtils.post.
 */
package club.cynotor.app.content_creator.video.music;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import club.cynotor.app.content_creator.controllers.StoragePaths;
import club.cynotor.app.core.content.video.model.MusicList.MusicFolder;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ThreadUtils;

import java.util.ArrayList;

/**
 * 音乐加载类
 */
public class MusicLoader {

    /**
     * Columns read for each row; DATE_ADDED is used only to sort the query.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE};

    /**
     * Filled on the worker thread, then handed to the listener as is.
     */
    private ArrayList<MusicFolder> groups = new ArrayList<>();

    public MusicLoader(final OnMusicLoadedListener listener) {
        loadMusic(listener);
    }

    private void loadMusic(final OnMusicLoadedListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null cursor or an empty result leaves both folders empty.
                Cursor cursor = AppContext.getContext().getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        PROJECTION,
                        null,
                        null,
                        MediaStore.Audio.Media.DATE_ADDED + " DESC");

                MusicFolder download = new MusicFolder("已下载");
                MusicFolder local = new MusicFolder("本地音乐");

                try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                        // Keeps only rows with a path and name, lasting 5 to 600 seconds (the
                        // column is in milliseconds), whose name ends in lowercase .mp3; a
                        // 4.9-second clip or a name ending in .MP3 is skipped.
                        if (!TextUtils.isEmpty(path) && duration >= 5000 && duration <= 600000 && !TextUtils.isEmpty(displayName) && displayName.endsWith(".mp3")) {
                            MusicTrack music = new MusicTrack();
                            music.path = path;
                            // Integer division truncates to whole seconds: 5999 ms gives 5.
                            music.time = duration / 1000;
                            music.title = displayName;
                            music.localId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                            music.author = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                            music.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                            // A missing artist or the media store's <unknown> placeholder is
                            // replaced by a fixed label, so the row shows a label rather than no
                            // author.
                            if (music.author == null || music.author.equals("<unknown>")) {
                                music.author = "未知";
                            }
                            music.isLocal = true;

                            // A substring test, so a path containing the music directory anywhere
                            // in it counts as downloaded.
                            if (path.contains(StoragePaths.getMusicDir())) {
                                download.tracks.add(music);
                            } else {
                                local.tracks.add(music);
                            }
                        }
                    } while (cursor.moveToNext());
                }
                } finally {
                    // The cursor is closed even if reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                groups.add(download);
                groups.add(local);

                // With no listener the scan still runs, but its result is only kept in groups.
                if (listener != null) {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(groups);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    public interface OnMusicLoadedListener {
        void onLoaded(ArrayList<MusicFolder> groups);
    }
}
