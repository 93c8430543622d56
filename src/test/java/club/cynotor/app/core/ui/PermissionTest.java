/*
 * Checks the permission-request flow end to end under Robolectric. The requester launches the
 * permission screen, whose dialog lists the missing permissions. A button in that dialog makes the
 * system request. The test then feeds a mixed result back and checks which callback fires and how
 * often.
 */
package club.cynotor.app.core.ui;

import static club.cynotor.testing.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.permission.interaction.ActivityPermission;
import club.cynotor.app.core.permission.interaction.PermissionCallback;
import club.cynotor.app.core.permission.interaction.PermissionRequester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /** The requester shows the missing permissions, asks the system for them and reports the answer. */
    @Test
    public void requestShowsMissingPermissionsAndReportsDenial() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera is granted up front, so it is left out of the list; the grid is expected to show
        // the remaining three permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final List<String> calls = new ArrayList<>();
        // Each callback appends a tag to calls, so the assertions can check both how many calls
        // were made and which one fired.
        PermissionRequester.getInstance().request(new PermissionCallback() {
            public void onGranted() { calls.add("granted"); }
            public void onDenied(String permission, int position) { calls.add("denied " + permission); }
            public void onCancel() { calls.add("cancel"); }
            public void onDeniedNeverAskAgain(String permission, int icon) { calls.add("never " + permission); }
        });
        // Robolectric only records started activities, so the intent that request sent is fetched
        // and used to launch the screen by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityPermission screen = start(ActivityPermission.class, intent);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view_permission);
        assertEquals(3, grid.getAdapter().getCount());

        // Clicking this button is what makes the screen ask the system, which the shadow then
        // records as the last permission request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_goto_settings).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, asked.requestedPermissions.length);
        // Results line up with requestedPermissions by index: the first is granted and the second
        // and third are denied.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, calls.size());
        // Only the first denied permission, at index 1, is reported, and it is reported as
        // never-ask-again; the second denial at index 2 adds no call.
        assertEquals("never " + asked.requestedPermissions[1], calls.get(0));
    }
}
