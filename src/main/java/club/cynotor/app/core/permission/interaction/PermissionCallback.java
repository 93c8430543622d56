/*
 * Callbacks reporting a permission flow's outcome: granted, denied at a position, cancelled, or
 * denied for good with an icon resource.
 */
package club.cynotor.app.core.permission.interaction;

import java.io.Serializable;

public interface PermissionCallback extends Serializable {

    void onGranted();

    void onDenied(final String permission, final int position);

    void onCancel();

    void onDeniedNeverAskAgain(String permission, int iconResId);

}
