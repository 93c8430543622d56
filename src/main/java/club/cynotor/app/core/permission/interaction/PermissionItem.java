package club.cynotor.app.core.permission.interaction;

import java.io.Serializable;

/**
 * The basic data needed for requesting a permission
 */
public class PermissionItem implements Serializable {

    public String permission;   // permission name like 'android.permission.CAMERA'

    public String label;        // permission label like 'Location' 'Contacts' 'Storage'

    public int iconRes;         // icon res id for a permission

    /**
     * Instances are serialized into an Intent extra, so any field added here must itself be
     * Serializable.
     */
    public PermissionItem(String permission, String label, int iconRes) {
        this.permission = permission;
        this.label = label;
        this.iconRes = iconRes;
    }
}
