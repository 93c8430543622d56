/*
 * Reads the permission list and request type from the launching intent. It then either shows the
 * explanation dialog or goes straight to the system request. onRequestPermissionsResult turns the
 * system's answer into a single callback and finishes the activity. The callback sits in a static
 * field, so it has to be set before launch and is shared by every instance. With a null callback,
 * outcomes are dropped but the activity still closes.
 */
package club.cynotor.app.core.permission.interaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions PermissionRequester hands over. Type 2 first shows them in a
 * PermissionRequestView dialog whose button starts the system request; backing out of it reports
 * onCancel. The outcome goes to the callback set by setPermissionCallback: onGranted when all are
 * granted, otherwise onDenied or, when the system will no longer ask, onDeniedNeverAskAgain for
 * the first refused one.
 */
public class ActivityPermission extends Activity {
    /**
     * Tags the system request so that onRequestPermissionsResult ignores results carrying any
     * other code.
     */
    private static final int REQUEST_CODE = 0x51;

    /**
     * Static, so it outlives the activity and the last setter wins; every use checks it for null.
     */
    private static PermissionCallback permissionCallback;

    private List<PermissionItem> items;

    public static void setPermissionCallback(PermissionCallback callback) {
        permissionCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, which is replaced below by an empty list so later size and
        // index calls do not fail.
        items = (List<PermissionItem>) getIntent().getSerializableExtra("data_permissions");
        if (items == null) {
            items = new ArrayList<>();
        }
        // Without a type extra the default of 2 applies, so the dialog is shown.
        if (getIntent().getIntExtra("data_permission_type", 2) == 2) {
            showRequestDialog();
        } else {
            requestAll();
        }
    }

    private void showRequestDialog() {
        PermissionRequestView view = new PermissionRequestView(this);
        PermissionAdapter adapter = new PermissionAdapter(this, items);
        // The adapter goes first: the colour setters below read it.
        view.setGridViewAdapter(adapter);
        // One column per item, clamped to 1..3: no items give 1, two give 2, five give 3.
        view.setGridViewColumn(Math.min(Math.max(items.size(), 1), 3));
        view.setTitle(getIntent().getStringExtra("data_title"));
        view.setMessage(getIntent().getStringExtra("data_msg"));
        view.setFilterColor(getIntent().getIntExtra("data_color_filter", -1));
        int textColor = getIntent().getIntExtra("data_text_color", -1);
        // -1 means the extra was not sent, so the adapter keeps its own highlight colour.
        if (textColor != -1) {
            adapter.setHighlightColor(textColor);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (permissionCallback != null) {
                            permissionCallback.onCancel();
                        }
                        finish();
                    }
                })
                .create();
        view.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss does not fire the cancel listener, so pressing the button does not
                // report onCancel.
                dialog.dismiss();
                requestAll();
            }
        });
        dialog.show();
    }

    private void requestAll() {
        // Keeps the item order, so result index i maps back to items.get(i) when a refusal is
        // reported.
        String[] permissions = new String[items.size()];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = items.get(i).permission;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An interrupted request delivers empty arrays, which is a cancel, not a grant.
        if (grantResults.length == 0) {
            if (permissionCallback != null) {
                permissionCallback.onCancel();
            }
            finish();
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // A missing grant entry counts as refused. Only the first refusal is reported, and the
            // method returns there.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissionCallback != null) {
                    // After a refusal, no rationale means the system will not prompt again, so the
                    // never-ask-again variant gets the item's icon instead of the index.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        permissionCallback.onDenied(permissions[i], i);
                    } else {
                        permissionCallback.onDeniedNeverAskAgain(permissions[i], items.get(i).iconRes);
                    }
                }
                finish();
                return;
            }
        }
        if (permissionCallback != null) {
            permissionCallback.onGranted();
        }
        finish();
    }
}
