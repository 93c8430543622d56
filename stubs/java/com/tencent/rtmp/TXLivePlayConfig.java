// Stand-in for the Tencent LiteAV SDK's com.tencent.rtmp.TXLivePlayConfig (the SDK is not served): the player's
// cache settings, kept as given.
package com.tencent.rtmp;

public class TXLivePlayConfig {
    String cacheFolderPath;
    int maxCacheItems;

    public void setCacheFolderPath(String path) {
        cacheFolderPath = path;
    }

    public void setMaxCacheItems(int maxCacheItems) {
        this.maxCacheItems = maxCacheItems;
    }
}
