// Stand-in for the Sina Weibo Android SDK's com.sina.weibo.sdk.api.TextObject (the SDK is not served).
package com.sina.weibo.sdk.api;

public class TextObject {
    public String title;
    public String text;
}
