/*
 * Produces short, rate-limited vibrations that follow the system haptic feedback setting.
 * register() fetches the vibrator if the app holds the VIBRATE permission, caches the setting and
 * starts watching it through a ContentObserver, while unregister() drops the vibrator and stops
 * the observer. vibrate() does nothing unless register() obtained a vibrator and the setting is
 * on.
 */
package club.cynotor.app.core.ui.widget.timepicker;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

public class HapticFeedbackHelper {
    private final Context context;
    private Vibrator vibrator;
    private long lastVibrateTime;
    private boolean hapticEnabled;
    private final ContentObserver settingsObserver;

    public HapticFeedbackHelper(Context context) {
        this.context = context;
        // With a null Handler, onChange is delivered on a binder thread rather than a looper
        // thread, and its only work is to refresh the cached flag.
        this.settingsObserver = new ContentObserver((Handler) null) {
            @Override
            public void onChange(boolean selfChange) {
                hapticEnabled = HapticFeedbackHelper.isHapticFeedbackEnabled(HapticFeedbackHelper.this.context);
            }
        };
    }

    private static boolean isHapticFeedbackEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "haptic_feedback_enabled", 0) == 1;
    }

    private boolean hasVibratePermission(Context context) {
        // Compares against 0, the value of PackageManager.PERMISSION_GRANTED.
        return context.getPackageManager().checkPermission("android.permission.VIBRATE", context.getPackageName()) == 0;
    }

    public void register() {
        if (this.hasVibratePermission(this.context)) {
            this.vibrator = (Vibrator) this.context.getSystemService("vibrator");
        }

        this.hapticEnabled = isHapticFeedbackEnabled(this.context);
        Uri uri = Settings.System.getUriFor("haptic_feedback_enabled");
        this.context.getContentResolver().registerContentObserver(uri, false, this.settingsObserver);
    }

    public void unregister() {
        this.vibrator = null;
        this.context.getContentResolver().unregisterContentObserver(this.settingsObserver);
    }

    public void vibrate() {
        if (this.vibrator != null && this.hapticEnabled) {
            long now = SystemClock.uptimeMillis();
            // Vibrates for 50 ms at most once per 125 ms of uptime; calls 100 ms and then 130 ms
            // after a vibration produce only one new vibration, at 130 ms.
            if (now - this.lastVibrateTime >= 125L) {
                this.vibrator.vibrate(50L);
                this.lastVibrateTime = now;
            }
        }
    }
}
