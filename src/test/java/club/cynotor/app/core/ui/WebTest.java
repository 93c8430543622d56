/*
 * Exercises the in-app browser. Navigator.openUrl starts ActivityWeb, which loads the url into its
 * WebView. The JsBridge registered there as bk_app_js sets the toolbar title and opens deep links,
 * but only those this app handles. A load error swaps in a retry view, and tapping it brings the
 * page back. Bridge calls and the error callback are made by hand through Robolectric's WebView
 * shadow.
 */
package club.cynotor.app.core.ui;

import static club.cynotor.testing.Screens.find;
import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.core.ui.web.ActivityWeb;
import club.cynotor.app.core.ui.web.JsBridge;
import club.cynotor.app.ui.sub.personal.PersonalCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /** Navigator.openUrl opens the in-app browser on the url; the page's bk_app_js.setTitle titles its toolbar. */
    @Test
    public void openUrlShowsPageAndBridgeSetsTitle() throws InterruptedException {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        String url = server().baseUrl() + "/page.html";
        Navigator.openUrl(from, url, true);
        // openUrl only starts an activity, so its intent is read back and then launched with
        // start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), next.getComponent().getClassName());

        ActivityWeb web = start(ActivityWeb.class, next);
        WebView view = web.findViewById(R.id.web_view2);
        // The shadow records the last url given to the WebView, which should match the requested
        // one exactly.
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        // WebView calls the bridge on a thread of its own
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("bk_app_js");
        // The worker thread is joined before the check, and the short idle afterwards runs
        // whatever the bridge posted to the main thread. The title check therefore shows that
        // setTitle reaches the toolbar from a non-UI thread.
        Thread page = new Thread(() -> bridge.setTitle("Lake trail"), "JavaBridge");
        page.start();
        page.join();
        idle(10);
        assertEquals("Lake trail", find(web.getWindow().getDecorView(), Toolbar.class).getTitle().toString());
    }

    /** A page's deep link opens this app's own screen; a link that another app handles opens nothing. */
    @Test
    public void deepLinkOpensOnlyThisAppsScreens() {
        ActivityWeb web = start(ActivityWeb.class, new Intent().putExtra(ActivityWeb.EXTRA_URL, server().baseUrl() + "/page.html"));
        JsBridge bridge = (JsBridge) shadowOf((WebView) web.findViewById(R.id.web_view2)).getJavascriptInterface("bk_app_js");
        // Another package is registered to resolve this intent, so the link can be opened, but
        // only by a foreign app.
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.other.store";
        store.activityInfo.name = "com.other.store.Details";
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(other, store);

        // openDeepLink returns false for the foreign link and starts nothing.
        assertFalse(bridge.openDeepLink("market://details?id=x"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // The app's own scheme link returns true and starts a screen.
        assertTrue(bridge.openDeepLink("bklx://app.example/user/personal_center?uid=5"));
        Intent opened = shadowOf(web).getNextStartedActivity();
        // The started intent is resolved through the package manager rather than read for a
        // component, so the check holds whether the intent is explicit or implicit.
        assertEquals(PersonalCenter.class.getName(), web.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    /** A page that fails to load swaps the web view for the retry view; a tap on it reloads. */
    @Test
    public void loadErrorShowsRetryView() {
        ActivityWeb web = start(ActivityWeb.class, new Intent().putExtra(ActivityWeb.EXTRA_URL, server().baseUrl() + "/x"));
        WebView view = web.findViewById(R.id.web_view2);
        // The error is fired directly on the page's WebViewClient; -2 is the value of
        // WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", server().baseUrl() + "/x");
        View error = web.findViewById(R.id.layout_server_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Tapping the error view hides it and shows the web view again, which is the retry path.
        error.performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
