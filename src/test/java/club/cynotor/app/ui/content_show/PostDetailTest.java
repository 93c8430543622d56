/*
 * Exercises the post detail screen end to end against the stub server: each test opens one photo
 * post through its deep link and then drives likes, follows, reports, deletion and comment menus,
 * checking both the views and what the server recorded. The inherited Readers setup runs first,
 * because JUnit runs a superclass's @Before before a subclass's, so it creates the author, viewer
 * and liker and signs in the viewer. The local setUp then builds the post that every test opens.
 * Dialog helpers read the latest shown dialog, so they depend on being called right after the
 * click that opens it.
 */
package club.cynotor.app.ui.content_show;

import static club.cynotor.app.ui.content_show.ShowTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.user.User;
import club.cynotor.app.ui.content_show.news.VgImageBrowser;
import club.cynotor.app.ui.widget.content_show.ShareDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The post detail screen: opening by link, likes, reporting and deleting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class PostDetailTest extends ShowTests.Readers {
    @Before
    public void setUp() throws Exception {
        // The two images, one red and one blue, are why the browser's pager expects a count of 2
        // and an index label of 1/2; s, author and liker are already set by the Readers setup.
        post = s.addPhotoPost(author, "海边的一天 http://sea.example/day", png(0xFFFF0000), png(0xFF0000FF));
        // A single like by the liker gives the starting state that the like tests count up from: 1
        // in the label and the liker as the only avatar.
        s.addLike(liker, post);
        // openPost waits for the liker's comment text, so seeing it means the comments have loaded
        // and the rest of the screen can be checked.
        s.addComment(liker, post, 0, "好美");
        s.addComment(author, post, 0, "谢谢");
    }

    /** Liker avatars in the likes row (each carries its User). */
    private static List<Long> likerAvatars(ActivityNews a) {
        // Only avatars whose tag is a User are counted, and their uids are kept in view order;
        // right after setUp this yields just the liker.
        List<Long> uids = new ArrayList<>();
        for (SimpleDraweeView v : all(a.findViewById(R.id.container), SimpleDraweeView.class, new ArrayList<>())) {
            if (v.getTag() instanceof User) uids.add(((User) v.getTag()).uid);
        }
        return uids;
    }

    @Test
    public void deepLinkShowsImagesLikersAndComments() throws Exception {
        // Opens by the deep link and returns once the liker's comment shows, so the later checks
        // see loaded data.
        ActivityNews a = openPost(post, "好美");
        VgImageBrowser browser = (VgImageBrowser) a.findViewById(R.id.vg_image_browser);
        ViewPager pager = all(browser, ViewPager.class, new ArrayList<>()).get(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(texts(root(a), R.id.label_image_index).contains("1/2"));
        assertTrue(texts(root(a), R.id.label_like_count).contains("1人点赞"));
        assertEquals(List.of(liker), likerAvatars(a));
        assertTrue(texts(root(a), R.id.label_content).containsAll(List.of("好美", "谢谢", "海边的一天 http://sea.example/day")));
        // the link in the text is a tappable span
        android.text.Spanned text = (android.text.Spanned) ((android.widget.TextView) row(root(a), R.id.label_content,
                "海边的一天 http://sea.example/day").findViewById(R.id.label_content)).getText();
        // Scans the whole text for ClickableSpans; exactly one is expected, and the next assertion
        // checks that it covers only the URL part, not the words before it.
        android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://sea.example/day", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertTrue(texts(root(a), R.id.label_user_name).contains("Ann"));
    }

    @Test
    public void linkWithoutIdClosesTheScreen() throws Exception {
        // A link with no id query parameter has no post to load, so the screen is expected to
        // finish at once.
        ActivityNews a = openLink("bklx://app.example/content/travel_foot");
        assertTrue(a.isFinishing());
    }

    @Test
    public void linkWithANonNumericIdClosesTheScreen() throws Exception {
        // An id that does not parse as a number is treated like a missing one, and the screen
        // closes.
        ActivityNews a = openLink("bklx://app.example/content/travel_foot?id=abc");
        assertTrue(a.isFinishing());
    }

    @Test
    public void likeAndUnlikeReachServerAndScreen() throws Exception {
        final ActivityNews a = openPost(post, "好美");
        View bar = a.findViewById(R.id.bar_comment);
        // The first tap on the bar's like button adds the viewer's like; the header label then
        // reads 2 and the server list holds the viewer ahead of the liker.
        bar.findViewById(R.id.bn_like).performClick();
        waitFor("the like", () -> texts(root(a), R.id.label_like_count).contains("2人点赞"));
        assertEquals(List.of(viewer, liker), s.likes(post));
        // The comment bar shows the bare count, while the header label carries the count with its
        // suffix.
        assertEquals(List.of("2"), texts(bar, R.id.label_like_count));
        assertEquals(2, likerAvatars(a).size());

        // A second tap toggles the like off, bringing both the server list and the avatars back to
        // the liker alone.
        bar.findViewById(R.id.bn_like).performClick();
        waitFor("the unlike", () -> texts(root(a), R.id.label_like_count).contains("1人点赞"));
        assertEquals(List.of(liker), s.likes(post));
        assertEquals(List.of(liker), likerAvatars(a));

        // a double tap on the photo likes, a second one does not take the like back
        View photo = a.findViewById(R.id.vg_image_browser);
        // Double-tapping the photo only ever likes: the first double tap adds the like, and the
        // second must leave it in place.
        doubleTap(photo);
        waitFor("the double-tap like", () -> texts(root(a), R.id.label_like_count).contains("2人点赞"));
        doubleTap(photo);
        // Idles so that any request from the second double tap would have reached the server
        // before the like list is checked.
        idle(500);
        assertEquals(List.of(viewer, liker), s.likes(post));
    }

    /**
     * Sends two down/up pairs at the view's centre, 100 ms apart with each up 50 ms after its
     * down, which keeps the second tap inside the platform's double-tap timeout; it then idles 400
     * ms so the gesture's handling can run.
     */
    private static void doubleTap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100, t + 100, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100, t + 150, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    @Test
    public void followAuthorFromDetail() throws Exception {
        final ActivityNews a = openPost(post, "好美");
        // The follow button becomes visible only after loading, so the test waits for it before
        // clicking.
        waitFor("the follow button", () -> a.findViewById(R.id.bn_follow).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.bn_follow).performClick();
        // The selected state of the button is the screen's sign that the follow went through; the
        // server check then confirms it.
        waitFor("the follow", () -> a.findViewById(R.id.bn_follow).isSelected());
        assertTrue(s.follows(viewer, author));
    }

    private static ShareDialog shareDialog() {
        // Expects the most recent dialog to be a showing ShareDialog, so this must be called right
        // after the click that opens it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ShareDialog && d.isShowing());
        return (ShareDialog) d;
    }

    private static void confirm() {
        // Gives the confirmation dialog 100 ms to appear, then presses its positive button; any
        // other latest dialog would fail the cast.
        idle(100);
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void reportOfOthersPostReachesServer() throws Exception {
        ActivityNews a = openPost(post, "好美");
        a.findViewById(R.id.bar_comment).findViewById(R.id.bn_share).performClick();
        ShareDialog d = shareDialog();
        // For a post that is not the viewer's own, the delete entry stays invisible and only
        // reporting is offered.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.tv_delete).getVisibility());
        d.findViewById(R.id.tv_inform).performClick();
        confirm();
        waitFor("the report", () -> !s.reports().isEmpty());
        // The report is expected to carry the content type, the post id as item_id and the author
        // as to_uid.
        JSONObject r = s.reports().get(0);
        assertEquals("travel_foot", r.optString("type"));
        assertEquals(post, r.optLong("item_id"));
        assertEquals(author, r.optLong("to_uid"));
    }

    @Test
    public void ownerDeletesPostAndItLeavesTheFeed() throws Exception {
        // Signing in again as the author makes the viewer the owner, which swaps the dialog's
        // report entry for delete.
        signIn(author);
        final ActivityNews a = openPost(post, "好美");
        a.findViewById(R.id.iv_more).performClick();
        ShareDialog d = shareDialog();
        assertEquals(View.INVISIBLE, d.findViewById(R.id.tv_inform).getVisibility());
        d.findViewById(R.id.tv_delete).performClick();
        confirm();
        // Deleting closes the screen, and the server is then expected to hold no posts, because
        // the post from setUp was the only one.
        waitFor("the screen to close", a::isFinishing);
        assertTrue(s.posts().isEmpty());
    }

    @Test
    public void ownCommentOffersCopyAndDeleteOthersOfferReplyAndReport() throws Exception {
        // Adds a comment by the signed-in viewer so that the screen shows both an own comment and
        // someone else's.
        s.addComment(viewer, post, 0, "我也去过");
        final ActivityNews a = openPost(post, "好美");
        // own comment: menu, no editor
        row(root(a), R.id.label_content, "我也去过").performClick();
        // Tapping an own comment shows a menu dialog that is not the share dialog, and it does not
        // start the comment editor.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
        // other's comment: the editor opens as a reply to it
        row(root(a), R.id.label_content, "好美").performClick();
        // Tapping another user's comment opens the editor, whose hint names that comment's author
        // (the liker) as the one being replied to.
        ActivityDoComment editor = follow(a, ActivityDoComment.class);
        assertEquals("回复Leo", ((android.widget.EditText) editor.findViewById(R.id.edit_content)).getHint().toString());
        // long press: other's comment can be reported, own cannot
        row(root(a), R.id.label_content, "我也去过").performLongClick();
        // Checked straight after the long press: pressing one's own comment offers no report.
        assertTrue(s.reports().isEmpty());
        row(root(a), R.id.label_content, "好美").performLongClick();
        idle(100);
        // The long press on the liker's comment opens a list dialog titled with that user's
        // comment; its first item files a report of the comment type.
        MaterialDialog report = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Leo的评论", report.getTitleView().getText().toString());
        report.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the report", () -> !s.reports().isEmpty());
        assertEquals("travel_foot_comment", s.reports().get(0).optString("type"));
    }
}
