/*
 * Drives the ActivityAuth screen under Robolectric against the test server. The first test
 * installs a WeChat package and catches the auth request sent by the login button. It feeds
 * WXEntryActivity a matching reply, then walks phone binding: a code is sent, a wrong code is
 * refused, and the right code is accepted. The result is checked in the server's user record and
 * again after the account reloads. The second test checks that "later" turns off the login prompt
 * and closes the screen.
 */
package club.cynotor.app.auth;

import static club.cynotor.testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.wxapi.WXEntryActivity;
import club.cynotor.testing.NewProcess;
import club.cynotor.testing.TestServer;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthTest {
    /**
     * This name is used for the installed package and for the reply's sending package and
     * checksum.
     */
    private static final String WECHAT = "com.tencent.mm";

    /** A new user: WeChat login, then phone binding with the code the server sent; a wrong code is refused. */
    @Test
    public void newUserLogsInWithWeChatAndBindsPhone() throws Exception {
        StubServer server = TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        installWeChat(app);
        ActivityAuth auth = Robolectric.buildActivity(ActivityAuth.class).setup().get();

        auth.findViewById(R.id.btn_wechat_login).performClick();
        // Robolectric records the activity that the login click starts instead of launching it;
        // its extras carry the SendAuth request.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertNotNull("auth request sent to WeChat", request);
        SendAuth.Req req = new SendAuth.Req();
        // The request's state is echoed in the reply, and the code is derived from it, so the
        // reply matches this request.
        req.fromBundle(request.getExtras());
        // Building WXEntryActivity with the reply intent delivers the reply as if WeChat had sent
        // it; setup runs the activity's creation with that intent.
        Robolectric.buildActivity(WXEntryActivity.class, wechatReply(app, "wx-code-" + req.state, req.state)).setup();
        until("phone binding", () -> auth.findViewById(R.id.layout_phone).getVisibility() == View.VISIBLE);
        // WeChat login alone does not log the account in; the phone binding below completes it.
        assertFalse(AppContext.getAccount().isLoggedIn());

        String phone = "13800138000";
        ((EditText) auth.findViewById(R.id.et_phone)).setText(phone);
        auth.findViewById(R.id.btn_send_code).performClick();
        // The wait covers three things: the server has recorded a code, the send button is
        // disabled, and the sent-code toast is showing.
        until("code sent", () -> server.lastCode(phone) != null && !auth.findViewById(R.id.btn_send_code).isEnabled()
                && app.getString(R.string.auth_code_sent).equals(ShadowToast.getTextOfLatestToast()));
        String code = server.lastCode(phone);

        ((EditText) auth.findViewById(R.id.et_code)).setText(code.equals("000000") ? "111111" : "000000");
        auth.findViewById(R.id.btn_bind).performClick();
        until("refusal", () -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must leave the account logged out before the right code is tried.
        assertFalse(AppContext.getAccount().isLoggedIn());

        ((EditText) auth.findViewById(R.id.et_code)).setText(code);
        auth.findViewById(R.id.btn_bind).performClick();
        until("login", () -> auth.isFinishing());
        long uid = AppContext.getUserId();
        JSONObject user = server.user(uid);
        assertEquals(phone, user.optString("phone_num"));
        assertEquals(3, user.optInt("auth_bind_mask"));
        // On success, the auth screen opens the main activity, as read from the activity's
        // started-activity record.
        assertEquals("club.cynotor.app.ui.main.ActivityMain",
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        // the account survives a restart of the app
        NewProcess.reloadAccount();
        assertTrue(AppContext.getAccount().isLoggedIn());
        assertEquals(uid, AppContext.getUserId());
    }

    /** "Later" stops the login prompt until the next logout. */
    @Test
    public void laterPostponesTheLoginPrompt() {
        // Logging out first makes the prompt due, whatever earlier tests left behind.
        AppContext.getAccount().logout();
        assertTrue(AppContext.getAccount().shouldPromptLogin());
        ActivityAuth auth = Robolectric.buildActivity(ActivityAuth.class).setup().get();
        auth.findViewById(R.id.btn_later).performClick();
        assertFalse(AppContext.getAccount().shouldPromptLogin());
        assertTrue(auth.isFinishing());
    }

    /** The device has WeChat: a package of that name with WeChat's signature, which the SDK checks. */
    private static void installWeChat(Application app) throws Exception {
        // The SDK's expected signature is read by reflection from its private static field, so the
        // installed package carries exactly that signature.
        java.lang.reflect.Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WECHAT;
        wechat.signatures = new Signature[]{new Signature((String) sig.get(null))};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = WECHAT;
        wechat.applicationInfo.metaData = new Bundle();
        // The meta-data reports an open SDK version equal to the SDK's own Build.SDK_INT.
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(wechat);
    }

    /** The reply WeChat's app sends to the app's WXEntryActivity after the user agreed. */
    private static Intent wechatReply(Application app, String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The extras carry what the SDK reads from an incoming reply. The checksum comes from the
        // SDK's own routine over the content, version and package, so it matches what the SDK
        // computes.
        String content = "weixin://sendresp";
        return new Intent(app, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_SENDAUTH)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, WECHAT));
    }
}
