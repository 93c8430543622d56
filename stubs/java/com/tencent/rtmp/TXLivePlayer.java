// Stand-in for the Tencent LiteAV SDK's com.tencent.rtmp.TXLivePlayer (the SDK is not served). The real player
// decodes and renders video; this host has no decoder, so no frame is drawn. It keeps the player's states and
// timing: startPlay reports PLAY_EVT_PLAY_BEGIN, then PLAY_EVT_PLAY_PROGRESS once a second and PLAY_EVT_PLAY_END
// when the clip's length is reached, all through the listener on the main looper. pause, resume, seek and stopPlay
// act on that clock.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_VOD_MP4 = 4;
    public static final int PLAY_TYPE_LOCAL_VIDEO = 6;

    /** Length, in seconds, given to every clip: the stand-in cannot read a real one. */
    static final int CLIP_SECONDS = 15;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView view;
    private TXLivePlayConfig config;
    private int renderMode;
    private int renderRotation;
    private boolean hardwareDecode;
    private boolean autoPlay = true;

    private String url;
    private int position;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            position++;
            Bundle b = new Bundle();
            b.putInt(TXLiveConstants.EVT_PLAY_DURATION, CLIP_SECONDS);
            b.putInt(TXLiveConstants.EVT_PLAY_PROGRESS, Math.min(position, CLIP_SECONDS));
            b.putInt(TXLiveConstants.EVT_PLAYABLE_DURATION_MS, CLIP_SECONDS * 1000);
            event(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, b);
            if (position >= CLIP_SECONDS) {
                playing = false;
                event(TXLiveConstants.PLAY_EVT_PLAY_END, new Bundle());
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public TXLivePlayer(Context context) {
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void enableHardwareDecode(boolean enable) {
        hardwareDecode = enable;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRenderRotation(int rotation) {
        renderRotation = rotation;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setConfig(TXLivePlayConfig config) {
        this.config = config;
    }

    /** 0 when the play starts, -1 for an empty url. */
    public int startPlay(String playUrl, int playType) {
        if (playUrl == null || playUrl.isEmpty()) return -1;
        handler.removeCallbacks(tick);
        url = playUrl;
        position = 0;
        playing = false;
        if (autoPlay) begin();
        return 0;
    }

    private void begin() {
        playing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                event(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, new Bundle());
            }
        });
        handler.postDelayed(tick, 1000);
    }

    /** Position in seconds. */
    public int seek(int time) {
        position = Math.max(0, Math.min(time, CLIP_SECONDS));
        return 0;
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    /** Continues a started clip that has not reached its end. */
    public void resume() {
        if (url != null && !playing && position < CLIP_SECONDS) {
            if (position == 0 && !autoPlay) {
                begin();
            } else {
                playing = true;
                handler.postDelayed(tick, 1000);
            }
        }
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        url = null;
        position = 0;
        handler.removeCallbacks(tick);
        return 0;
    }

    private void event(int event, Bundle bundle) {
        if (listener != null) listener.onPlayEvent(event, bundle);
    }
}
