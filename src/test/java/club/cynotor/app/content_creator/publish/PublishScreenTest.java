/*
 * Exercises the publish screen on its own, started on a draft built by draft() rather than handed
 * over by the editor. It covers a publish while the stub server is down and the republish from the
 * main screen, refusal when no site is set, and deleting and dragging photos in the photo row.
 * setUp signs in a stub user, writes square photos a and b, and registers the publishing service
 * for binding as PublishFlowTest does. The photo-row tests use photoRow to open the screen on
 * three photos and deleteTheTappedPhoto to work the dialog a tap opens. dragOf pulls the
 * ItemTouchHelper callback out by reflection so that moves can be applied directly.
 */
package club.cynotor.app.content_creator.publish;

import static club.cynotor.app.content_creator.publish.PublishFlowTest.shows;
import static club.cynotor.imagepicker.PickerTests.device;
import static club.cynotor.imagepicker.PickerTests.putPhoto;
import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.touch;
import static club.cynotor.testing.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.publish.PublishContentService;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.ui.widget.dialog.MultiSelectDialog;
import club.cynotor.app.content_creator.publish.adapter.PhotoAdapter;
import club.cynotor.app.ui.main.ActivityMain;
import club.cynotor.testing.TestServer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private File a, b;

    @Before
    public void setUp() throws Exception {
        device();
        server = TestServer.get();
        signIn(server.addUser("Rover"));
        a = putPhoto("a.jpg", 300, 300, Color.RED, 22.54, 114.06);
        b = putPhoto("b.jpg", 300, 300, Color.BLUE, 22.54, 114.06);
        PublishFlowTest.serviceForBinding();
    }

    /** A draft of edited photos (their files as applied edits) at a site, as the editor hands it over. */
    private Intent draft(String text, ItemList.Item site, File... photos) {
        PublishData d = new PublishData();
        d.setContent(text);
        d.setSite(site);
        for (File p : photos) {
            ImageItem img = new ImageItem();
            img.path = p.getAbsolutePath();
            PhotoEditItem item = new PhotoEditItem();
            item.setImageItem(img);
            item.setPhotoApplyPath(p.getAbsolutePath());
            d.getPhotos().add(item);
        }
        return new Intent(app, ActivityPublishContent.class).putExtra("publish_content", PublishData.toJson(d).toString());
    }

    @Test
    public void aPublishWithTheServerDownKeepsTheDraftAndRepublishSendsIt() throws Exception {
        // Set up first because the retry button and the home feed checked below are on the main
        // screen.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ActivityPublishContent publish = start(ActivityPublishContent.class,
                draft("Harbour lights", new ItemList.Item("Victoria Harbour", "7"), a, b));
        int before = server.posts().size();
        // TestServer.up runs in finally so that a failed assertion does not leave the server down
        // for later tests.
        TestServer.down();
        try {
            publish.findViewById(R.id.btn_content_publish).performClick();
            View retry = main.findViewById(R.id.iv_republish);
            waitFor("the failed publish", () -> retry.getVisibility() == View.VISIBLE);
            // The default of 2 makes this fail if the flag was never written; 0 is what a failed
            // publish leaves.
            assertEquals(0, AppContext.getDefaultPreference().getInt("publish_flag", 2));
            String kept = AppContext.getDefaultPreference().getString("publish_content", null);
            // The failed draft is kept in preferences as JSON and still holds its text.
            assertEquals("Harbour lights", new PublishData(new JSONObject(kept)).getContent());
        } finally {
            TestServer.up();
        }
        // The retry button on the main screen sends the kept draft again now that the server is
        // back.
        main.findViewById(R.id.iv_republish).performClick();
        waitFor("the republished post", () -> server.posts().size() == before + 1);
        JSONObject post = server.posts().get(0);
        assertEquals("Harbour lights", post.optString("content"));
        assertEquals(2, post.optJSONArray("media").length());
        waitFor("draft cleared", () -> AppContext.getDefaultPreference().getInt("publish_flag", 0) == 2);
        waitFor("the post in the home feed", () -> shows(main.getWindow().getDecorView(), "Harbour lights"));
    }

    @Test
    public void publishingWithNoSiteIsRefusedWithItsToast() {
        ActivityPublishContent publish = start(ActivityPublishContent.class, draft("No place", null, a));
        TextView site = publish.findViewById(R.id.tv_location);
        // The screen fills in a site from the photo's coordinates by itself; clearing it below
        // leaves the draft with no site.
        waitFor("the reverse-geocoded site", () -> !site.getText().toString().equals(publish.getString(R.string.content_publish_add_location)));
        publish.findViewById(R.id.iv_location_clear).performClick();
        // Blanked first so that the later check shows the refused publish saved no draft.
        AppContext.getDefaultPreference().putString("publish_content", "");
        publish.findViewById(R.id.btn_content_publish).performClick();
        assertEquals(publish.getString(R.string.content_publish_empty_site_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppContext.getDefaultPreference().getString("publish_content", null));
        // No activity was started, so the refusal comes before the publish hand-off.
        assertNull(shadowOf(publish).getNextStartedActivity());
    }

    @Test
    public void aDeletedPhotoStaysGoneWhenTheRestAreDragged() throws Exception {
        File c = putPhoto("c.jpg", 300, 300, Color.GREEN, 22.54, 114.06);
        RecyclerView photos = photoRow(c);
        // Tapping the first cell, photo a, opens the dialog whose delete entry removes it.
        photos.getChildAt(0).performClick();
        deleteTheTappedPhoto();
        assertEquals(3, photos.getChildCount()); // b, c and the add cell

        ItemTouchHelper.Callback drag = dragOf(photos);
        // Moves position 1 onto position 0; after the delete these are c and b, so the order
        // becomes c then b and the count stays 3, which shows the deleted a does not come back.
        drag.onMove(photos, photos.findViewHolderForAdapterPosition(1), photos.findViewHolderForAdapterPosition(0));
        idle(200);
        PhotoAdapter adapter = (PhotoAdapter) photos.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals(c.getAbsolutePath(), adapter.getItems().get(0).getPhotoApplyPath());
        assertEquals(b.getAbsolutePath(), adapter.getItems().get(1).getPhotoApplyPath());
    }

    /** A photo dragged onto its neighbour swaps with it, and a tap then acts on the photo shown at that place. */
    @Test
    public void aPhotoDraggedOnePlaceSwapsAndATapActsOnThePhotoShownThere() throws Exception {
        File c = putPhoto("c.jpg", 300, 300, Color.GREEN, 22.54, 114.06);
        RecyclerView photos = photoRow(c);
        // A drag from position 0 to 1 swaps a and b, leaving c third.
        dragOf(photos).onMove(photos, photos.findViewHolderForAdapterPosition(0), photos.findViewHolderForAdapterPosition(1));
        idle(200);
        PhotoAdapter adapter = (PhotoAdapter) photos.getAdapter();
        assertEquals(b.getAbsolutePath(), adapter.getItems().get(0).getPhotoApplyPath());
        assertEquals(a.getAbsolutePath(), adapter.getItems().get(1).getPhotoApplyPath());

        // Scrolls and idles so that the holder at position 0 is laid out and the touch lands on b,
        // the photo now shown there.
        photos.scrollToPosition(0);
        idle(500);
        touch(photos.findViewHolderForAdapterPosition(0).itemView);
        // The delete removes b, the photo shown first after the swap, leaving a then c.
        deleteTheTappedPhoto();
        assertEquals(a.getAbsolutePath(), adapter.getItems().get(0).getPhotoApplyPath());
        assertEquals(c.getAbsolutePath(), adapter.getItems().get(1).getPhotoApplyPath());
    }

    /** The publish screen on a draft of a, b and c at a site: its photo row, laid out. */
    private RecyclerView photoRow(File c) {
        ActivityPublishContent publish = start(ActivityPublishContent.class,
                draft("Three", new ItemList.Item("Victoria Harbour", "7"), a, b, c));
        RecyclerView photos = publish.findViewById(R.id.rv_publish_photo);
        idle(200);
        return photos;
    }

    /** Picks delete in the dialog a photo's tap opened, and confirms it. */
    private static void deleteTheTappedPhoto() {
        idle(100);
        // Rows carry MultiSelectDialog.Item tags, so the delete row is found by its id rather than
        // by its place in the list.
        android.view.ViewGroup rows = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.ll_items);
        for (int i = 0; i < rows.getChildCount(); i++) {
            Object item = rows.getChildAt(i).getTag();
            if (item instanceof MultiSelectDialog.Item && ((MultiSelectDialog.Item) item).id == MultiSelectDialog.ID_DELETE) {
                touch(rows.getChildAt(i));
                break;
            }
        }
        // The latest dialog is now the MaterialDialog the delete row opened; its positive button
        // confirms the removal.
        touch(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        idle(200);
    }

    /** The drag rules of the photo row, as its ItemTouchHelper applies them. */
    private static ItemTouchHelper.Callback dragOf(RecyclerView photos) throws Exception {
        // ItemTouchHelper adds itself as an item decoration on the RecyclerView it attaches to, so
        // the decorations are searched for it; mCallback is its private field holding the
        // callback.
        for (int i = 0; i < photos.getItemDecorationCount(); i++) {
            if (photos.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field cb = ItemTouchHelper.class.getDeclaredField("mCallback");
                cb.setAccessible(true);
                return (ItemTouchHelper.Callback) cb.get(photos.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no drag on the photo row");
    }
}
