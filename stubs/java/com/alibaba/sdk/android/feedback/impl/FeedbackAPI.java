// Stand-in for Alibaba's feedback SDK class com.alibaba.sdk.android.feedback.impl.FeedbackAPI (the SDK is not
// served): only the two members the project calls. The real SDK opens its feedback screen only after
// FeedbackAPI.init(application, appKey), which the project never calls; so, as the SDK does then, this
// stand-in opens nothing and calls the fail callback.
package com.alibaba.sdk.android.feedback.impl;

import org.json.JSONObject;

import java.util.concurrent.Callable;

public class FeedbackAPI {
    private static JSONObject appExtInfo;

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity(Callable success, Callable fail) {
        if (fail != null) {
            try {
                fail.call();
            } catch (Exception e) {
                // the caller's callback failed; nothing to open either way
            }
        }
    }
}
