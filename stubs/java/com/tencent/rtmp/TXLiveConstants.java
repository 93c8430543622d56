// Stand-in for the Tencent LiteAV SDK's com.tencent.rtmp.TXLiveConstants (the SDK is not served): the render modes,
// play events and event bundle keys the project uses. Each constant has its own value (they are case labels).
package com.tencent.rtmp;

public class TXLiveConstants {
    public static final int RENDER_MODE_FULL_FILL_SCREEN = 0;
    public static final int RENDER_MODE_ADJUST_RESOLUTION = 1;

    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_EVT_PLAY_PROGRESS = 2005;
    public static final int PLAY_EVT_PLAY_END = 2006;
    public static final int PLAY_EVT_PLAY_LOADING = 2007;
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;

    /** Whole clip length, in seconds. */
    public static final String EVT_PLAY_DURATION = "EVT_PLAY_DURATION";
    /** Play position, in seconds. */
    public static final String EVT_PLAY_PROGRESS = "EVT_PLAY_PROGRESS";
    /** Buffered length, in milliseconds. */
    public static final String EVT_PLAYABLE_DURATION_MS = "EVT_PLAYABLE_DURATION_MS";
}
