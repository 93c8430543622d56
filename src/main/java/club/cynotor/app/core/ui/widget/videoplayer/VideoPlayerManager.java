/*
 * Process-wide singleton that tracks one active video player so only one plays at a time. Setting
 * a new player releases the previous one, and pause, resume and back-press handling are passed to
 * whichever player is current.
 */
package club.cynotor.app.core.ui.widget.videoplayer;

/**
 * 视频播放管理类
 */

public class VideoPlayerManager {

    private BaseVideoPlayer currentPlayer;
    /**
     * volatile together with the locked second null check in getInstance ensures only one instance
     * is created across threads.
     */
    private static volatile VideoPlayerManager instance;

    private VideoPlayerManager() {
    }

    public static VideoPlayerManager getInstance() {
        if (instance == null) {
            synchronized (VideoPlayerManager.class) {
                if (instance == null) {
                    instance = new VideoPlayerManager();
                }
            }
        }

        return instance;
    }

    private void releaseCurrentPlayer() {
        if (currentPlayer != null) {
            currentPlayer.release();
        }
    }

    public void setCurrentPlayer(BaseVideoPlayer videoPlayer) {
        // Passing the current player again does nothing, so it is not released; passing null
        // releases the current player and clears it.
        if (this.currentPlayer != videoPlayer) {
            releaseCurrentPlayer();
            this.currentPlayer = videoPlayer;
        }
    }

    public void pauseCurrent() {
        if (currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.pausePlayback();
        }
    }

    public void resumeCurrent() {
        if (currentPlayer != null && !currentPlayer.isPlaying()) {
            currentPlayer.resumePlayback();
        }
    }

    /**
     * Returns true only when the back press was used to leave full-screen or floating mode.
     */
    public boolean handleBackPress() {
        if (currentPlayer != null) {
            if (currentPlayer.isFullScreen()) {
                return currentPlayer.exitFullScreen();
            } else if (currentPlayer.isFloating()) {
                return currentPlayer.exitFloatingMode();
            }
        }
        return false;
    }


    public void destroy() {
        // Leaving full screen first puts the container back into its own view before the player is
        // released; dropping instance makes the next getInstance build a new manager.
        handleBackPress();
        releaseCurrentPlayer();
        if (instance != null) {
            instance = null;
        }
    }

}
