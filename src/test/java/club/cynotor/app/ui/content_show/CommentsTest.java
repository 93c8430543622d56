/*
 * Tests writing comments and replies and the full comment list. Each test seeds a photo post and
 * comments on the stub server, then drives the post screen, the editor, and the comment list. The
 * checks cover both what the screens show and what the server stored. The fixture fields and
 * helpers such as openPost, follow, row, texts, root, all, openLink, and waitFor come from
 * ShowTests and Screens. CommentList is also driven directly to check its paging cursors.
 */
package club.cynotor.app.ui.content_show;

import static club.cynotor.app.ui.content_show.ShowTests.*;
import static club.cynotor.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import club.cynotor.app.R;
import club.cynotor.app.core.comment.Comment;
import club.cynotor.app.core.comment.CommentList;
import club.cynotor.app.core.comment.ContentType;
import club.cynotor.app.ui.content_show.news.CommentTextView;
import club.cynotor.base.observable.Loader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Writing comments and replies, and the full comment list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class CommentsTest extends ShowTests.Readers {
    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh photo post, so comment counts start at zero.
        post = s.addPhotoPost(author, "山顶", png(0xFF00FF00));
    }

    /**
     * Sending is asynchronous, so callers wait for the result on screen or on the server.
     */
    private static void send(ActivityDoComment editor, String text) {
        ((EditText) editor.findViewById(R.id.edit_content)).setText(text);
        editor.findViewById(R.id.bn_submit).performClick();
    }

    @Test
    public void commentAndReplyAppearInListAndOnServer() throws Exception {
        // An existing top-level comment (parent 0) that the reply later targets.
        long leoSays = s.addComment(liker, post, 0, "好美");
        final ActivityNews a = openPost(post, "山顶");
        // This entry opens the editor for a new top-level comment.
        a.findViewById(R.id.label_comment_to).performClick();
        final ActivityDoComment editor = follow(a, ActivityDoComment.class);
        send(editor, "第一次来");
        waitFor("the comment", () -> texts(root(a), R.id.label_content).contains("第一次来"));
        // The editor finishes itself once the comment is sent.
        assertTrue(editor.isFinishing());

        // Tapping a comment's text opens the editor as a reply to that comment.
        row(root(a), R.id.label_content, "好美").performClick();
        send(follow(a, ActivityDoComment.class), "同感");
        // A reply shows as the replier's name, a full-width colon, then the text.
        waitFor("the reply", () -> replies(a).contains("Vic：同感"));

        // The server keeps creation order: the seeded comment, the new top-level comment, then the
        // reply.
        List<JSONObject> onServer = s.comments(post);
        assertEquals(3, onServer.size());
        assertEquals("第一次来", onServer.get(1).optString("content"));
        assertEquals(0, onServer.get(1).optLong("parent_id"));
        assertEquals("同感", onServer.get(2).optString("content"));
        assertEquals(leoSays, onServer.get(2).optLong("parent_id"));
    }

    /** A reply typed after the editor is turned with the device still goes to the server. */
    @Test
    public void aReplyTypedAfterTurningTheEditorIsSent() throws Exception {
        long leoSays = s.addComment(liker, post, 0, "好美");
        final ActivityNews a = openPost(post, "山顶");
        row(root(a), R.id.label_content, "好美").performClick();
        // A controller is used so the editor can be recreated, as on rotation, with the same
        // intent the tapped row sent.
        ActivityController<ActivityDoComment> editor = Robolectric.buildActivity(ActivityDoComment.class,
                shadowOf(a).getNextStartedActivity()).setup();
        editor.recreate();
        send(editor.get(), "同感");
        // Two comments, the seeded one and the reply; the parent check shows the reply target
        // survived recreation.
        waitFor("the reply", () -> s.comments(post).size() == 2);
        assertEquals(leoSays, s.comments(post).get(1).optLong("parent_id"));
    }

    /**
     * Gathers the text of every reply view in the screen's view tree, in tree order.
     */
    private static List<String> replies(android.app.Activity a) {
        List<String> out = new ArrayList<>();
        for (CommentTextView v : all(root(a), CommentTextView.class, new ArrayList<>())) out.add(v.getText().toString());
        return out;
    }

    @Test
    public void emptyCommentIsRefused() throws Exception {
        ActivityNews a = openPost(post, "山顶");
        // The comment button in the bottom bar opens a blank editor.
        a.findViewById(R.id.bar_comment).findViewById(R.id.bn_to_comment).performClick();
        ActivityDoComment editor = follow(a, ActivityDoComment.class);
        // Whitespace alone counts as empty: a toast appears, the editor stays open, and nothing
        // reaches the server.
        send(editor, "   ");
        idle(100);
        assertEquals(editor.getString(R.string.toast_empty_comment_content), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, s.comments(post).size());
    }

    @Test
    public void fullListPagesDownAndExpandsReplies() throws Exception {
        // Fifty-five top-level comments, c1 to c55.
        for (int i = 1; i <= 55; i++) s.addComment(liker, post, 0, "c" + i);
        // Index 54 is the last one added, c55, which is the newest.
        long newest = s.comments(post).get(54).optLong("id");
        // Four replies to the newest comment, so its row shows some replies and folds the rest.
        for (int i = 1; i <= 4; i++) s.addComment(viewer, post, newest, "r" + i);
        ActivityNews a = openPost(post, "山顶");
        a.findViewById(R.id.label_to_all_comments).performClick();
        Intent link = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        final ActivityComments list = openLink(link.getDataString());
        // The first page holds 50 comments, newest first, so c55 leads.
        waitFor("the first page", () -> list.getLoader().getItems().size() == 50);
        assertEquals("c55", list.getLoader().getItems().get(0).content);

        RecyclerView rv = (RecyclerView) all(root(list), RecyclerView.class, new ArrayList<>()).get(0);
        // Scrolling to the last loaded row and then nudging it triggers the request for the next
        // page.
        rv.scrollToPosition(49);
        idle(100);
        rv.scrollBy(0, 10);
        waitFor("the next page", () -> list.getLoader().getItems().size() == 55);
        // The second page adds the 5 oldest comments, so c1 ends the list.
        assertEquals("c1", list.getLoader().getItems().get(54).content);

        rv.scrollToPosition(0);
        idle(100);
        // The top row, c55, shows only its first two of four replies.
        assertEquals(List.of("Vic：r1", "Vic：r2"), replies(list).subList(0, 2));
        // findViewById returns the first fold in the tree, which belongs to the top row.
        root(list).findViewById(R.id.bn_comment_fold).performClick();
        waitFor("the replies", () -> replies(list).contains("Vic：r4"));
        assertEquals(List.of("Vic：r1", "Vic：r2", "Vic：r3", "Vic：r4"), replies(list).subList(0, 4));
    }

    /**
     * The full list opened by a link with no parent comment; a row that showed a comment with one reply and then one
     * with more replies than it shows still offers its fold row.
     */
    @Test
    public void aRecycledRowShowsTheFoldOfItsNewComment() throws Exception {
        // Three comments with 4, 1, and 4 replies. The pattern is symmetric, so the last position
        // bound has 4 replies whichever order the list uses.
        for (int replies : new int[]{4, 1, 4}) {
            long c = s.addComment(liker, post, 0, "c" + replies);
            for (int i = 1; i <= replies; i++) s.addComment(viewer, post, c, "r" + i);
        }
        // comment_id=0 opens the full list without a parent comment.
        final ActivityComments list = openLink("bklx://app.example/content/comments?source_type=travel_foot&source_id=" + post + "&comment_id=0");
        waitFor("the comments", () -> list.getLoader().getItems().size() == 3);
        RecyclerView rv = (RecyclerView) all(root(list), RecyclerView.class, new ArrayList<>()).get(0);
        // One holder is created by hand and bound to each position in turn, mimicking a recycled
        // row. The last bind moves it from a one-reply comment to a four-reply comment.
        RecyclerView.ViewHolder row = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
        for (int position = 0; position < 3; position++) rv.getAdapter().bindViewHolder(row, position);
        android.view.View fold = row.itemView.findViewById(R.id.bn_comment_fold);
        // With 4 replies and 2 shown, the fold row reports 2 more.
        assertEquals("还有2条回复", ((android.widget.TextView) fold).getText().toString());
        assertEquals(android.view.View.VISIBLE, ((android.view.View) fold.getParent()).getVisibility());
    }

    @Test
    public void replyFoldOpensListWithReplyTargetAndOwnOrOthersActions() throws Exception {
        // The first comment gets two replies, and a separate top-level comment comes from the
        // viewer.
        long leoSays = s.addComment(liker, post, 0, "好美");
        s.addComment(author, post, leoSays, "谢谢");
        s.addComment(liker, post, leoSays, "不客气");
        long mine = s.addComment(viewer, post, 0, "路远吗");
        ActivityNews a = openPost(post, "山顶");
        // The fold row on that comment opens the full list focused on it.
        row(root(a), R.id.label_content, "好美").findViewById(R.id.bn_comment_fold).performClick();
        final ActivityComments list = openLink(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getDataString());
        // The reply button is expected to name the focused comment's author as its target.
        waitFor("the reply target", () -> "回复Leo".equals(texts(root(list), R.id.bn_to_comment).get(0)));
        list.findViewById(R.id.bn_to_comment).performClick();
        send(follow(list, ActivityDoComment.class), "多远");
        // Five comments, the four seeded plus the new reply, which goes to the focused comment.
        waitFor("the reply", () -> s.comments(post).size() == 5);
        assertEquals(leoSays, s.comments(post).get(4).optLong("parent_id"));

        row(root(list), R.id.label_content, "好美").performLongClick();
        // On another user's comment, the first menu item files a report against that comment.
        pick(0);
        waitFor("the report", () -> !s.reports().isEmpty());
        assertEquals(leoSays, s.reports().get(0).optLong("item_id"));
        row(root(list), R.id.label_content, "路远吗").performLongClick();
        // On the viewer's own comment, the first menu item deletes it instead.
        pick(0);
        waitFor("the removal", () -> !texts(root(list), R.id.label_content).contains("路远吗"));
        for (JSONObject c : s.comments(post)) assertTrue(c.optLong("id") != mine);
        // Still one report, so the deletion did not also file a report.
        assertEquals(1, s.reports().size());
    }

    /**
     * Waits briefly for the long-press menu, then taps the row at item in the latest
     * MaterialDialog's list.
     */
    private static void pick(int item) {
        idle(100);
        com.afollestad.materialdialogs.MaterialDialog d =
                (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.getRecyclerView().findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    /** Older pages go down from the last loaded comment; newer ones go up from the cursor. */
    @Test
    public void pagingDirections() throws Exception {
        // Sixty top-level comments, c1 to c60.
        for (int i = 1; i <= 60; i++) s.addComment(liker, post, 0, "c" + i);
        // Index 49 is c50, used below as the cursor for loading newer comments.
        long c50 = s.comments(post).get(49).optLong("id");

        // Cursor 0 starts from the newest. Refresh gives 50 comments, and loadMore gives the last
        // 10, down to c1.
        CommentList list = new CommentList(ContentType.kNews, post, 0L);
        load(list, list::refresh);
        assertEquals(50, list.getItems().size());
        assertEquals("c60", list.getItems().get(0).content);
        assertTrue(list.hasMore());
        load(list, list::loadMore);
        assertEquals(60, list.getItems().size());
        assertEquals("c1", list.getItems().get(59).content);
        assertFalse(list.hasMore());

        // Starting at c50, loadNewer returns the ten comments after it, newest first, without c50
        // itself. After that, no newer comments remain.
        CommentList newer = new CommentList(ContentType.kNews, post, c50);
        assertTrue(newer.canLoadNewer());
        load(newer, newer::loadNewer);
        List<String> got = new ArrayList<>();
        for (Comment c : newer.getItems()) got.add(c.content);
        assertEquals(List.of("c60", "c59", "c58", "c57", "c56", "c55", "c54", "c53", "c52", "c51"), got);
        assertFalse(newer.canLoadNewer());
    }

    /**
     * Runs the given load call with a callback that checks for success and sets a flag; waitFor
     * polls that flag, which sits in an array so the lambda can set it.
     */
    private static void load(CommentList list, java.util.function.Consumer<Loader.LoadedCallback> how) {
        final boolean[] done = {false};
        how.accept((loader, changed, response) -> {
            assertTrue(response.getMessage(), response.isSuccess());
            done[0] = true;
        });
        waitFor("the page", () -> done[0]);
    }
}
