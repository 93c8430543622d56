/*
 * Keeps one process-wide User per uid and a list of one-shot listeners waiting for each uid's
 * profile. getUser and getUserWithListener return a placeholder named by the uid when nothing is
 * cached, and fetchUsers asks the server for uids that are missing or marked needsRefresh. Each
 * User built with a positive uid runs putUser, which stores it and then calls and removes every
 * listener waiting on that uid. Listeners are held weakly.
 */
package club.cynotor.app.core.user;

import android.support.v4.util.LongSparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

import org.json.JSONObject;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.UserApi;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Response;

public class UserCache {

	private static UserCache instance = new UserCache();

	/**
	 * Weak references let a waiting screen be collected; dead entries are skipped when notifying
	 * and pruned by removeListener.
	 */
	private HashMap<Long, LinkedList<WeakReference<UserListener>>> listenersById;

	/**
	 * Unbounded; entries are replaced, never evicted.
	 */
	private LongSparseArray<User> userMap;

	private UserCache() {
		listenersById = new HashMap<Long, LinkedList<WeakReference<UserListener>>>();
		userMap = new LongSparseArray<>();
	}

	public static UserCache getInstance() {
		return instance;
	}

	public User getUser(final Long _uid) {
		User user = userMap.get(_uid);
		if (user == null) {
			user = new User(null);
			user.uid = _uid;
			// The uid stands in as the name until real data arrives.
			user.userName = Long.toString(_uid);
			this.putUser(user);

			HashSet<Long> ids = new HashSet<>();
			ids.add(_uid);
			fetchUsers(ids, null);
		} else if (user.needsRefresh) {

		}
		return user;
	}

	public User getUserWithListener(final Long _uid, UserListener _listener) {
		User user = userMap.get(_uid);
		if (user == null) {
			user = new User(null);
			user.uid = _uid;
			user.userName = Long.toString(_uid);
			// Marked so that fetchUsers still asks for this placeholder's profile, and cached first:
			// putUser would otherwise hand the listener the placeholder and drop it.
			user.needsRefresh = true;
			this.putUser(user);
			this.addListener(_uid, _listener);

			HashSet<Long> ids = new HashSet<>();
			ids.add(_uid);
			fetchUsers(ids, null);
		} else if (user.needsRefresh) {
			// A cached user that is not waiting for a refresh is returned without registering the
			// listener, so that listener is never called.
			this.addListener(_uid, _listener);
		}

		return user;
	}

	public User parseUser(JSONObject _userJson) {
		User user = new User(_userJson);
		// The freshly parsed user is still stored by its constructor, but for the signed-in uid
		// the caller gets the account's own User object instead.
		if (user.uid == AppContext.getUserId())
			return AppContext.getAccount().getUser();
		else
			return user;
	}

	public Callback fetchUsers(final HashSet<Long> _uids, final ResponseCallback _callback) {
		StringBuilder sb = new StringBuilder();
		for (Long _uid : _uids) {
			User user = userMap.get(_uid);
			if (user == null || user.needsRefresh) {
				// Builds a comma list of uids to ask for, e.g. uids 5 and 7 with 5 cached and
				// current gives "7,", and the trailing comma is dropped below.
				sb.append(_uid).append(",");
			}
		}
		if (sb.length() == 0) {
			if (_callback != null) {
				// Nothing to fetch: the callback gets an immediate success on the calling thread.
				_callback.onResponse(Response.success());
			}
		} else if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			UserApi.getUsersBaseInfo(sb.toString(), new ResponseCallback() {
				@Override
				public void onResponse(Response response) {
					if (response.isSuccess()) {
						JSONObject jsonObj = response.getJson().optJSONObject(
								"items");
						for (Long uid : _uids) {
							// items is keyed by the uid as a string; uids absent from it keep
							// their current entry.
							JSONObject userJson = jsonObj.optJSONObject(uid
									.toString());
							if (userJson != null)
								userMap.put(uid, new User(userJson));
						}
					}
					if (_callback != null) {
						_callback.onResponse(response);
					}
				}
			});
		}
		// Always returns null, so callers get no handle for the request.
		return null;
	}

	public void putUser(User _user) {
		Long uid = _user.uid;
		LinkedList<WeakReference<UserListener>> listeners = listenersById.get(uid);
		// Stored before listeners run, so a listener that calls getUser sees the new entry.
		userMap.put(uid, _user);
		if (listeners != null) {
			for (ListIterator<WeakReference<UserListener>> iterator = listeners
					.listIterator(); iterator.hasNext();) {
				UserListener listener = iterator.next().get();
				if (listener != null)
					listener.onUserUpdated(_user);
			}
			// Listeners are one-shot: after one update the whole list for the uid is dropped.
			listeners.clear();
			listenersById.remove(uid);
		}
	}

	public void addListener(long userId, UserListener _listener) {
		LinkedList<WeakReference<UserListener>> listeners = listenersById
				.get(userId);
		if (listeners == null) {
			listeners = new LinkedList<WeakReference<UserListener>>();
			listenersById.put(userId, listeners);
		}
		listeners.add(new WeakReference<UserListener>(_listener));
	}

	public void removeListener(long userId, UserListener _listener) {
		LinkedList<WeakReference<UserListener>> listeners = listenersById
				.get(userId);
		if (listeners != null) {
			for (ListIterator<WeakReference<UserListener>> iterator = listeners
					.listIterator(); iterator.hasNext();) {
				UserListener listener = iterator.next().get();
				if (listener == null)
					iterator.remove();
				else if (_listener == listener)
					iterator.remove();
			}
		}
	}

	public interface UserListener {
		void onUserUpdated(User user);
	}

}
