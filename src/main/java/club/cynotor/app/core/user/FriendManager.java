/*
 * Tracks whether the current user follows other users, caching each answer by uid in a 30-entry
 * LRU cache. fetchFriendStatus reads the server state, while follow and unfollow post or delete
 * the relation. On success, each of those writes the resulting state into the same cache through a
 * per-call listener that then forwards the response once. getFriendStatus only reads the cache and
 * never goes to the network.
 */
package club.cynotor.app.core.user;

import okhttp3.Call;

import android.support.v4.util.LruCache;

import org.json.JSONObject;

import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Params;
import club.cynotor.base.net.Response;

public class FriendManager {

	/**
	 * Replaced by a new listener on each follow call, so every response updates its own uid
	 * and reaches its own caller.
	 */
	private FollowCallback followListener = new FollowCallback();

	private UnfollowCallback unfollowListener = new UnfollowCallback();

	/**
	 * Capacity counts entries, so the 31st uid evicts the least recently used one, and
	 * getFriendStatus then reports kUnKnow for it.
	 */
	private LruCache<Long, FriendStatus> statusCache = new LruCache<>(
			30);

	public FriendManager() {
	}

	public Call fetchFriendStatus(final long _uid,
			final FriendStatusCallback callback) {
		Params p = Params.obtain();
		p.addLong("to_uid", _uid);
		return ApiCallbacks.getInstance().get(
				ApiUrls.buildUrl(String.format("/user/user_friends/%d/one",
						_uid)), p, new ResponseCallback() {
					@Override
					public void onResponse(Response response) {
						if (response.isSuccess()) {
							JSONObject statusJson = response.getJson()
									.optJSONObject("item");
							// Any nonzero status counts as followed, e.g. 1 or 2 gives kFollowed
							// and 0 gives kNone.
							if (statusJson.optInt("status") != 0) {
								statusCache.put(_uid, FriendStatus.kFollowed);
							} else {
								statusCache.put(_uid, FriendStatus.kNone);
							}
							callback.onStatus(true, statusCache.get(_uid));
						} else {
							// A failure reports kNone but leaves the cache untouched, so
							// getFriendStatus keeps its earlier answer.
							callback.onStatus(false, FriendStatus.kNone);
						}
					}
				});
	}

	public Call follow(long _uid, ResponseCallback callback) {
		Params p = Params.obtain();
		p.addLong("to_uid", _uid);
		// Both the target and the current user id are sent; unfollow sends the same pair.
		p.addLong("uid", AppContext.getUserId());

		followListener = new FollowCallback();
		followListener.delegate = callback;
		followListener.targetUid = _uid;

		return ApiCallbacks.getInstance().post(
				ApiUrls.buildUrl("/user/user_friends"), p,
				followListener);
	}

	public FriendStatus getFriendStatus(long _uid) {
		FriendStatus status = statusCache.get(_uid);
		// kUnKnow means the uid was never fetched, followed or unfollowed here, or has been
		// evicted.
		return status == null ? FriendStatus.kUnKnow : status;
	}

	public Call unfollow(long _uid, ResponseCallback callback) {
		Params p = Params.obtain();
		p.addLong("to_uid", _uid);
		p.addLong("uid", AppContext.getUserId());

		// Shares the same per-call listener rule as follow. A null callback is skipped by
		// UnfollowCallback.
		unfollowListener = new UnfollowCallback();
		unfollowListener.delegate = callback;
		unfollowListener.targetUid = _uid;

		return ApiCallbacks.getInstance().delete(
				ApiUrls.buildUrl("/user/user_friends"), p,
				unfollowListener);
	}

	/**
	 * kUnKnow is produced only by getFriendStatus, for uids missing from the cache.
	 */
	public enum FriendStatus {
		kFollowed, kNone, kUnKnow,
	}

	private class UnfollowCallback implements ResponseCallback {
		long targetUid;
		ResponseCallback delegate;

		@Override
		public void onResponse(Response response) {
			if (response.isSuccess()) {
				statusCache.put(targetUid, FriendStatus.kNone);
			}
			if (delegate != null) {
				delegate.onResponse(response);
			}
			// Cleared so that a repeated onResponse still updates the cache but is not forwarded
			// again.
			delegate = null;
		}
	}

	/**
	 * Holds the target uid for one follow call. Its cache write happens before the caller's
	 * callback, so the caller already sees kFollowed from getFriendStatus.
	 */
	private class FollowCallback implements ResponseCallback {

		ResponseCallback delegate;

		long targetUid;

		@Override
		public void onResponse(Response response) {
			if (response.isSuccess()) {
				statusCache.put(targetUid, FriendStatus.kFollowed);
			}
			if (delegate != null) {
				delegate.onResponse(response);
				delegate = null;
			}
		}
	}

	public interface FriendStatusCallback {
		void onStatus(boolean succ, FriendStatus status);
	}

}
