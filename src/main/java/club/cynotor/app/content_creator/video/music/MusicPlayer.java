/*
 * Wraps one MediaPlayer for streamed or local audio and reports buffering and state to a single
 * PlayerCallback, passing null as the track in every call. playUrl prepares a new source
 * asynchronously and onPrepared starts it, while currentUrl remembers what is loaded, so asking
 * for the same source again only resumes it. stop and onError clear currentUrl, so the next
 * playUrl prepares from scratch; release frees the player.
 */
package club.cynotor.app.content_creator.video.music;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;
import club.cynotor.base.AppContext;

/**
 * 音频播放器
 */
public class MusicPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener {

    private PlayerCallback callback;

    private MediaPlayer player;

    /**
     * Set only once prepareAsync is called without error; null means nothing is loaded, and play
     * then does nothing.
     */
    private String currentUrl;

    public MusicPlayer(PlayerCallback callback) {
        this.callback = callback;
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 继续播放
     */
    public void play() {
        // Resumes only a source already handed to playUrl; PLAYING is reported at once, without
        // waiting on the player.
        if (currentUrl != null) {
            try {
                player.start();
                if (callback != null) {
                    callback.onStateChanged(null, PlayState.PLAYING);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置播放的url
     */
    public void playUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (url.equals(currentUrl)) {
                play();
            } else {
                try {
                    // reset returns the MediaPlayer to its idle state, which it must be in before
                    // a new data source can be set.
                    player.reset();
                    player.setDataSource(AppContext.getContext(), Uri.parse(url));
                    player.prepareAsync();
                    currentUrl = url;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        try {
            player.pause();
            if (callback != null) {
                callback.onStateChanged(null, PlayState.PAUSING);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Acts only while audio is playing; a paused player keeps its source and currentUrl, so
        // play can still resume it.
        if (player != null && player.isPlaying()) {
            try {
                player.stop();
                currentUrl = null;
                if (callback != null) {
                    callback.onStateChanged(null, PlayState.FINISHED);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 请释放播放器
     */
    public void release() {
        // stop runs first, so a playing track reports FINISHED before the player is freed.
        stop();
        if (player != null) {
            player.release();
            player = null;
            currentUrl = null;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (callback != null) {
            callback.onProgress(null, percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // currentUrl is kept, so playUrl with the same source goes through play instead of
        // preparing again.
        if (callback != null) {
            callback.onStateChanged(null, PlayState.FINISHED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentUrl = null;
        if (callback != null) {
            callback.onStateChanged(null, PlayState.NO_PLAY);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends; a prepared track needs no separate start
        // call.
        mp.start();
        if (callback != null) {
            callback.onStateChanged(null, PlayState.PLAYING);
        }
    }

    public enum PlayState {
        NO_PLAY,
        PLAYING,
        PAUSING,
        FINISHED
    }

    public interface PlayerCallback {
        void onProgress(MusicTrack song, int percent);
        void onStateChanged(MusicTrack song, PlayState state);
    }
}
