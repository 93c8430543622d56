// Stand-in for the Tencent LiteAV SDK's com.tencent.liteav.basic.log.TXCLog (the SDK is not served):
// the SDK's logger, here writing to android.util.Log.
package com.tencent.liteav.basic.log;

import android.util.Log;

public class TXCLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
