// Stand-in for the Tencent LiteAV SDK's com.tencent.rtmp.ui.TXCloudVideoView (the SDK is not served). The real view
// hosts the SDK's video surface; here it is a plain FrameLayout that the player and the recorder preview attach to.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    private boolean hardwareDecode;
    private boolean destroyed;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableHardwareDecode(boolean enable) {
        hardwareDecode = enable;
    }

    /** Camera tap-to-focus; this host has no camera, so the point is only accepted. */
    public void onTouchFocus(int x, int y) {
    }

    /** Releases the surface: the view's children are dropped and it draws nothing more. */
    public void onDestroy() {
        destroyed = true;
        removeAllViews();
    }
}
