// Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.api.WeiboMultiMessage (the SDK is not served):
// only the members the project's open_weibo wrappers use.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
