/*
 * Keeps a cached connected and Wi-Fi reading and replaces it on connectivity broadcasts. getStatus
 * answers from the cache, taking a fresh reading on first use or when a disconnected reading has
 * aged. onReceive stores a new reading on each broadcast and posts it on the default EventBus for
 * subscribers.
 */
package club.cynotor.app.core.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import club.cynotor.app.core.runtime.event.TimedFlags;
import club.cynotor.base.AppContext;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;

public class NetStatusReceiver extends BroadcastReceiver {

    private static NetStatusReceiver instance       = null;
    /**
     * Shared by getStatus and onReceive, and null until the first of either runs.
     */
    private static TimedFlags        status = null;

    public static NetStatusReceiver getInstance() {
        if (instance == null) {
            instance = new NetStatusReceiver();
        }
        return instance;
    }

    /**
     * A status whose connected flag is false is queried again once it is at least 120 000 ms old.
     * Otherwise it is kept until the next broadcast.
     */
    public static TimedFlags getStatus() {
        if (status == null) {
            refreshStatus();
        }
        if (!status.connected) {
            // createdAt is compared with the wall clock, so the age is in milliseconds.
            long elapsed = System.currentTimeMillis() - status.createdAt;
            if (elapsed >= 120 * 1000L) {
                refreshStatus();
            }
        }
        return status;
    }

    private static void refreshStatus() {
        boolean connected = NetworkUtil.isNetworkConnected(AppContext.getContext());
        // Wi-Fi is only queried when a connection exists, so with none the reading is connected
        // false, wifi false.
        boolean wifi = false;
        if (connected) {
            wifi = NetworkUtil.isWifiConnected(AppContext.getContext());
        }
        status = new TimedFlags(connected, wifi);
    }

    private NetStatusReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.info("NetStatusObserver", "net change 网络状态改变");
        // With no context the cached status is left as it was and nothing is posted.
        if (context == null) {
            DebugLog.error("NetStatusObserver", "net change content null");
            return;
        }
        boolean connected = NetworkUtil.isNetworkConnected(context);
        boolean wifi = false;
        if (connected) {
            wifi = NetworkUtil.isWifiConnected(context);
        }

        status = new TimedFlags(connected, wifi);
        // Posts the same object stored in status, so subscribers and later getStatus callers see
        // one reading.
        EventBus.getDefault().post(status);
    }
}
