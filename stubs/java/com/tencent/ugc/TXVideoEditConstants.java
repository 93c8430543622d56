// Stand-in for the Tencent UGC SDK's com.tencent.ugc.TXVideoEditConstants (the SDK is not served): the editor's
// value types, with only the members the project uses.
package com.tencent.ugc;

import android.widget.FrameLayout;

public class TXVideoEditConstants {
    public static final int GENERATE_RESULT_OK = 0;
    public static final int GENERATE_RESULT_FAILED = -1;

    public static class TXVideoInfo {
        /** Milliseconds. */
        public long duration;
        public int width;
        public int height;
        public long fileSize;
        public android.graphics.Bitmap coverImage;
    }

    public static class TXGenerateResult {
        public int retCode;
        public String descMsg;
    }

    public static class TXThumbnail {
        public int count;
        public int width;
        public int height;
    }

    public static class TXPreviewParam {
        public FrameLayout videoView;
        public int renderMode;
    }
}
