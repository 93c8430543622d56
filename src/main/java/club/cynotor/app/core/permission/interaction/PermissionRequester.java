/*
 * Singleton that works out which of a fixed set of runtime permissions still need asking and, if
 * any remain, launches ActivityPermission to ask for them. The parallel arrays permissions,
 * permissionLabels and permissionIcons are zipped by index into PermissionItem objects on the
 * first request. The item list is kept between calls and only shrinks as permissions are found
 * granted. request stores the callback and hands it to ActivityPermission through a static setter,
 * while the other settings travel as intent extras.
 */
package club.cynotor.app.core.permission.interaction;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import club.cynotor.app.core.R;
import club.cynotor.base.AppContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 请求权限类
 */
public class PermissionRequester {

    /**
     * Application context from AppContext, which is why startRequestActivity must add
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private String message;
    private String title;
    private int permissionType;

    /**
     * Entry i pairs with permissionLabels[i] and permissionIcons[i] when request builds items.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Read from R.array.permissionNames. Its length decides how many items request builds, so it
     * must not be longer than the two four-entry arrays.
     */
    private String[] permissionLabels;
    private int[] permissionIcons = {R.mipmap.permission_ic_memory,
            R.mipmap.permission_ic_location,
            R.mipmap.permission_ic_camera,
            R.mipmap.permission_ic_camera};

    private int textColor = -1;
    private int filterColor = -1;

    private PermissionCallback callback;
    private List<PermissionItem> items;

    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed object.
     */
    private static volatile PermissionRequester instance = null;

    private PermissionRequester() {
        context = AppContext.getContext();
        permissionLabels = context.getResources().getStringArray(R.array.permissionNames);
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops two threads
     * that both saw null from each creating one.
     */
    public static PermissionRequester getInstance() {
        if (instance == null) {
            synchronized (PermissionRequester.class) {
                if (instance == null) {
                    instance = new PermissionRequester();
                }
            }
        }
        return instance;
    }

    /**
     * Check whether the app has the specific permission
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void startRequestActivity() {
        // A callback cannot travel in an Intent, so it is handed over through a static setter
        // before the activity starts.
        ActivityPermission.setPermissionCallback(callback);
        Intent intent = new Intent(context, ActivityPermission.class);
        intent.putExtra("data_title", title);
        intent.putExtra("data_msg", message);
        intent.putExtra("data_text_color", textColor);
        intent.putExtra("data_color_filter", filterColor);
        intent.putExtra("data_permission_type", permissionType);
        // items is an ArrayList of Serializable PermissionItem objects, so the cast lets the whole
        // list go as one extra.
        intent.putExtra("data_permissions", (Serializable) items);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Start to request permissions, with callback to notify result
     *
     * @param callback the callback to notify request result
     */
    public void request(PermissionCallback callback) {

        // Runtime permission prompts begin at API 23 (M); below that, the callback hears onGranted
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }
        // Built only on the first call. Later calls reuse this same list, which never gets back
        // items removed below.
        if (items == null) {
            items = new ArrayList<>();
            for (int i = 0; i < permissionLabels.length; i++) {
                items.add(new PermissionItem(permissions[i], permissionLabels[i], permissionIcons[i]));

            }
        }
        // drop the permissions that are already granted
        Iterator<PermissionItem> iterator = items.listIterator();
        // Removing through the iterator avoids a ConcurrentModificationException while walking the
        // list.
        while (iterator.hasNext()) {
            PermissionItem item = iterator.next();
            if (hasPermission(context, item.permission)) {
                iterator.remove();
            }
        }
        this.callback = callback;
        // This path always sends 2 as data_permission_type.
        this.permissionType = 2;

        // An empty list (everything already granted) reports onGranted, the same as the pre-6.0
        // path.
        if (items.size() > 0) {
            startRequestActivity();
        } else {
            callback.onGranted();
        }
    }
}
