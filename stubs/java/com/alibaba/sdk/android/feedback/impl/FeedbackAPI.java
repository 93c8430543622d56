// Stand-in for Alibaba's feedback SDK class com.alibaba.sdk.android.feedback.impl.FeedbackAPI (the SDK is not
// served): only the members the project calls. As the SDK, it opens only after init(application, appKey): then it
// calls the success callback (the SDK's own feedback screen is a service UI that is not rebuilt, so nothing shows);
// before init it calls the fail callback.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;

import org.json.JSONObject;

import java.util.concurrent.Callable;

public class FeedbackAPI {
    private static String appKey;
    private static JSONObject appExtInfo;

    public static void init(Application application, String key) {
        appKey = key;
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static void openFeedbackActivity(Callable success, Callable fail) {
        Callable answer = appKey != null ? success : fail;
        if (answer != null) {
            try {
                answer.call();
            } catch (Exception e) {
                // the caller's callback failed; nothing to open either way
            }
        }
    }
}
