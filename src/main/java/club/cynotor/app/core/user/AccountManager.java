/*
 * Holds the signed-in account: a JSON account record restored from preferences at construction,
 * plus the session token, im and store keys, and a bind mask whose bit 0 decides whether a User is
 * built. A WeChat login posts the code through SessionRequest and, on success, applies and
 * persists the returned account and token. fetchProfile later merges profile fields into that
 * record, and markAuthBound sets bit 0 after another login path. The stored account_info string
 * and the token key are what survive restarts, and logout clears the in-memory state and
 * account_info.
 */
package club.cynotor.app.core.user;

import java.util.Iterator;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.UserApi;
import club.cynotor.app.core.runtime.event.NotifyTag;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.db.preference.Preferences;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

/**
 * 用户模块入口，管理登陆和登出逻辑
 */
public class AccountManager {

	/**
	 * Set by applyAccount only when bit 0 of auth_bind_mask is set, and unconditionally by
	 * fetchProfile and markAuthBound; isLoggedIn and getUid read it.
	 */
	private User currentUser = null;

	private String imToken = null;

	private String storeApiKey = null;

	private String token = "";

	/**
	 * Bit flags from auth_bind_mask; only bit 0 is tested, e.g. 3 & 1 = 1 is bound while 2 & 1 = 0
	 * is not.
	 */
	private int authMask = 0;

	private String tokenKey = "user_token";

	private JSONObject accountJson;

	private ResponseCallback itemCallback = new ResponseCallback() {
		@Override
		public void onResponse(Response response) {
			if (response.isSuccess()) {
				JSONObject item = response.getJson().optJSONObject("item");
				if (item != null) {
				}
			}
		}
	};

	public AccountManager() {
		// Restores the account saved by onAuthResponse, fetchProfile or markAuthBound; with
		// nothing saved the manager starts logged out with an empty token.
		String json = AppContext.getDefaultPreference().getString(
				"account_info", null);
		if (json != null) {
			try {
				accountJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			applyAccount(accountJson);
		}
	}

	private void onAuthResponse(Response response) {
		accountJson = response.getJson().optJSONObject("account");
		// applyAccount reloads token from preferences, which still hold the previous value here,
		// so the response token must be assigned afterwards to take effect.
		applyAccount(accountJson);
		token = response.getJson().optString("token");
		// Account and token are persisted together so the constructor can restore both on the next
		// launch.
		AppContext.getDefaultPreference()
				.putString("account_info", accountJson.toString())
				.putString(tokenKey, token);
	}

	private void applyAccount(JSONObject _json) {
		authMask = _json.optInt("auth_bind_mask");
		imToken = _json.optString("im_token");
		storeApiKey = _json.optString("store_api_key");
		// The token always comes from preferences, never from the account JSON.
		token = AppContext.getDefaultPreference().getString(tokenKey, "");
		// With bit 0 clear, currentUser keeps whatever it held before, which is null on a fresh
		// start.
		if (isAuthBound())
			currentUser = new User(_json);
	}

	public Callback loginWithWechat(String _wechatCode, AuthCallback callback) {
		return new SessionRequest(_wechatCode, callback).send();
	}

	/**
	 * 刷新用户信息，无论用户是否登陆
	 * @param callback ResponseCallback
	 */
	public void fetchProfile(final ResponseCallback callback) {
		UserApi.getUser(AppContext.getUserId(), new ResponseCallback() {
			@Override
			public void onResponse(Response response) {
				if (response.isSuccess()) {
					JSONObject userJson = response.getJson().optJSONObject(
							"item");
					if (userJson != null) {
						// Merged into the stored account, so auth_bind_mask and the tokens survive a restart.
						if (accountJson != null) {
							for (Iterator<String> keys = userJson.keys(); keys.hasNext(); ) {
								String key = keys.next();
								try {
									accountJson.put(key, userJson.get(key));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// From here the merged account is both saved and parsed; without a
							// stored account only the profile itself is saved.
							userJson = accountJson;
						}
						AppContext.getDefaultPreference().putString(
								"account_info", userJson.toString());
						currentUser = new User(userJson);
						// NotifyTag is posted only when a profile was parsed, while the callback
						// below runs on every response, success or not.
						EventBus.getDefault().post(new NotifyTag());
					}
				}
				if (callback != null)
					callback.onResponse(response);
			}
		});
	}

	public void setToken(String _token) {
		this.token = _token;
		AppContext.getDefaultPreference().putString(tokenKey, _token);
	}

	public boolean shouldPromptLogin() {
		// Prompts only a logged-out user who has not chosen later; postponeLogin sets the flag and
		// logout resets it to 0.
		return !isLoggedIn() && AppContext.getDefaultPreference().getInt("login_later", 0) == 0;
	}

	public void postponeLogin() {
		AppContext.getDefaultPreference().putInt("login_later", 1);
	}

	public boolean isAuthBound() {
		return (authMask & 1) > 0;
	}

	public long getUid() {
		return currentUser == null ? -1 : currentUser.uid;
	}

	public static AccountManager getInstance() {
		return AppContext.getAccount();
	}

	public User getUser() {
		return currentUser;
	}

	public String getToken() {
		return token;
	}

	public boolean isLoggedIn() {
		return currentUser != null;
	}

	public void logout() {
		// Unbound first: unbindPushAlias does nothing once the user is logged out.
		AppContext.unbindPushAlias();
		currentUser = null;
		token = "";
		authMask = 0;
		// Only account_info is removed; without it the constructor skips applyAccount, so the next
		// start has no user and an empty token.
		AppContext.getDefaultPreference().remove("account_info")
				.putInt("login_later", 0);
	}

	public void markAuthBound() {
		this.authMask |= 1;
		Preferences preference = AppContext.getDefaultPreference();
		try {
			// accountJson must already hold an account from login or restore. The mask is written
			// back so a restart still finds bit 0 set.
			accountJson.put("auth_bind_mask", authMask);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Built unconditionally because bit 0 is now set, matching what applyAccount would do.
		currentUser = new User(accountJson);
		preference.putString("account_info", accountJson.toString());
	}

	public interface AuthCallback {
		void onResult(Response response);
	}

	/**
	 * Wraps one WeChat session call: as Callback, onDone cancels the HTTP call and drops the
	 * caller; as ResponseCallback it applies a successful result before telling the caller.
	 */
	private class SessionRequest implements Callback, ResponseCallback {

		Call handle;

		String wechatCode;

		AuthCallback callback;

		SessionRequest(String _wechatCode, AuthCallback _callback) {
			wechatCode = _wechatCode;
			callback = _callback;
		}

		SessionRequest send() {
			Params params = Params.obtain();
			params.put("wechat_code", wechatCode);
			handle = AppApiClient
					.getInstance()
					.post(ApiUrls.buildUrl("/user/auth/sessions"), params, this);
			return this;
		}

		@Override
		public void onResponse(Response response) {
			if (response.isSuccess()) {
				// Applied before the caller hears, so the caller can read getToken and the stored
				// account straight away.
				onAuthResponse(response);
			}
			if (callback != null) {
				callback.onResult(response);
			}
		}

		@Override
		public void onDone() {
			if (handle != null) {
				handle.cancel();
				handle = null;
			}
			// If onResponse still runs after this, a success is applied but no longer reaches the
			// caller.
			callback = null;
		}
	}
}
