/*
 * Holds one user's profile fields parsed from server JSON and can write them back with toJson.
 * Building a User with a positive uid also stores it in UserCache, which notifies any listeners
 * waiting for that uid.
 */
package club.cynotor.app.core.user;

import club.cynotor.app.core.R;
import club.cynotor.app.core.runtime.net.JsonResponseHandler;

import com.facebook.common.util.UriUtil;

import org.json.JSONObject;

public class User extends JsonResponseHandler {

	public String userName;

	public int userSex;

	public String avatarSmall;

	public String avatarMedium;

	public String avatarBig;

	public String slogan;

	public int userRole;

	public long uid = 0;

	public long userBirthday;

	/**
	 * Set by UserCache on placeholders so fetchUsers asks the server for them; a parsed User
	 * leaves it false.
	 */
	public boolean needsRefresh = false;

	public User(JSONObject userJson) {
		parseResponse(userJson);
		// A null or uid-less JSON leaves uid 0, so such users are not stored here.
		if (uid > 0) {
			UserCache.getInstance().putUser(this);
		}
	}

	public JSONObject toJson() {
		// Keys mirror those read by parseResponse, so the output can be parsed back into an equal
		// User.
		JSONObject userJson = new JSONObject();
		try {
			userJson.put("uid", uid);
			userJson.put("user_name", userName);
			userJson.put("user_sex", userSex);
			userJson.put("avatar_s", avatarSmall);
			userJson.put("avatar_m", avatarMedium);
			userJson.put("avatar_b", avatarBig);
			userJson.put("user_role", userRole);
			userJson.put("slogan", slogan);
			userJson.put("user_brithday", userBirthday);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return userJson;
	}

	@Override
	public void parseResponse(JSONObject json) {
		if (json != null) {
			uid = json.optLong("uid");
			// optString and optLong give an empty string or 0 for missing keys, so a partial JSON
			// still parses.
			userName = json.optString("user_name");
			userSex = json.optInt("user_sex");
			avatarSmall = json.optString("avatar_s");
			avatarMedium = json.optString("avatar_m");
			avatarBig = json.optString("avatar_b");
			userRole = json.optInt("user_role");
			slogan = json.optString("slogan");
			userBirthday = json.optLong("user_brithday");
		} else {
			// no data: use the default avatar
			String defaultAvatar = UriUtil.getUriForResourceId(
					R.mipmap.default_avatar).toString();
			// Only the avatars are set; the name and other fields stay null or 0.
			avatarSmall = defaultAvatar;
			avatarBig = defaultAvatar;
			avatarMedium = defaultAvatar;
		}
	}

}
