// Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.share.WbShareCallback (the SDK is not served).
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
