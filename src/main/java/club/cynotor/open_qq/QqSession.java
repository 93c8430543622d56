/*
 * Lazily created singleton wrapping the QQ SDK's Tencent client. The constructor creates the
 * client with the app id, registers itself with OpenManager for activity results, and restores a
 * saved login from preferences. Share helpers park a pending IUiListener in uiListener, and
 * handleActivityResult later hands the result data to the SDK with that listener and clears it.
 * setAppCredentials must come before the first getInstance, because the app id is read only in the
 * constructor.
 */
package club.cynotor.open_qq;

import android.content.Intent;

import club.cynotor.base.util.JsonUtil;
import club.cynotor.open.ActivityResultListener;
import club.cynotor.open.OpenManager;
import club.cynotor.open.OpenPlatform;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class QqSession extends OpenPlatform implements ActivityResultListener  {
    /**
     * Preferences key holding the saved login as a JSON object with openId, accessId and expireT.
     */
    private final String prefKey = "tencentAuth";
    private static QqSession instance;
    private static String appKey = null;
    private static String appId = null;
    Tencent tencent;
    IUiListener uiListener;
    private QqSession(){
        tencent = Tencent.createInstance(appId, OpenManager.getInstance().getContext());
        OpenManager.getInstance().addListener(this);
        restoreSession();
    }

    public static QqSession getInstance() {
        if (instance == null) {
            instance = new QqSession();
        }
        return instance;
    }

    /**
     * Turns an absolute expiry in milliseconds into remaining whole seconds as text. For example,
     * an expireT 7,200,000 ms after now gives "7200", and a time already past gives a negative
     * count.
     */
    private String getExpiresIn(long expireT) {
        return String.valueOf((expireT - System.currentTimeMillis())/1000);
    }

    public static void setAppCredentials(String appId,String appKey){
        QqSession.appId = appId;
        QqSession.appKey= appKey;
    }

    private void restoreSession(){
        JSONObject auth = JsonUtil.parseObject(OpenManager.getInstance().getPrefs().getString(prefKey, null));
        if (auth != null ) {
            tencent.setOpenId(auth.optString("openId"));
            tencent.setAccessToken(auth.optString("accessId"), getExpiresIn(auth.optLong("expireT")));
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a pending listener the result is left for other OpenManager listeners.
        if(uiListener == null){
            return false;
        }
        if(requestCode == 11101 || requestCode == 10100){
            Tencent.handleResultData(data, uiListener);
            uiListener = null;
            return true;
        }else if(requestCode == 10103||requestCode==10104){  //分享处理
            if((Tencent.onActivityResultData(requestCode,resultCode,data,uiListener))){
                uiListener = null;
                return true;
            }
        }
        return false;
    }
}
