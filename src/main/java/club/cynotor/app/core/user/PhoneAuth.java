/*
 * Drives phone verification: requestVerificationCode asks the server to send a code and hands back
 * the phone and the returned hash, and loginWithPhone submits the code. Each call returns a
 * Callback whose onDone cancels the HTTP call and drops the caller. A successful phone login marks
 * the AccountManager as auth-bound before the caller is answered, which makes the account count as
 * logged in.
 */
package club.cynotor.app.core.user;

import okhttp3.Call;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

public class PhoneAuth {

	/**
	 * One request object is kept per instance. A new send cancels the previous request and
	 * replaces it, so only the latest caller is answered.
	 */
	private VerificationCodeRequest verificationRequest = null;

	private PhoneLoginRequest phoneLoginRequest = null;

	public Callback requestVerificationCode(String _phoneNum, String _areaCode,
			String useFor, VerificationCallback _callback) {
		if (verificationRequest != null)
			verificationRequest.onDone();
		verificationRequest = new VerificationCodeRequest();
		// The returned Callback is the request for this send, and calling onDone on it cancels it.
		verificationRequest.send(_phoneNum, _areaCode, useFor, _callback);
		return verificationRequest;
	}

	public Callback loginWithPhone(String phoneNum, String areaCode,
			String verificationCode, ResponseCallback _callback) {
		// Unlike the code request, one PhoneLoginRequest is reused and an earlier call is not
		// cancelled; send just replaces its handle and callback.
		if (phoneLoginRequest == null)
			phoneLoginRequest = new PhoneLoginRequest();
		phoneLoginRequest.send(phoneNum, areaCode, verificationCode, _callback);
		return phoneLoginRequest;
	}

	private static class VerificationCodeRequest implements Callback,
			ResponseCallback {

		private Call handle;

		private String phone;

		private VerificationCallback callback;

		private void send(String _phoneNum, String _areaCode, String useFor,
								 VerificationCallback _callback) {
			callback = _callback;
			// Kept so the phone is echoed back to the caller together with the result.
			phone = _phoneNum;
			Params params = Params.obtain();
			params.put("phone_num", _phoneNum);
			params.put("area_code", _areaCode);
			params.put("use_for", useFor);
			handle = AppApiClient.getInstance().post(ApiUrls.buildUrl(
					"/user/auth/verification_code"), params,
					this);
		}

		@Override
		public void onResponse(Response response) {
			if (callback != null) {
				if (response.isSuccess()) {
					// The hash is passed only on success; a failed request gives null.
					String hash = response.getJson().optString("hash");
					callback.onCodeSent(response, phone, hash);
				} else {
					callback.onCodeSent(response, phone, null);
				}
				// Cleared so the caller is answered once; onDone also clears it, so a cancelled
				// request stays silent.
				callback = null;
			}
		}

		@Override
		public void onDone() {
			if (handle != null) {
				handle.cancel();
			}
			handle = null;
			callback = null;
		}
	}

	private static class PhoneLoginRequest implements Callback,
			ResponseCallback {

		private Call handle = null;

		private ResponseCallback callback = null;

		@Override
		public void onResponse(Response response) {
			if (callback != null) {
				if (response.isSuccess()) {
					// Runs only while a caller is attached, so after onDone a success no longer
					// marks the account bound. It comes before the callback so the caller already
					// sees isAuthBound true.
					AppContext.getAccount().markAuthBound();
				}
				callback.onResponse(response);
				callback = null;
			}
		}

		public void send(String phoneNum, String areaCode, String code,
						 ResponseCallback _callback) {
			Params params = Params.obtain();
			params.put("phone_num", phoneNum);
			params.put("area_code", areaCode);
			params.put("code", code);
			handle = AppApiClient.getInstance().post(ApiUrls.buildUrl(
					"/user/account/phone_num"), params, this);
			callback = _callback;
		}

		@Override
		public void onDone() {
			if (handle != null) {
				handle.cancel();
				handle = null;
			}
			callback = null;
		}

	}

	public interface VerificationCallback {
		void onCodeSent(Response response, String phone, String hash);
	}

}
