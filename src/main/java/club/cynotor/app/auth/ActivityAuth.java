/*
 * Runs the login screen as two steps that share this activity. A WeChat tap asks WeChatManager for
 * an authorisation code, and loginWithWeChat trades that code for a session. If the account is
 * then logged in, the main screen opens. Otherwise the WeChat panel is swapped for the phone
 * panel, where sendCode requests a verification code and starts a resend countdown, and bindPhone
 * submits the number with the code. The request handles and the countdown timer are shared fields,
 * released in onDestroy.
 */
package club.cynotor.app.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.user.AccountManager;
import club.cynotor.app.core.user.PhoneAuth;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.PhoneUtil;
import club.cynotor.base.util.RepeatingTimer;
import club.cynotor.open.AuthCallback;
import club.cynotor.open_wechat.WeChatManager;

/**
 * Login: WeChat authorisation gives a code that opens a session; an account without a bound phone then binds
 * one with a verification code. On success the main screen opens; "later" postpones the login prompt.
 */
public class ActivityAuth extends ToolbarActivity implements View.OnClickListener {
    /**
     * The area code goes with both the code request and the bind, so both calls use the same
     * value; USE_FOR only tags the code request.
     */
    private static final String AREA_CODE = "86";
    private static final String USE_FOR = "bind_phone";
    private static final int RESEND_SECONDS = 60;

    private View wechatLayout;
    private View phoneLayout;
    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendCodeButton;

    private final PhoneAuth phoneAuth = new PhoneAuth();
    /**
     * Handles of the latest request of each kind, kept so that onDestroy can call onDone on them;
     * a handle is never cleared after its request ends.
     */
    private Callback sessionRequest;
    private Callback codeRequest;
    private Callback bindRequest;
    /**
     * Number that the last code was actually sent to. Once it is set, bindPhone binds this number
     * instead of the field's current text, so editing the field after sending cannot pair the code
     * with another number.
     */
    private String codePhone;
    /**
     * Seconds until the send button works again, counted down by resendTimer.
     */
    private int secondsLeft;

    /**
     * Ticks once a second while a code is pending. The send button stays disabled for the whole
     * countdown and shows the remaining seconds as its text.
     */
    private final RepeatingTimer resendTimer = new RepeatingTimer(1000, true) {
        @Override
        protected void onTick() {
            // Example: sendCode sets 60 and shows "60"; the first tick shows "59", and the
            // sixtieth tick reaches 0, stops the timer and restores the button's label and enabled
            // state.
            secondsLeft--;
            if (secondsLeft <= 0) {
                stop();
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.auth_send_code);
            } else {
                sendCodeButton.setText(String.valueOf(secondsLeft));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        setTitle(R.string.auth_title);
        wechatLayout = findViewById(R.id.layout_wechat);
        phoneLayout = findViewById(R.id.layout_phone);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        codeEdit = (EditText) findViewById(R.id.et_code);
        sendCodeButton = (Button) findViewById(R.id.btn_send_code);
        findViewById(R.id.btn_wechat_login).setOnClickListener(this);
        findViewById(R.id.btn_later).setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_wechat_login) {
            requestWeChatAuth();
        } else if (id == R.id.btn_later) {
            AppContext.getAccount().postponeLogin();
            // Opened over another screen, "later" goes back to it; as the only screen (after logout) it opens the main one.
            if (isTaskRoot()) {
                openMain();
            } else {
                finish();
            }
        } else if (id == R.id.btn_send_code) {
            sendCode();
        } else if (id == R.id.btn_bind) {
            bindPhone();
        }
    }

    private void requestWeChatAuth() {
        WeChatManager.getInstance().requestAuth(this, new AuthCallback() {
            @Override
            public void onSuccess(String code) {
                loginWithWeChat(code);
            }

            @Override
            public void onError(String msg) {
                showToast(msg);
            }

            @Override
            public void onCancel() {
                showToastRes(R.string.auth_login_cancelled);
            }
        });
    }

    private void loginWithWeChat(String code) {
        showLoading();
        sessionRequest = AppContext.getAccount().loginWithWechat(code, new AccountManager.AuthCallback() {
            @Override
            public void onResult(Response response) {
                hideLoading();
                // A failed login leaves the WeChat panel visible, so the user can simply tap it
                // again.
                if (!response.isSuccess()) {
                    showToast(response.getMessage());
                } else if (AppContext.getAccount().isLoggedIn()) {
                    onLoggedIn();
                } else {
                    // The session exists but no phone is bound yet.
                    wechatLayout.setVisibility(View.GONE);
                    phoneLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void sendCode() {
        String phone = phoneEdit.getText().toString().trim();
        if (!PhoneUtil.isValidPhone(phone)) {
            showToastRes(R.string.auth_invalid_phone);
            return;
        }
        // Disabled before the request so that a second tap cannot send another code while this one
        // is pending; only a failure or the end of the countdown enables it again.
        sendCodeButton.setEnabled(false);
        codeRequest = phoneAuth.requestVerificationCode(phone, AREA_CODE, USE_FOR, new PhoneAuth.VerificationCallback() {
            @Override
            public void onCodeSent(Response response, String phone, String hash) {
                if (response.isSuccess()) {
                    // Stores the phone reported back by the callback, which is the number the code
                    // went to.
                    codePhone = phone;
                    showToastRes(R.string.auth_code_sent);
                    secondsLeft = RESEND_SECONDS;
                    sendCodeButton.setText(String.valueOf(secondsLeft));
                    resendTimer.start();
                } else {
                    sendCodeButton.setEnabled(true);
                    showToast(response.getMessage());
                }
            }
        });
    }

    private void bindPhone() {
        // Falls back to the typed number when no code was sent successfully yet; the code itself
        // is sent as typed, and only the server's response decides whether it matches.
        String phone = codePhone != null ? codePhone : phoneEdit.getText().toString().trim();
        if (!PhoneUtil.isValidPhone(phone)) {
            showToastRes(R.string.auth_invalid_phone);
            return;
        }
        showLoading();
        bindRequest = phoneAuth.loginWithPhone(phone, AREA_CODE, codeEdit.getText().toString().trim(),
                new ApiCallbacks.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        hideLoading();
                        if (response.isSuccess()) {
                            onLoggedIn();
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }

    private void onLoggedIn() {
        // The push alias is bound before leaving, while the session is fresh; openMain then
        // finishes this screen.
        AppContext.bindPushAlias();
        openMain();
    }

    private void openMain() {
        // finish takes this screen off the back stack, so Back from the main screen does not
        // return to login.
        startActivity(Navigator.getMainIntent(this));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer first keeps onTick from touching the button after the activity is
        // gone.
        resendTimer.stop();
        for (Callback request : new Callback[]{sessionRequest, codeRequest, bindRequest}) {
            if (request != null) request.onDone();
        }
        super.onDestroy();
    }
}
