/*
 * Keeps one shared music player for the app, tracks the current MusicTrack and passes every player
 * event on to registered callbacks with that track filled in. Play and pause are recorded on the
 * track through isPlaying, so lists can redraw rows from that flag. selectSong toggles a track
 * between playing and paused, and onEvent tears everything down and clears the singleton, so the
 * next getInstance builds a new player.
 */
package club.cynotor.app.content_creator.video.music;

import android.text.TextUtils;

import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;
import club.cynotor.base.callback.Listener;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐播放器管理类
 */
public class MusicPlayerManager implements MusicPlayer.PlayerCallback, Listener {

    /**
     * volatile lets the double-checked lock in getInstance hand a fully built manager to other
     * threads.
     */
    private static volatile MusicPlayerManager instance;

    private List<MusicPlayer.PlayerCallback> callbacks = new ArrayList<>();

    private MusicPlayer player;

    private MusicTrack currentSong;

    private MusicPlayerManager() {
        player = new MusicPlayer(this);
    }

    public static void init() {
        getInstance();
    }

    public static MusicPlayerManager getInstance() {
        if (instance == null) {
            synchronized (MusicPlayerManager.class) {
                if (instance == null) {
                    instance = new MusicPlayerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Local tracks prefer the file path and fall back to fileUrl; remote tracks use fileUrl only;
     * a track with neither is not played.
     */
    private void playCurrent() {
        if (currentSong == null || player == null) {
            return;
        }
        if (currentSong.isLocal) {
            if (!TextUtils.isEmpty(currentSong.path)) {
                player.playUrl(currentSong.path);
            } else if (!TextUtils.isEmpty(currentSong.fileUrl)) {
                player.playUrl(currentSong.fileUrl);
            }
        } else if (!TextUtils.isEmpty(currentSong.fileUrl)) {
            player.playUrl(currentSong.fileUrl);
        }
    }

    public void addCallback(MusicPlayer.PlayerCallback callback) {
        // There is no duplicate check, so a callback added twice is notified twice; callbacks stay
        // until onEvent clears them.
        callbacks.add(callback);
    }

    public void selectSong(MusicTrack song) {
        // Compared by reference, so an equal but separate MusicTrack object counts as a new song.
        if (song != this.currentSong) {
            if (this.currentSong != null) {
                this.currentSong.isPlaying = false;
                for (MusicPlayer.PlayerCallback callback : callbacks) {
                    // The outgoing track gets FINISHED here, since the player reports events only
                    // for the current track.
                    callback.onStateChanged(currentSong, MusicPlayer.PlayState.FINISHED);
                }
            }
            this.currentSong = song;
        }

        // Tapping the current track while it plays pauses it; otherwise it starts or resumes,
        // since a paused track reaches playUrl with the same source and so MusicPlayer.play.
        if (currentSong.isPlaying) {
            pausePlayback();
        } else {
            playCurrent();
        }
    }

    @Override
    public void onProgress(MusicTrack song, int percent) {
        for (MusicPlayer.PlayerCallback callback : callbacks) {
            if (callback != null) {
                // The player passes null as the song, so currentSong is sent in its place.
                callback.onProgress(currentSong, percent);
            }
        }
    }

    @Override
    public void onStateChanged(MusicTrack song, MusicPlayer.PlayState state) {
        switch (state) {
            // On an error, loading and playing are cleared and the player is stopped; stop acts
            // only while audio is playing.
            case NO_PLAY:
                if (currentSong != null) {
                    currentSong.isLoading = false;
                    currentSong.isPlaying = false;
                    if (player != null) {
                        player.stop();
                    }
                }
                break;
            case PLAYING:
                if (currentSong != null) {
                    currentSong.isPlaying = true;
                }
                break;
            case PAUSING:
                if (currentSong != null) {
                    currentSong.isPlaying = false;
                }
                break;
            case FINISHED:
                if (currentSong != null) {
                    currentSong.isPlaying = false;
                }
                break;
        }
        for (MusicPlayer.PlayerCallback callback : callbacks) {
            if (callback != null) {
                callback.onStateChanged(currentSong, state);
            }
        }
    }

    @Override
    public void onEvent() {
        // Stops before releasing, and clears instance last so later getInstance calls build a
        // fresh manager instead of returning this torn-down one.
        stopPlayback();
        for (MusicPlayer.PlayerCallback callback : callbacks) {
        }
        callbacks.clear();
        player.release();
        player = null;
        currentSong = null;
        instance = null;
    }

    public MusicTrack getCurrentSong() {
        return currentSong;
    }

    public void resume() {
        if (player != null) {
            player.play();
        }
    }

    public void pausePlayback() {
        // isPlaying is cleared here and again by the PAUSING event that player.pause reports back.
        if (currentSong != null) {
            currentSong.isPlaying = false;
        }
        if (player != null) {
            player.pause();
        }
    }

    public void stopPlayback() {
        if (currentSong != null) {
            currentSong.isPlaying = false;
        }
        if (player != null) {
            player.stop();
        }
    }
}
