/*
 * Tests the account's persistence and the user cache. A session is seeded in the default
 * preferences, and NewProcess.reloadAccount rebuilds the account from them as a restart would.
 * Fetching the profile then overwrites the stored name, posts one NotifyTag, and keeps fields the
 * fetch does not return. Logout clears the stored account. A user missing from the cache is shown
 * by id at first, and its listener receives the fetched profile later.
 */
package club.cynotor.app.core.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.event.NotifyTag;
import club.cynotor.base.net.Response;
import club.cynotor.testing.NewProcess;
import club.cynotor.testing.Screens;
import club.cynotor.testing.TestServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * Holds each NotifyTag received while the test is registered on the default EventBus.
     */
    public final List<Object> events = new ArrayList<>();

    /**
     * EventBus delivers every NotifyTag posted while this instance is registered.
     */
    @Subscribe
    public void onEvent(NotifyTag tag) {
        events.add(tag);
    }

    /** The profile is fetched into the account, which stays logged in after a restart; logout clears it. */
    @Test
    public void profileFetchKeepsTheSessionAndLogoutClearsIt() throws Exception {
        StubServer server = TestServer.get();
        long uid = server.addUser("Ann");
        // The stored profile has a stale name and an im_token. Later checks show the fetch
        // replaced the name but kept the im_token.
        JSONObject stored = server.user(uid).put("user_name", "old name").put("im_token", "im-1");
        // A token and account info are written the way a past login would leave them.
        AppContext.getDefaultPreference().putString("user_token", server.login(uid))
                .putString("account_info", stored.toString());
        NewProcess.reloadAccount();
        assertTrue(AppContext.getAccount().isLoggedIn());
        EventBus.getDefault().register(this);
        // A one-element array lets the callback lambda hand back its response.
        final Response[] result = new Response[1];
        AppContext.getAccount().fetchProfile(r -> result[0] = r);
        Screens.until("profile", () -> result[0] != null);
        EventBus.getDefault().unregister(this);
        assertTrue(result[0].getMessage(), result[0].isSuccess());
        assertEquals("Ann", AppContext.getAccount().getUser().userName);
        // Exactly one NotifyTag was posted during the fetch.
        assertEquals(1, events.size());

        // A second reload shows the fetched profile was saved, not just held in memory.
        NewProcess.reloadAccount();
        assertTrue("still logged in after a restart", AppContext.getAccount().isLoggedIn());
        assertEquals("Ann", AppContext.getAccount().getUser().userName);
        // im_token survives, so the fetched profile was merged into the stored account info rather
        // than replacing it.
        assertEquals("im-1", new JSONObject(AppContext.getDefaultPreference().getString("account_info", null))
                .optString("im_token"));

        AppContext.getAccount().logout();
        assertFalse(AppContext.getAccount().isLoggedIn());
        // Logout removes account_info from preferences, so a later reload finds no session.
        assertNull(AppContext.getDefaultPreference().getString("account_info", null));
        NewProcess.reloadAccount();
        assertFalse(AppContext.getAccount().isLoggedIn());
    }

    /** A user not yet cached is shown by id at once; the listener then gets the fetched profile. */
    @Test
    public void anUncachedUserReachesItsListenerOnceFetched() {
        long uid = TestServer.get().addUser("Bea");
        final List<User> updates = new ArrayList<>();
        UserCache.UserListener listener = updates::add;
        // Before the fetch returns, the placeholder user carries the uid as a string in userName.
        assertEquals(String.valueOf(uid), UserCache.getInstance().getUserWithListener(uid, listener).userName);
        // Only the newest update is checked; the listener may get more than one.
        Screens.until("the profile", () -> !updates.isEmpty() && "Bea".equals(updates.get(updates.size() - 1).userName));
        // Once fetched, the profile is also in the cache for plain getUser lookups.
        assertEquals("Bea", UserCache.getInstance().getUser(uid).userName);
    }
}
