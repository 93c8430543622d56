/*
 * Drives the main activity against the stub server: the feed, likes and navigation from feed
 * items, the message tab with its counters and official notices, the mine tab's rows and stats,
 * the centre button and back handling. setUp resets the server, adds the signed-in user and one
 * other user, and each test adds the posts, likes or follows it needs before launching. Answers
 * arrive asynchronously, so the tests wait with until on a visible condition and read started
 * intents from the shadow activity, where each read consumes the intent. The field helper reads
 * private or static state when nothing visible marks the end of a request.
 */
package club.cynotor.app.ui.main;

import static club.cynotor.app.ui.main.MainTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.RadioGroup;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.notify.NotifyCountManager;
import club.cynotor.app.core.ui.web.ActivityWeb;
import club.cynotor.app.ui.content_show.ActivityNews;
import club.cynotor.app.ui.sub.AboutUsActivity;
import club.cynotor.app.ui.sub.ActivityPublishTypeSelector;
import club.cynotor.app.ui.sub.SettingActivity;
import club.cynotor.app.ui.sub.mine.ActivityWechatFollowBKLV;
import club.cynotor.app.ui.sub.msg.ActivityNewLike;
import club.cynotor.app.ui.sub.personal.PersonalCenter;
import club.cynotor.app.ui.sub.search.SearchActivity;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The main screen's jobs, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private long me;
    private long other;

    @Before
    public void setUp() throws Exception {
        // The server is shared between tests, so it is reset before any users are added.
        server().reset();
        me = server().addUser("me");
        other = server().addUser("other");
        signIn(me);
    }

    /**
     * Checks the radio button as a user tap would, then idles so the tab's fragment can show.
     */
    private static void tab(ActivityMain a, int id) {
        ((RadioGroup) a.findViewById(R.id.vg_main_tab_rg)).check(id);
        idle(100);
    }

    private static int feedCount(ActivityMain a) {
        // Counts the feed adapter's items, which may include items other than posts.
        return ((RecyclerView) a.findViewById(R.id.main_view)).getAdapter().getItemCount();
    }

    @Test
    public void eachTabOpens() {
        server().addPhotoPost(other, "first post", new byte[]{1});
        ActivityMain a = launch(null).get();
        until("home feed", () -> texts(root(a), R.id.tv_desc).contains("first post"));

        tab(a, R.id.rb_main_tb2);
        WebView web = (WebView) a.findViewById(R.id.web_view2);
        // The second tab's web view is expected to load a URL that carries the signed-in token.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("token=" + AppContext.getToken()));

        tab(a, R.id.rb_main_tb3);
        until("message rows", () -> texts(root(a), R.id.label_title).containsAll(Arrays.asList(
                a.getString(R.string.notify_title_new_follower), a.getString(R.string.notify_title_new_like),
                a.getString(R.string.notify_title_new_comment))));

        tab(a, R.id.rb_main_tb4);
        until("mine header", () -> texts(root(a), R.id.tv_user_name).contains("me"));
        // On the mine tab the home feed list is no longer shown.
        assertFalse(a.findViewById(R.id.main_view).isShown());
    }

    @Test
    public void feedRefreshesAndLoadsMore() {
        for (int i = 0; i < 25; i++) server().addPhotoPost(other, "post " + i, new byte[]{1});
        ActivityMain a = launch(null).get();
        // The first load gives 21 items, and loading more raises that to 26, adding 5.
        until("first page", () -> feedCount(a) == 21);

        RecyclerView list = (RecyclerView) a.findViewById(R.id.main_view);
        list.scrollToPosition(feedCount(a) - 1);
        // After jumping to the last item, a further 10 px scroll is what the list treats as
        // reaching the end, which asks for the next page.
        list.scrollBy(0, 10);
        until("second page", () -> feedCount(a) == 26);

        server().addPhotoPost(other, "new one", new byte[]{1});
        server().addPhotoPost(other, "new two", new byte[]{1});
        list.scrollToPosition(0);
        HomeFragment home = (HomeFragment) a.getSupportFragmentManager().getFragments().get(0);
        // The first fragment is taken to be the home one, and calling onRefresh directly stands in
        // for the pull gesture.
        home.onRefresh();
        until("refreshed feed", () -> texts(root(a), R.id.tv_desc).containsAll(Arrays.asList("new one", "new two")));
        // The refresh banner reports the 2 posts added since the last load.
        assertEquals(a.getString(R.string.main_refresh_news_count, 2),
                texts(root(a), R.id.tv_refresh_count).get(0));
    }

    @Test
    public void likeFromFeedReachesServer() {
        long post = server().addPhotoPost(other, "likeable", new byte[]{1});
        ActivityMain a = launch(null).get();
        until("feed", () -> texts(root(a), R.id.tv_desc).contains("likeable"));

        views(root(a), R.id.ll_thumb_up).get(0).performClick();
        until("like on the server", () -> server().likes(post).contains(me));
        // The feed's own count for the first item shows 1 once the like is on the server.
        assertEquals("1", texts(root(a), R.id.tv_thumb_up_count).get(0));
    }

    @Test
    public void feedItemOpensPostAuthorAndSearch() {
        long post = server().addPhotoPost(other, "open me", new byte[]{1});
        ActivityMain a = launch(null).get();
        until("feed", () -> texts(root(a), R.id.tv_desc).contains("open me"));

        views(root(a), R.id.fresco_img).get(0).performClick();
        // Each getNextStartedActivity call consumes one intent, so the image, author and search
        // clicks are checked one after another.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityNews.class.getName(), next.getComponent().getClassName());
        // The post id and the author uid go to their screens as long extras named id and uid.
        assertEquals(post, next.getLongExtra("id", -1));
        views(root(a), R.id.fresco_author_header).get(0).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonalCenter.class.getName(), next.getComponent().getClassName());
        assertEquals(other, next.getLongExtra("uid", -1));
        Toolbar bar = (Toolbar) a.findViewById(R.id.navigation);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_main_search, 0));
        assertEquals(SearchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void messageRowsAndOfficialNotices() {
        server().addOfficialNotice("Notice", "Welcome aboard", null, "http://127.0.0.1:1/notice");
        server().addLike(other, server().addPhotoPost(me, "mine", new byte[]{1}));
        ActivityMain a = launch("msg").get();
        // the list's load asks for the counts again: wait for that answer too, or it comes back after the read
        until("notice", () -> texts(root(a), R.id.label_content).contains("Welcome aboard")
                && texts(root(a), R.id.label_msg_count).equals(Arrays.asList("1"))
                && field(NotifyCountManager.getInstance(), "request") == null);
        // The notice was just created, so its time reads as the just-now text.
        assertEquals("刚刚", texts(root(a), R.id.label_time).get(0));

        row(root(a), R.id.label_title, a.getString(R.string.notify_title_new_like)).performClick();
        assertEquals(ActivityNewLike.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        idle(100);
        // Opening the likes list clears its counter and hides the new-message tip.
        assertTrue(texts(root(a), R.id.label_msg_count).isEmpty());
        assertFalse(a.findViewById(R.id.tv_new_msg_tip).isShown());

        row(root(a), R.id.label_content, "Welcome aboard").performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        // An official notice opens its URL in ActivityWeb through EXTRA_URL.
        assertEquals("http://127.0.0.1:1/notice", web.getStringExtra(ActivityWeb.EXTRA_URL));
    }

    @Test
    public void mineOperationsOpenTheirScreens() throws Exception {
        ActivityMain a = launch("mine").get();
        until("operations", () -> texts(root(a), R.id.tv_title).contains("Settings"));
        String[][] rows = {{"Settings", SettingActivity.class.getName()},
                {"Follow us on WeChat", ActivityWechatFollowBKLV.class.getName()}};
        for (String[] r : rows) {
            row(root(a), R.id.tv_title, r[0]).performClick();
            // Each row is expected to start the screen listed beside it, by class name.
            assertEquals(r[1], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // feedback reaches the SDK, which the app's start initialised, with the signed-in uid
        touch(row(root(a), R.id.tv_title, "Feedback"));
        assertNotNull(field(FeedbackAPI.class, "appKey"));
        // The SDK's extra info must carry the signed-in uid as a string.
        assertEquals(String.valueOf(me), ((JSONObject) field(FeedbackAPI.class, "appExtInfo")).optString("uid"));
        // about us shows the app's version from the manifest
        row(root(a), R.id.tv_title, "About us").performClick();
        // About us builds its version text from the manifest's version name.
        assertEquals("V1.0.0版本", text(follow(a, AboutUsActivity.class), R.id.tv_version));
    }

    /** A private field's value: a static one's when of is a class. */
    private static Object field(Object of, String name) {
        try {
            // When of is itself a Class, the static field is read with a null receiver; otherwise
            // the instance field is read. getDeclaredField finds only fields declared directly on
            // that class, not inherited ones.
            Class<?> cls = of instanceof Class ? (Class<?>) of : of.getClass();
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of instanceof Class ? null : of);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionErrors, so a renamed or missing field fails the
            // test with its cause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void newLikeShowsInBadgeAndCounter() {
        long post = server().addPhotoPost(me, "mine", new byte[]{1});
        server().addLike(other, post);
        ActivityMain a = launch(null).get();
        // A like on the user's own post from another user is expected to show the new-message tip
        // while the home tab is showing.
        until("badge", () -> a.findViewById(R.id.tv_new_msg_tip).isShown());

        tab(a, R.id.rb_main_tb3);
        until("like counter", () -> texts(root(a), R.id.label_msg_count).equals(Arrays.asList("1")));
    }

    @Test
    public void mineStatsShowServerCounts() {
        long third = server().addUser("third");
        // Follows: the user follows other, and other and third follow the user, so the expected
        // follow count is 1, followers 2, and posts 3.
        server().addFollow(me, other);
        server().addFollow(other, me);
        server().addFollow(third, me);
        server().addPhotoPost(me, "a", new byte[]{1});
        server().addPhotoPost(me, "b", new byte[]{1});
        server().addPhotoPost(me, "c", new byte[]{1});
        ActivityMain a = launch("mine").get();

        // the counts come in two answers, in either order
        until("stats", () -> texts(root(a), R.id.tv_publish).equals(Arrays.asList("3"))
                && texts(root(a), R.id.tv_follow).equals(Arrays.asList("1"))
                && texts(root(a), R.id.tv_follower).equals(Arrays.asList("2")));

        // a profile refresh (as after editing it) rebuilds the tab with fresh counts
        server().addPhotoPost(me, "d", new byte[]{1});
        // Fetching the profile again is expected to rebuild the tab, picking up the fourth post.
        AppContext.getAccount().fetchProfile(null);
        until("reloaded stats", () -> texts(root(a), R.id.tv_publish).equals(Arrays.asList("4")));
    }

    @Test
    public void centreButtonOpensPublishTypeSelector() {
        ActivityMain a = launch(null).get();
        // Signed in, the centre button opens the publish type selector.
        a.findViewById(R.id.bn_main_tab_center).performClick();
        idle(100);
        assertEquals(ActivityPublishTypeSelector.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceExits() {
        ActivityMain a = launch(null).get();
        // The first back press does not finish the activity, and a second one exits.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
