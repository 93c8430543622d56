package club.cynotor.base;

import android.app.Application;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.ui.tangram.TangramImageSetter;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.open.OpenManager;
import club.cynotor.open_qq.QqSession;
import club.cynotor.open_wechat.WeChatManager;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tmall.wireless.tangram.TangramBuilder;

/**
 * The manifest's application: sets up what the rest of the code takes as given before any screen starts.
 */
public class BaseApplication extends Application {

    public BaseApplication() {
    }

    public static boolean isDebuggable() {
        return AppContext.isDebuggable();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences provider may have run init(Context) already; this call fills in the Application.
        AppContext.init(this);
        Fresco.initialize(this);
        TangramBuilder.init(this, new TangramImageSetter(), SimpleDraweeView.class);
        ApiCallbacks.setInstance(new AppApiClient(this, ApiUrls.getBaseUrl()));
        OpenManager.init(this, getString(R.string.app_name));
        WeChatManager.setAppCredentials(getString(R.string.wechat_app_id), "snsapi_userinfo");
        QqSession.setAppCredentials(getString(R.string.qq_app_id), getString(R.string.qq_app_key));
        FeedbackAPI.init(this, getString(R.string.feedback_app_key));
    }
}
