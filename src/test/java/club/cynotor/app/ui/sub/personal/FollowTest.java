/*
 * Tests following users through the personal centre and the friends lists against the stub server.
 * centre starts a PersonalCenter for a uid and waits until both the name and the header's follow
 * status have loaded, so the button text and follower count are final before they are read. Each
 * follow or unfollow is checked twice: on the server through follows, and on screen through the
 * button label, follower count, list rows or list title. The int type extra chooses which list
 * FriendsListActivity shows for the uid it is given.
 */
package club.cynotor.app.ui.sub.personal;

import static club.cynotor.testing.Screens.find;
import static club.cynotor.testing.Screens.follow;
import static club.cynotor.testing.Screens.root;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.text;
import static club.cynotor.testing.Screens.texts;
import static club.cynotor.testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import club.cynotor.app.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    /** The centre once its header knows the follow status. */
    private static PersonalCenter centre(long uid, String name) {
        PersonalCenter c = start(PersonalCenter.class, new Intent().putExtra("uid", uid));
        // Minus one in mFollowStatus means the status has not arrived; waiting for the name alone
        // could read the follow button before that request returns.
        until(name + "'s header", () -> name.equals(text(c, R.id.tv_user_name))
                && find(root(c), BaseUserHeaderView.class).mFollowStatus != -1);
        return c;
    }

    private static void waitForName(Activity list, String name) {
        // Collects every tv_user_name under the window, so the name may be in any row of the list.
        until(name + " in the list", () -> texts(list.getWindow().getDecorView(), R.id.tv_user_name).contains(name));
    }

    @Test
    public void followFromPersonalCentreShowsInBothListsAndUnfollowReverts() throws Exception {
        StubServer s = server();
        long a = s.addUser("Ann"), b = s.addUser("Bob");
        signIn(a);
        PersonalCenter bob = centre(b, "Bob");
        assertEquals("关注", text(bob, R.id.btn_follow));
        // The count starts at 0, goes to 1 after the follow and back to 0 after the unfollow, each
        // time read from a freshly started centre so it comes from the server.
        assertEquals("0", text(bob, R.id.tv_follower));

        bob.findViewById(R.id.btn_follow).performClick();
        until("followed button", () -> "已关注".equals(text(bob, R.id.btn_follow)));
        assertEquals(true, s.follows(a, b));

        // The followers area opens a list for Bob, which follow takes and which must contain Ann.
        bob.findViewById(R.id.ll_fans).performClick();
        waitForName(follow(bob, FriendsListActivity.class), "Ann");
        // A type 0 list for Ann's uid must contain Bob, the second list the follow shows in.
        waitForName(start(FriendsListActivity.class, new Intent().putExtra("type", 0).putExtra("uid", a)), "Bob");

        PersonalCenter again = centre(b, "Bob");
        assertEquals("1", text(again, R.id.tv_follower));
        // On this centre the same button now undoes the follow, with no confirm dialog.
        again.findViewById(R.id.btn_follow).performClick();
        until("follow button again", () -> "关注".equals(text(again, R.id.btn_follow)));
        assertFalse(s.follows(a, b));
        assertEquals("0", text(centre(b, "Bob"), R.id.tv_follower));
    }

    /** The personal centre's link without a uid opens and reports that the user could not be read. */
    @Test
    public void linkWithoutUidReportsTheFailedLookup() {
        // The link carries no uid query parameter, so the user lookup fails and only the toast
        // prefix is matched.
        start(PersonalCenter.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bklx://app.example/user/personal_center")));
        until("the failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取用户信息失败"));
    }

    /** 0 → follow → 2 when the other follows back; unfollow from the list needs a confirm and gives 0. */
    @Test
    public void mutualFollowThenConfirmedUnfollowFromList() throws Exception {
        StubServer s = server();
        long a = s.addUser("Amy"), b = s.addUser("Ben");
        // Ben already follows Amy, so Amy's type 2 list shows him with a time, and Amy's follow
        // turns the button into the mutual label.
        s.addFollow(b, a);
        signIn(a);
        FriendsListActivity news = start(FriendsListActivity.class, new Intent().putExtra("type", 2).putExtra("uid", a));
        waitForName(news, "Ben");
        assertFalse(text(news, R.id.tv_time).isEmpty());
        PersonalCenter ben = centre(b, "Ben");
        assertEquals("关注", text(ben, R.id.btn_follow));
        ben.findViewById(R.id.btn_follow).performClick();
        until("mutual", () -> "互相关注".equals(text(ben, R.id.btn_follow)));

        FriendsListActivity list = start(FriendsListActivity.class,
                new Intent().putExtra("type", 0).putExtra("uid", a).putExtra("count", 1));
        waitForName(list, "Ben");
        assertEquals("关注(1)", list.getTitle().toString());
        list.findViewById(R.id.btn_follow).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Unfollowing from the list needs the dialog's positive button; the row click alone
        // changes nothing on the server.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        until("unfollowed row", () -> "关注".equals(text(list, R.id.btn_follow)));
        assertFalse(s.follows(a, b));
        assertEquals("关注", list.getTitle().toString());
    }
}
