/*
 * Covers three unrelated screen rules. A logged-out user who hits the login gate is sent to the
 * auth screen. A paged list stops asking for pages once a short page arrives. A round image can
 * change its shape after layout and still draw. Screens comes from club.cynotor.testing and
 * supplies the helpers these tests use to start screens, wait, and reach the stub server.
 */
package club.cynotor.app.core.ui;

import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import club.cynotor.app.core.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.web.ActivityWeb;
import club.cynotor.app.core.ui.widget.imageview.RoundImageView;
import club.cynotor.app.ui.sub.msg.ActivityNewLike;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Logged out, the gate says no and offers the login screen. */
    @Test
    public void loggedOutGatePromptsLogin() {
        // Logging out first means the gate sees no session, whatever state earlier tests left
        // behind.
        AppContext.getAccount().logout();
        // A screen has to be on top so the gate has somewhere to show its dialog and something to
        // start the auth screen from.
        ActivityWeb top = start(ActivityWeb.class, new Intent().putExtra(ActivityWeb.EXTRA_URL, server().baseUrl() + "/p"));
        // The gate is static: it returns false and leaves a MaterialDialog open as its prompt.
        assertFalse(ToolbarActivity.isLoggedInOrPrompt());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The auth screen is checked by its fully qualified class-name string rather than a class
        // literal, and it is read from the activity the dialog sat on.
        assertEquals("club.cynotor.app.auth.ActivityAuth", shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    /** A list pages on near its end until a short page; then the footer shows the end and no page is asked for. */
    @Test
    public void listStopsPagingAfterShortPage() throws Exception {
        long me = server().addUser("owner");
        long post = server().addPhotoPost(me, "Dunes", new byte[]{1});
        // The 25 likes come from 25 distinct users, so the list should hold 25 entries in total.
        for (int i = 0; i < 25; i++) server().addLike(server().addUser("fan" + i), post);
        signIn(me);
        ActivityNewLike likes = start(ActivityNewLike.class, new Intent());
        RecyclerView list = likes.findViewById(R.id.list_content);
        // 21 means a first page of 20 likes plus one footer row.
        until("first page", () -> list.getAdapter().getItemCount() == 21);
        // Lets layout settle so the following scroll can reach the end of what is already bound.
        idle(100);
        list.scrollBy(0, 100000);
        // 26 means all 25 likes plus the footer; this second page has only 5 entries, fewer than
        // the 20 of a full page.
        until("second page", () -> list.getAdapter().getItemCount() == 26);
        // Scrolling to the end, then back a little, runs the near-end check again, which would ask
        // for another page if paging had not stopped.
        list.scrollBy(0, 100000);
        idle(100);
        list.scrollBy(0, -10);
        // Gives any third request time to arrive; an unchanged count of 26 shows none was made.
        idle(1000);
        assertEquals(26, list.getAdapter().getItemCount());
        // Position 25 is the footer row, just after the 25 likes.
        View tail = list.findViewHolderForAdapterPosition(25).itemView;
        assertEquals(View.VISIBLE, tail.findViewById(R.id.logo_list_tail).getVisibility());
        // Once paging has ended, the footer shows the end-of-list logo and hides its loading
        // spinner.
        assertEquals(View.INVISIBLE, tail.findViewById(R.id.img_loading).getVisibility());
    }

    /** An image laid out plain and then given round corners draws them at the size it already has. */
    @Test
    public void anImageTurnedRoundAfterLayoutDraws() {
        // The view is built directly with null attributes, so no layout file is involved.
        RoundImageView image = new RoundImageView(RuntimeEnvironment.getApplication(), null);
        image.setImageBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 40, 40);
        // The shape changes only after a measure and layout have already been done at plain shape;
        // the second pass reuses the same 40 by 40 size.
        image.setType(RoundImageView.ShapeType.RoundCorner);
        image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 40, 40);
        // Nothing is asserted: the test passes as long as drawing the rounded view does not throw.
        image.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
    }
}
