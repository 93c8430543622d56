package club.cynotor.app.ui.content_show;

import static club.cynotor.testing.Screens.root;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.texts;
import static club.cynotor.testing.Screens.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import club.cynotor.app.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Helpers of the post-detail tests: deep links, the post's detail screen and its readers on the server stand-in. */
final class ShowTests {
    private ShowTests() {
    }

    /** The activity the system picks for this link (from the manifest's filters), started with it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openLink(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0);
        if (info == null) throw new AssertionError("no activity for " + link);
        Class<T> cls = (Class<T>) Class.forName(info.activityInfo.name);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The post's detail screen, opened by its link, once its texts include shown. */
    static ActivityNews openPost(long post, String shown) throws Exception {
        final ActivityNews a = openLink("bklx://app.example/content/travel_foot?id=" + post);
        waitFor(shown, () -> texts(root(a), R.id.label_content).contains(shown));
        return a;
    }

    /** A fresh server stand-in with a post's author (Ann), a liker (Leo) and a viewer (Vic), who is signed in. */
    public abstract static class Readers {
        StubServer s;
        long author, viewer, liker, post;

        @Before
        public void readers() throws Exception {
            s = server();
            s.reset();
            author = s.addUser("Ann");
            viewer = s.addUser("Vic");
            liker = s.addUser("Leo");
            signIn(viewer);
        }
    }
}
