/*
 * Checks rules of the main screen: which bottom tab a launch or new intent selects from its URI
 * tag, which tabs and the centre button are refused while signed out, and the relative and
 * absolute formats TimeFormats produces. The checked helper reads the tab radio group's selection,
 * and each assertion compares it with a tab's button id.
 */
package club.cynotor.app.ui.main;

import static club.cynotor.app.ui.main.MainTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioGroup;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.util.TimeFormats;
import club.cynotor.app.core.ui.navigation.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Rules the main screen's jobs rest on: tab from the URI tag, login-only tabs, time texts. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    private static int checked(ActivityMain a) {
        return ((RadioGroup) a.findViewById(R.id.vg_main_tab_rg)).getCheckedRadioButtonId();
    }

    @Test
    public void tabFollowsUriTag() throws Exception {
        // Signing in first keeps the login-only tabs from being refused while the tags are
        // switched.
        server().reset();
        signIn(server().addUser("me"));
        ActivityController<ActivityMain> c = launch("msg");
        ActivityMain a = c.get();
        assertEquals(R.id.rb_main_tb3, checked(a));
        assertTrue(a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MessageFragment && f.isVisible()));

        // New intents retarget the running activity: mine selects tb4, other leaves tb4 checked,
        // dest selects tb2, and the plain main intent goes back to tb1.
        c.newIntent(link("mine"));
        assertEquals(R.id.rb_main_tb4, checked(a));
        c.newIntent(link("other"));
        assertEquals(R.id.rb_main_tb4, checked(a));
        c.newIntent(link("dest"));
        assertEquals(R.id.rb_main_tb2, checked(a));
        c.newIntent(Navigator.getMainIntent(a));
        assertEquals(R.id.rb_main_tb1, checked(a));
    }

    @Test
    public void loginOnlyTabsRefusedWhenLoggedOut() throws Exception {
        // Signing in as uid 0 puts the test in the signed-out state.
        signIn(0);
        ActivityMain a = launch(null).get();
        RadioGroup tabs = (RadioGroup) a.findViewById(R.id.vg_main_tab_rg);
        // Checking tb2 while signed out snaps back to tb1 and shows a dialog; tb4 behaves the same
        // way, while tb3 is allowed.
        tabs.check(R.id.rb_main_tb2);
        assertEquals(R.id.rb_main_tb1, checked(a));
        assertNotNull(ShadowDialog.getLatestDialog());
        tabs.check(R.id.rb_main_tb4);
        assertEquals(R.id.rb_main_tb1, checked(a));
        tabs.check(R.id.rb_main_tb3);
        assertEquals(R.id.rb_main_tb3, checked(a));

        // The centre button starts no activity while signed out, unlike the signed-in case in the
        // screen tests.
        a.findViewById(R.id.bn_main_tab_center).performClick();
        idle(100);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void timeFormats() {
        long now = System.currentTimeMillis();
        // Relative texts by age: 30 seconds gives the just-now text, 5 minutes gives minutes, 3
        // hours gives hours and 2 days gives days.
        assertEquals("刚刚", TimeFormats.format(now - 30_000));
        assertEquals("5分钟前", TimeFormats.format(now - 5 * 60_000));
        assertEquals("3小时前", TimeFormats.format(now - 3 * 3600_000));
        assertEquals("2天前", TimeFormats.format(now - 2 * 86400_000L));
        Calendar old = Calendar.getInstance();
        old.set(2015, Calendar.MARCH, 4, 10, 0);
        // An old date formats as a full date without a time of day.
        assertEquals("2015-03-04", TimeFormats.format(old.getTimeInMillis()));
        // formatTime gives only hours and minutes for today, and month, day and time for an older
        // date.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(now)), TimeFormats.formatTime(now));
        assertEquals("03-04 10:00", TimeFormats.formatTime(old.getTimeInMillis()));
        assertEquals("2015-03-04", TimeFormats.DATE_FORMAT.format(old.getTime()));
    }
}
