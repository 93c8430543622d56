/*
 * Produces a device identifier by trying sources in a fixed order and recording in idType which
 * one succeeded: the telephony device ID (1), a Wi-Fi MAC address accepted by getValidMac (4), the
 * secure ANDROID_ID setting (3), or finally a random UUID string (0). The MAC address is cached in
 * macAddress once a non-empty value is read.
 */
package club.cynotor.base.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {
    /**
     * While empty, getMacAddress reads again on every call.
     */
    private static String macAddress = "";

    private static String randomId() {
        UUID uuid = java.util.UUID.randomUUID();
        if (uuid != null) {
            return uuid.toString();
        }
        return "unknow-" + Math.round(Math.random());
    }

    /**
     * Set only as a side effect of getDeviceId, and stays 0 until that runs.
     */
    public static int idType = 0;

    public static String getDeviceId(Context context) {
        String deviceId = null;
        // do/while(false) lets each source break out as soon as it yields a value.
        do {
            deviceId = getImei(context);
            // Telephony IDs shorter than eight characters are treated as unusable.
            if (!TextUtils.isEmpty(deviceId) && deviceId.length() >= 8) {
                idType = 1;
                break;
            }
            deviceId = getValidMac(context);
            if (deviceId != null) {
                idType = 4;
                break;
            }
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(deviceId)) {
                idType = 3;
                break;
            }
            idType = 0;
            deviceId = randomId();
        } while (false);

        return deviceId;
    }

    public static String getMacAddress(Context context) {
        try {
            if (TextUtils.isEmpty(macAddress)) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (manager != null) {
                    WifiInfo info = manager.getConnectionInfo();
                    if (info != null) {
                        macAddress = info.getMacAddress();
                    }
                }
            }
        } catch (Throwable e) {
            macAddress = "";
        }
        if (macAddress == null) {
            macAddress = "";
        }
        return macAddress;
    }

    public static String getAndroidId(Context context) {
        String androidId = android.provider.Settings.System.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }
        return androidId;
    }

    private static String getImei(Context context) {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Exceptions from the telephony service yield null, which sends getDeviceId on to the
            // next source.
            imei = tm == null ? null : tm.getDeviceId();
        } catch (Exception e) {
            imei = null;
        }

        return imei;
    }

    private static String getValidMac(Context context) {
        String mac = getMacAddress(context);
        // Rejects addresses shorter than eight characters or with nine or more '0' characters. For
        // example, 00:00:00:00:00:00 has twelve and is rejected, so it falls through to
        // ANDROID_ID.
        if (!TextUtils.isEmpty(mac) && mac.length() >= 8) {
            int counter = 0;
            for (int i = 0, len = mac.length(); i != len; ++i) {
                if (mac.charAt(i) == '0') {
                    counter++;
                }
            }

            if (counter >= 9) {
                mac = null;
            }
        } else {
            mac = null;
        }
        return mac;
    }
}
