// Stand-in for the Tencent UGC SDK's com.tencent.ugc.TXRecordCommon (the SDK is not served): the recorder's
// config, result and listener types, with only the members the project uses.
package com.tencent.ugc;

import android.os.Bundle;

public class TXRecordCommon {
    /** Event ids sent to onRecordEvent (4: a part was closed). */
    public static final int EVT_ID_PAUSE = 4;

    public static class TXUGCSimpleConfig {
        public int videoQuality;
        /** Milliseconds. */
        public int minDuration;
        /** Milliseconds; recording stops by itself at this length. */
        public int maxDuration;
        public boolean isFront;
    }

    public static class TXRecordResult {
        public int retCode;
        public String descMsg;
        public String videoPath;
        public String coverPath;
    }

    public interface ITXVideoRecordListener {
        void onRecordEvent(int event, Bundle param);

        void onRecordProgress(long milliSecond);

        void onRecordComplete(TXRecordResult result);
    }
}
