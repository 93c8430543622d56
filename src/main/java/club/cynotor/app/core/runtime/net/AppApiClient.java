/*
 * Configures the app's shared HTTP client by capturing app, device and screen details once into
 * public static fields and then adding them to every request. The constructor fills the statics.
 * addParams copies them into each request's parameters, and addHeaders adds the user agent and the
 * stored session token. handleResponse either posts a NotifyMarker event for code 4004 or saves a
 * refreshed token from the response headers. Because the fields are static, building a second
 * instance overwrites the values the first one collected.
 */
package club.cynotor.app.core.runtime.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import okhttp3.Request;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.config.Language;
import club.cynotor.app.core.network.NetStatusReceiver;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.event.NotifyMarker;
import club.cynotor.base.BaseApplication;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.DeviceUtils;
import club.cynotor.base.util.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class AppApiClient extends ApiCallbacks {
    public static String appVersion;
    public static String channel;
    public static float density;
    public static String deviceId;
    public static int deviceIdType;
    public static String deviceModel;
    public static String deviceSerial;
    public static int densityDpi;
    public static String brandLowerCase;
    public static String macAddress;
    public static String manufacturer;
    public static String modelLowerCase;
    public static String os;
    public static String phoneType;
    public static int screenHeight;
    public static int screenWidth;
    public static int sdkVersion;
    public static String userAgent;
    public static int versionCode;
    private final String[] profileFieldNames = new String[]{"nick", "content", "feeling", "alipay_realname", "sign", "xyy"};

    /**
     * Casts the base class's shared instance, so that instance must be an AppApiClient or the cast
     * throws ClassCastException.
     */
    public static AppApiClient getInstance() {
        return (AppApiClient) ApiCallbacks.getInstance();
    }

    /**
     * Every lookup failure here is printed and swallowed, leaving the affected static fields at
     * their previous values.
     */
    public AppApiClient(Context context, String baseUrl) {
        super(baseUrl);
        PackageInfo pi = null;
        httpClient.newCall(new Request.Builder().url(ApiUrls.getBaseUrl()).build());
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 129);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // One try covers all these assignments, so an exception in any of them stops the block and
        // skips every assignment after it. A null pi from the failed lookup above or missing
        // meta-data would do this.
        try {
            appVersion = StringUtils.nullToEmpty(pi.versionName);
            versionCode = pi.versionCode;
            deviceModel = StringUtils.nullToEmpty(Build.MODEL.replaceAll(" ", ""));
            sdkVersion = Build.VERSION.SDK_INT;
            manufacturer = StringUtils.nullToEmpty(Build.MANUFACTURER.replaceAll(" ", ""));
            os = StringUtils.nullToEmpty(Build.VERSION.RELEASE);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
            deviceId = DeviceUtils.getDeviceId(context);
            deviceSerial = DeviceUtils.getAndroidId(context);
            deviceIdType = DeviceUtils.idType;
            modelLowerCase = Build.MODEL.replace(" ", "").toLowerCase();
            brandLowerCase = Build.BRAND.replace(" ", "").toLowerCase();
            userAgent = System.getProperty("http.agent");
            macAddress = DeviceUtils.getMacAddress(context);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Built outside the try so it is always set, and any part that was never set appears as
        // the text null. Example: manufacturer Maker, model X 1 and release 10 give maker_x1_10.
        phoneType = (manufacturer + "_" + modelLowerCase + "_" + os).toLowerCase();
        try {
            // On failure the screen fields keep their previous values, which are zero if they were
            // never set.
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            DisplayMetrics metric = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metric);
            screenWidth = metric.widthPixels;
            screenHeight = metric.heightPixels;
            densityDpi = metric.densityDpi;
            density = metric.density;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    protected String logRequestUrl(String url) {
        // Logs only in debuggable builds and returns the URL unchanged.
        if (BaseApplication.isDebuggable()) {
            Log.e("Network", "request url:" + url);
        }
        return url;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        builder.addHeader("Connection", "Keep-Alive");
        try {
            if (!TextUtils.isEmpty(userAgent)) {
                builder.addHeader("User-Agent", userAgent);
            }
            // A request is sent without a token header whenever AppContext holds no non-empty
            // token.
            String token = AppContext.getToken();
            if (!TextUtils.isEmpty(token)) {
                builder.addHeader("token", token);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void prepareParams(Params params) {
    }

    @Override
    protected void handleResponse(Response response) {
        // For code 4004 the headers are not read, so a refreshed token is taken only from
        // responses with other codes.
        if (response.getCode() == 4004) {
            EventBus.getDefault().post(new NotifyMarker());
        } else if (response.headers != null) {
            // the server may hand out a refreshed token in the response headers
            String newToken = response.headers.get("token");
            if (!TextUtils.isEmpty(newToken)) {
                AppContext.getAccount().setToken(newToken);
                DebugLog.error("Network", "token updated");
            }
        }
    }

    @Override
    protected void addParams(String url, Params params) {
        // Each request carries the snapshot taken by the constructor, and any field it could not
        // set is handed to Params as null or zero.
        params.put("ver", appVersion);
        params.put("source", "android_app");
        params.put("os", os);
        params.addInt("sdk", sdkVersion);
        params.put("device_id", deviceId);
        params.addInt("device_id_type", deviceIdType);
        params.put("channel", channel);
        params.put("phone_type", phoneType);
        params.put("source", "android_app");
        params.addInt("screen_width", screenWidth);
        params.addInt("screen_height", screenHeight);
        params.addFloat("screen_density", density);
        params.addInt("screen_densityDpi", densityDpi);
        // The MAC address is added only when one was found.
        if (!TextUtils.isEmpty(macAddress)) {
            params.put("mac", macAddress);
        }
        // The language is read on every request, so a language change applies from the next call.
        params.put("language", Language.getLanguageCode());
    }

    @Override
    protected void logResponse(String response, String url) {
        try {
            // Any failure while logging is caught here and does not propagate.
            DebugLog.error("Network", "url:" + url + "\n response :" + response);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public boolean isConnected() {
        return NetStatusReceiver.getStatus().connected;
    }

    @Override
    public boolean isInvalidUrl(String url) {
        return TextUtils.isEmpty(url) || (!url.startsWith("http://") && !url.startsWith("https://"));
    }

    @Override
    protected void onRequestFailed(String url) {
    }
}
