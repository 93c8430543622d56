/*
 * Tests search and the like and comment message lists against the stub server. submit starts the
 * search screen, types a key and fires the keyboard search action, which opens a result screen
 * that follow picks up; empty reads the no-results view. The history test reads the comma-joined
 * preference the searches leave behind. The message test seeds a like and a top-level comment by
 * one user on another's post, signs in as the owner, and checks the deep link each row starts and
 * the uid extra the avatar click passes.
 */
package club.cynotor.app.ui.sub;

import static club.cynotor.testing.Screens.follow;
import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.root;
import static club.cynotor.testing.Screens.row;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.text;
import static club.cynotor.testing.Screens.texts;
import static club.cynotor.testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.ui.sub.msg.ActivityNewComment;
import club.cynotor.app.ui.sub.msg.ActivityNewLike;
import club.cynotor.app.ui.sub.search.SearchActivity;
import club.cynotor.app.ui.sub.search.SearchResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAndMessagesTest {

    /**
     * Returns the search screen, not the result, so callers use follow to take the result screen
     * it started; each call also adds the key to the stored history.
     */
    private static SearchActivity submit(String key) {
        SearchActivity search = start(SearchActivity.class, new Intent());
        // The screen is idled before typing so it has finished opening when the text and action
        // arrive.
        idle(300);
        EditText edit = search.findViewById(R.id.edit_content);
        edit.setText(key);
        // The key is submitted through the editor's IME search action, as the keyboard's search
        // key would do it.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search;
    }

    /**
     * True only when no_results is VISIBLE; GONE and INVISIBLE both count as having results.
     */
    private static boolean empty(Activity a) {
        return a.findViewById(R.id.no_results).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchShowsMatchingPostsOrNoResults() throws Exception {
        StubServer s = server();
        long a = s.addUser("Sam");
        s.addPhotoPost(a, "Glacier walk in Zermatt", new byte[]{1});
        s.addPhotoPost(a, "City lights", new byte[]{2});
        signIn(a);
        // The lower-case key matches a title starting in upper case, so the match ignores case.
        SearchResultActivity result = follow(submit("glacier"), SearchResultActivity.class);
        // The list must equal exactly one description, which also proves the other post was left
        // out.
        until("matching post", () -> texts(result.getWindow().getDecorView(), R.id.tv_desc)
                .equals(Collections.singletonList("Glacier walk in Zermatt")));
        assertEquals(false, empty(result));

        SearchResultActivity none = follow(submit("volcano"), SearchResultActivity.class);
        until("no results", () -> empty(none));
    }

    /** New terms go last, a repeat in another case is not added again and keeps the first spelling. */
    @Test
    public void searchHistoryKeepsOrderAndFirstSpelling() {
        // History from earlier searches in the same run is cleared so the stored value holds only
        // these three.
        AppContext.getDefaultPreference().remove("search_history");
        submit("Lake");
        submit("Hill");
        // Differs from the first key only in case, so it is treated as a repeat and the stored
        // value keeps the first spelling.
        submit("lake");
        assertEquals("Lake,Hill", AppContext.getDefaultPreference().getString("search_history", null));
    }

    @Test
    public void likeAndCommentOnPostAppearInOwnersLists() throws Exception {
        StubServer s = server();
        long a = s.addUser("Ann"), b = s.addUser("Bob");
        long post = s.addPhotoPost(b, "Sunset", new byte[]{3});
        s.addLike(a, post);
        // Parent 0 makes it a top-level comment, which the row's link later carries as
        // parent_comment_id=0.
        long comment = s.addComment(a, post, 0, "Lovely colours");
        signIn(b);

        ActivityNewLike likes = start(ActivityNewLike.class, new Intent());
        until("like row", () -> "Ann".equals(text(likes, R.id.label_title)));
        // row picks the row whose label_title reads Ann; its click opens the post's content link
        // built from the post id.
        row(root(likes), R.id.label_title, "Ann").performClick();
        assertEquals("bklx://app.example/content/travel_foot?id=" + post,
                shadowOf(likes).getNextStartedActivity().getDataString());
        likes.findViewById(R.id.img_avatar).performClick();
        // The avatar click opens the liker's profile, passing the liker's uid as a long extra.
        assertEquals(a, shadowOf(likes).getNextStartedActivity().getLongExtra("uid", 0));

        ActivityNewComment comments = start(ActivityNewComment.class, new Intent());
        until("comment row", () -> "Lovely colours".equals(text(comments, R.id.label_content)));
        // The title joins the commenter's name with a fixed suffix.
        assertEquals("Ann 评论了你", text(comments, R.id.label_title));
        row(root(comments), R.id.label_content, "Lovely colours").performClick();
        assertEquals("bklx://app.example/content/comments?source_type=travel_foot&source_id=" + post
                        + "&comment_id=" + comment + "&parent_comment_id=0",
                shadowOf(comments).getNextStartedActivity().getDataString());
    }
}
