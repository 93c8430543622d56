/*
 * Video player that drives the Tencent TXLivePlayer engine behind BaseVideoPlayer's controls. The
 * engine renders into the base class's videoView and reports playback events through onPlayEvent,
 * which feeds progress, loading, start and end back into the base class. Render mode switches with
 * full screen, and setPlayUri stores the source and starts playback at once for local files, or
 * for http sources only on WiFi.
 */
package club.cynotor.app.core.ui.widget.videoplayer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.network.NetStatusReceiver;

import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;

import java.io.File;

/**
 * 腾讯云播放器
 */

public class STVideoPlayer extends BaseVideoPlayer implements ITXLivePlayListener {

    /**
     * Created after the base constructor returns, so nothing the base class does during
     * construction may reach the overrides that use it.
     */
    private TXLivePlayer player;
    private String playUri;

    public STVideoPlayer(Context context) {
        this(context, null);
    }

    public STVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPlayer(context);
    }

    private void initPlayer(Context context) {
        player = new TXLivePlayer(context);

        player.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        player.enableHardwareDecode(false);
        player.setAutoPlay(true);
        player.setRenderRotation(0);

        // videoView is set by the base constructor's initViews, so this binding has to come after
        // super.
        player.setPlayerView(videoView);
        player.setPlayListener(this);
    }

    @Override
    public void enterFullScreen() {
        // Full screen uses adjust-resolution rendering; exitFullScreen and resetRenderMode switch
        // to full-fill.
        player.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        super.enterFullScreen();
    }

    @Override
    protected void seekTo(int playTime) {
        player.seek(playTime);
        Log.d(TAG, "seekToPlay: playTime = " + playTime);
    }

    @Override
    public boolean exitFullScreen() {
        player.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
        return super.exitFullScreen();
    }

    @Override
    public void onNetStatus(Bundle bundle) {
        Log.d("STVideoPlayer", "onNetStatus");
    }

    @Override
    public void onPlayEvent(int event, Bundle bundle) {
        switch (event) {
            case TXLiveConstants.PLAY_EVT_PLAY_BEGIN: {
                hideLoading();
                break;
            }
            case TXLiveConstants.PLAY_EVT_PLAY_PROGRESS: {
                int playDuration = bundle.getInt(TXLiveConstants.EVT_PLAY_DURATION);
                int playTime = bundle.getInt(TXLiveConstants.EVT_PLAY_PROGRESS);
                // The playable duration arrives in milliseconds and is divided down to whole
                // seconds, the unit updateProgress expects, e.g. 45300 becomes 45.
                int playEnableTime = bundle.getInt(TXLiveConstants.EVT_PLAYABLE_DURATION_MS) / 1000;

                updateProgress(playDuration, playTime, playEnableTime);
                break;
            }
            case TXLiveConstants.PLAY_EVT_PLAY_END: {
                onPlayEnd();
                break;
            }
            case TXLiveConstants.PLAY_EVT_PLAY_LOADING: {
                showLoading();
                break;
            }
            case TXLiveConstants.PLAY_ERR_NET_DISCONNECT: {
                Toast.makeText(getContext(), "网络已断开", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    protected void startPlay() {
        // An empty URI starts nothing; any URI beginning with "http", including https, plays as an
        // online MP4, anything else as a local file path.
        if (!TextUtils.isEmpty(playUri)) {
            if (playUri.startsWith("http")) {
                player.startPlay(playUri, TXLivePlayer.PLAY_TYPE_VOD_MP4);
            } else {
                player.startPlay(playUri, TXLivePlayer.PLAY_TYPE_LOCAL_VIDEO);
            }
        }
    }

    @Override
    protected void pausePlay() {
        player.pause();
    }

    @Override
    protected void resumePlay() {
        player.resume();
    }

    @Override
    protected void stopPlay() {
        player.stopPlay(true);
    }

    public void setPlayCacheDir(String cacheDir) {
        // A null or empty path leaves the current config in place; otherwise the folder is created
        // if needed and the cache limited to 10 items.
        if (!TextUtils.isEmpty(cacheDir)) {
            TXLivePlayConfig config = new TXLivePlayConfig();
            File file = new File(cacheDir);
            StorageDirs.ensureDir(file);
            config.setCacheFolderPath(file.getAbsolutePath());
            config.setMaxCacheItems(10);
            player.setConfig(config);
            Log.d(TAG, "playCacheDir = " + cacheDir);
        }
    }

    /**
     * playUri must not be null, since startsWith is called on it. Because this goes through
     * togglePlayPause, calling it while already playing pauses instead of starting the new source.
     */
    public void setPlayUri(String playUri) {
        this.playUri = playUri;
        boolean playable = true;
        // 网络视频仅在 WiFi 下自动播放
        if (playUri.startsWith("http") && (!playUri.startsWith("http") || !NetStatusReceiver.getStatus().wifi)) {
            playable = false;
        }

        if (playable) {
            togglePlayPause();
        }
        Log.d(TAG, "playUri = " + playUri);
    }


    public void resetRenderMode() {
        player.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
    }
}
