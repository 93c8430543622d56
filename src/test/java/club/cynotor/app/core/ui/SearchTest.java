/*
 * Tests two search screens. The location search shows a typed key's matches in pages and returns
 * the picked site as a JSON extra. The search screen turns stored history terms into wrapping
 * tags; a tapped tag starts the result screen with that term. The stub server supplies the sites,
 * and the default preferences supply the history.
 */
package club.cynotor.app.core.ui;

import static club.cynotor.testing.Screens.find;
import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.server;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.component.ActivityLocationSearch;
import club.cynotor.app.ui.sub.search.SearchActivity;
import club.cynotor.app.ui.sub.search.SearchResultActivity;

import com.zhy.view.flowlayout.TagFlowLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * A typed key lists the matching sites page by page (20, then the rest when scrolled to the end,
     * none skipped or repeated, no request for a page already asked for); a picked row is returned.
     */
    @Test
    public void siteSearchPagesOnAndReturnsPickedSite() throws Exception {
        // Two-digit numbering keeps text order the same as number order, so row i is expected to
        // read Fjord i+1. Every site sits at the same point that is passed as the search center.
        for (int i = 1; i <= 25; i++) server().addSite(String.format("Fjord %02d", i), "Bergen", 60.39, 5.32);
        // The search center goes in through the search_lat and search_lng extras.
        Intent in = new Intent().putExtra("search_lat", 60.39).putExtra("search_lng", 5.32);
        ActivityLocationSearch search = start(ActivityLocationSearch.class, in);
        RecyclerView list = search.findViewById(R.id.list_content);

        ((EditText) search.findViewById(R.id.edit_content)).setText("fjord");
        // 20 matching sites plus one footer row.
        until("first page", () -> list.getAdapter().getItemCount() == 21);
        idle(100);
        // Two scrolls near the end before the next page arrives ask for it once.
        list.scrollBy(0, 10000);
        list.scrollBy(0, -10);
        // Waiting for at least 26, rather than exactly 26, avoids a timeout if a repeated request
        // appends rows again; the exact check after the pause catches that case.
        until("second page", () -> list.getAdapter().getItemCount() >= 26);
        idle(500);
        assertEquals(26, list.getAdapter().getItemCount());
        for (int i = 0; i < 25; i++) {
            // Each position is scrolled into view and given time to bind, so that
            // findViewHolderForAdapterPosition returns a holder.
            list.scrollToPosition(i);
            idle(100);
            // A row's item view is the TextView itself.
            TextView row = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(String.format("Fjord %02d", i + 1), row.getText().toString());
        }

        // Position 24 is the last site, which arrived on the second page.
        list.findViewHolderForAdapterPosition(24).itemView.performClick();
        idle(300);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The picked site comes back as a JSON string under query_suggest, carrying name and a
        // string id.
        JSONObject site = new JSONObject(shadowOf(search).getResultIntent().getStringExtra("query_suggest"));
        assertEquals("Fjord 25", site.getString("name"));
        assertTrue(Long.parseLong(site.getString("id")) > 0);
        assertTrue(search.isFinishing());
    }

    /** Stored search terms show as tags laid out in rows; a tapped tag opens its results. */
    @Test
    public void historyTagsFlowInRowsAndOpenResults() {
        StringBuilder terms = new StringBuilder();
        // This builds twelve comma-separated terms, Mountain pass 0 through Mountain pass 11.
        for (int i = 0; i < 12; i++) terms.append(i == 0 ? "" : ",").append("Mountain pass ").append(i);
        // The history is written before the screen starts, so the screen can read it while it is
        // being created.
        AppContext.getDefaultPreference().putString("search_history", terms.toString());
        SearchActivity search = start(SearchActivity.class, new Intent());
        idle(300);
        TagFlowLayout tags = find(search.getWindow().getDecorView(), TagFlowLayout.class);
        // One tag view per stored term.
        assertEquals(12, tags.getChildCount());
        View first = tags.getChildAt(0), last = tags.getChildAt(11);
        // The last tag sits lower than the first, so the tags wrapped onto more than one row.
        assertTrue(last.getTop() > first.getTop());
        for (int i = 0; i < 12; i++) assertTrue(tags.getChildAt(i).getRight() <= tags.getWidth());
        // The first two tags share a row, so each tag does not take a row to itself.
        assertEquals(first.getTop(), tags.getChildAt(1).getTop());

        // Tag index i holds term i, so index 3 is Mountain pass 3.
        tags.getChildAt(3).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Mountain pass 3", next.getStringExtra("search_key"));
    }
}
