/*
 * Checks connectivity through ConnectivityManager and logs each outcome through LogUtils; both
 * methods return false when the service is unavailable.
 */
package club.cynotor.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	//check Mobile Net && Wlan Net Both
	public static boolean isNetworkConnected(Context context) {
		// True if the active network is available, or else if any network in getAllNetworkInfo is
		// connected; an exception from these calls is printed and yields false.
		boolean result = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			LogUtils.warn("get CONNECTIVITY_SERVICE failed");
			return result;
		}
		try {
			// get the active net work info.
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				LogUtils.verbose(networkInfo.getTypeName() + " net is connected");
				return true;
			}

			NetworkInfo[] infos = connMgr.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo netState : infos) {
					if (netState.isConnected()) {
						LogUtils.verbose(netState.getTypeName() + " net is connected");
						return true;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		LogUtils.verbose("no net is connected");
		return result;
	}

	public static boolean isWifiConnected(Context context) {
		// Returns the connected state of the first Wi-Fi entry in getAllNetworkInfo, logging each
		// entry it checks; false if the list is null or has no Wi-Fi entry.
		boolean result = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			LogUtils.warn("get CONNECTIVITY_SERVICE failed");
			return result;
		}
		NetworkInfo[] infos = connMgr.getAllNetworkInfo();
		if (infos == null) {
			LogUtils.warn("getAllNetworkInfo failed");
			return result;
		}
		for (NetworkInfo info : infos) {
			LogUtils.verbose("type: " + info.getType() + ", isConnected: " + info.isConnected());
			if (ConnectivityManager.TYPE_WIFI == info.getType()) {
				return info.isConnected();
			}
		}
		return false;
	}
}
