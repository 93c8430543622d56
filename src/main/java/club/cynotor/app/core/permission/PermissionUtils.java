/*
 * Static helpers for the permission dispatcher: turning a handler target into its activity, and
 * deciding whether a denial can no longer be prompted for.
 */
package club.cynotor.app.core.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.util.List;

public class PermissionUtils {

    /**
     * A support-library Fragment gives its host activity, and any other type gives null.
     */
    static Activity getActivity(Object target) {
        Activity activity = null;
        if (target instanceof Fragment) {
            activity = ((Fragment) target).getActivity();
        } else if (target instanceof Activity) {
            activity = (Activity) target;
        }
        return activity;
    }

    static boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    static boolean isPermanentlyDenied(Activity activity, List<String> deniedPermissions) {
        // Below API 23 this returns false, so denials there go to the plain denied handler.
        if (PermissionUtils.isMarshmallowOrLater()) {
            for (String permission : deniedPermissions) {
                // A denial counts as permanent when the permission is still not granted and the
                // system no longer asks for a rationale.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                        && !activity.shouldShowRequestPermissionRationale(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

}
