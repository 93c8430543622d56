/*
 * Drives the account screens against a stub server with a signed-in user: editing nickname and
 * birthday, uploading an avatar picked in the image picker, and logging out. Each test seeds a
 * user on the StubServer that server() returns and calls signIn before starting a screen, because
 * the screens read the signed-in account. It then acts on views or the menu and checks both the
 * server's stored user record and the app's local account. Saving goes through requests that
 * finish later, so the tests poll with until and idle instead of asserting right after a click.
 */
package club.cynotor.app.ui.sub;

import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.menu;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.text;
import static club.cynotor.testing.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import club.cynotor.app.R;
import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.ui.sub.personal.ActivityModifyAvatar;
import club.cynotor.app.ui.sub.personal.EditPersonalInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Test
    public void editedNickAndBirthdayAreSavedAndShownAfterReload() throws Exception {
        StubServer s = server();
        long a = s.addUser("Ann");
        signIn(a);
        // The edit screen fills its fields from the signed-in account when it starts, which is
        // what the second start below relies on to show the saved values.
        EditPersonalInfo edit = start(EditPersonalInfo.class, new Intent());
        ((EditText) edit.findViewById(R.id.et_nick)).setText("Annie");
        edit.findViewById(R.id.et_brithday).performClick();
        // The click only posts the date picker; idling lets it show so getLatestDialog returns it
        // and not an older dialog.
        idle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is the fifth month and the field shows 5
        // with no zero padding, as the next assertion expects.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("1990-5-17", text(edit, R.id.et_brithday));

        menu(edit, R.id.action_save);
        // The screen finishes only once the server has accepted the save, so waiting for
        // isFinishing orders the server checks after the request.
        until("saved profile", edit::isFinishing);
        JSONObject onServer = s.user(a);
        assertEquals("Annie", onServer.getString("user_name"));
        Calendar day = Calendar.getInstance();
        // The server keeps the birthday in seconds, so it is multiplied by 1000 for Calendar; only
        // the day of month is compared.
        day.setTimeInMillis(onServer.getLong("user_brithday") * 1000L);
        assertEquals(17, day.get(Calendar.DAY_OF_MONTH));

        EditPersonalInfo again = start(EditPersonalInfo.class, new Intent());
        assertEquals("Annie", text(again, R.id.et_nick));
        assertEquals("1990-5-17", text(again, R.id.et_brithday));
        menu(again, R.id.action_save);
        // Saving with no field changed still shows the toast but leaves the screen open, which is
        // how the test tells that nothing was sent.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertFalse("unchanged fields are not sent", again.isFinishing());
    }

    @Test
    public void avatarFromPickedImageIsUploadedAndSet() throws Exception {
        StubServer s = server();
        long a = s.addUser("Ava");
        signIn(a);
        ActivityModifyAvatar avatar = start(ActivityModifyAvatar.class, new Intent());
        avatar.findViewById(R.id.btn_album).performClick();
        // The album button starts the picker for a result, so the test reads the recorded request
        // instead of running the picker.
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        assertEquals("club.cynotor.imagepicker.ui.ImageGridActivity", pick.intent.getComponent().getClassName());
        assertTrue(pick.intent.getBooleanExtra("need_crop", false));

        // Real bytes are written to a cache file so the uploaded file on the server can be
        // compared byte for byte with what was picked.
        byte[] bytes = "picked image bytes".getBytes("UTF-8");
        File file = new File(avatar.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), bytes);
        ImageItem item = new ImageItem();
        item.path = file.getPath();
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(item);
        // The result is delivered under the same selected_images extra the picker returns, as a
        // list holding one item.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("selected_images", picked));

        menu(avatar, R.id.action_save);
        until("avatar saved", avatar::isFinishing);
        String url = s.user(a).getString("avatar_b");
        // Seven is the length of "/files/", so the substring is the stored file name after it; a
        // URL ending in /files/abc gives abc.
        assertArrayEquals(bytes, s.file(url.substring(url.lastIndexOf("/files/") + 7)));
        // The local account must hold the same URL the server stored, not just the server record.
        assertEquals(url, AppContext.getAccount().getUser().avatarBig);
    }

    @Test
    public void logoutClosesScreensClearsAccountAndOpensLogin() throws Exception {
        long a = server().addUser("Leo");
        signIn(a);
        // A second screen is opened first so the test can check that logout also finishes screens
        // other than settings.
        AboutUsActivity about = start(AboutUsActivity.class, new Intent());
        SettingActivity settings = start(SettingActivity.class, new Intent());
        settings.findViewById(R.id.btn_logout).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Logout happens only on the dialog's positive button; the first click just asks.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(about.isFinishing() && settings.isFinishing());
        assertFalse(AppContext.getAccount().isLoggedIn());
        // The persisted account entry is removed as well as the in-memory login state.
        assertEquals(null, AppContext.getDefaultPreference().getString("account_info", null));
        assertEquals("club.cynotor.app.auth.ActivityAuth",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
