/*
 * Runs the whole path from picking photos to a post on a stub server and its appearance in the
 * home feed. A second test checks that the main screen keeps only one binding to the publishing
 * service. setUp signs in a stub user, adds a site, writes two photos with the same two numbers as
 * the site's coordinates, and registers a PublishContentService so that binding to it succeeds.
 * The long test moves through the picker, editor, label, site search and publish screens. Where
 * one screen starts another, it hands results back by hand. It then checks the server's post, its
 * media extras and the cleared draft in preferences. shows is reused by PublishScreenTest.
 */
package club.cynotor.app.content_creator.publish;

import static club.cynotor.imagepicker.PickerTests.cell;
import static club.cynotor.imagepicker.PickerTests.device;
import static club.cynotor.imagepicker.PickerTests.putPhoto;
import static club.cynotor.testing.Screens.follow;
import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.png;
import static club.cynotor.testing.Screens.signIn;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.touch;
import static club.cynotor.testing.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.controllers.STGPUPhotoView;
import club.cynotor.app.content_creator.photos.ActivityEditLabels;
import club.cynotor.app.content_creator.photos.ActivityEditPhotos;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.publish.PublishContentService;
import club.cynotor.app.core.content.publish.PublishMode;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.component.ActivityLocationSearch;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.ui.main.ActivityMain;
import club.cynotor.imagepicker.ui.ImageGridActivity;
import club.cynotor.testing.TestServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;


import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishFlowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The stub site's id as text, compared with the id carried by the site line of the published
     * label.
     */
    private String siteId;

    @Before
    public void setUp() throws Exception {
        device();
        server = TestServer.get();
        signIn(server.addUser("Walker"));
        siteId = String.valueOf(server.addSite("The Bund", "Shanghai", 31.24, 121.49));
        putPhoto("a.jpg", 600, 400, Color.RED, 31.24, 121.49);
        putPhoto("b.jpg", 400, 600, Color.BLUE, 31.24, 121.49);
        serviceForBinding();
    }

    /** The publishing service as the system hands it to whoever binds it (the main screen does). */
    static void serviceForBinding() {
        // setupService creates the service and runs its onCreate; its binder is then registered
        // under the service's ComponentName, so a bindService call from the app receives it.
        PublishContentService service = Robolectric.setupService(PublishContentService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PublishContentService.class), service.onBind(null));
    }

    @Test
    public void twoEditedPhotosWithALabelArePublishedToTheServerAndTheFeed() throws Exception {
        // Two presets on the stub server; later the filter row's second entry and the first
        // photo's filter name are both expected to be Fresh.
        server.addFilter("Original", "Original", null);
        server.addFilter("Fresh", "LookupFilter", png(16, Color.YELLOW));
        AppContext.getPreference("online_config").putString("filter_config_version", "1");
        ActivityController<ActivityMain> mainScreen = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        ActivityMain main = mainScreen.get();
        // The main screen must be running before this wait; it ends once the fetched presets are
        // stored in filter_config as valid_config.
        waitFor("filter presets", () -> app.getSharedPreferences("filter_config", 0).getString("valid_config", null) != null);

        // With OPEN_FOR_EDIT set, the picker's next button leads to ActivityEditPhotos, which
        // follow picks up.
        ImageGridActivity grid = start(ImageGridActivity.class,
                Navigator.getImagePickerIntent(app, 9, 0, null).putExtra("OPEN_FOR_EDIT", true));
        cell(grid, 1).findViewById(R.id.fl_check).performClick();
        cell(grid, 2).findViewById(R.id.fl_check).performClick();
        grid.findViewById(R.id.btn_next).performClick();
        ActivityEditPhotos edit = follow(grid, ActivityEditPhotos.class);
        idle(500);

        // filter preset "Fresh"
        RecyclerView filters = edit.findViewById(R.id.rv_filters);
        // More than one child means Fresh is shown after Original, so child 1 is the Fresh
        // preview.
        waitFor("filter list", () -> filters.getChildCount() > 1);
        filters.getChildAt(1).findViewById(R.id.fl_preview).performClick();
        // 1:1 crop
        edit.findViewById(R.id.tv_color_size).performClick();
        edit.findViewById(R.id.iv_crop).performClick();
        idle(500);
        // This 1:1 crop makes the saved first photo square and gives aspect_ratio 1.0 in the
        // post's first media extra.
        edit.findViewById(R.id.iv_crop_1_1).performClick();
        edit.findViewById(R.id.tv_bottom_adjust_confirm).performClick();
        idle(500);
        // a text label where the photo is tapped
        edit.findViewById(R.id.tv_label).performClick();
        idle(1000);
        STGPUPhotoView photo = visiblePhoto(edit);
        // A tap a third of the way down the visible photo makes the editor open the label screen,
        // whose request is kept for receiveResult.
        touch(photo, photo.getWidth() / 2f, photo.getHeight() / 3f);
        idle(500);
        Intent labelIntent = shadowOf(edit).peekNextStartedActivity();
        ActivityEditLabels labels = follow(edit, ActivityEditLabels.class);
        ((EditText) labels.findViewById(R.id.et_add_label_txt)).setText("sunset");
        // and a site from the site search
        labels.findViewById(R.id.et_add_label_location).performClick();
        // The search request is kept so its result can be matched back to the label screen.
        Intent searchIntent = shadowOf(labels).peekNextStartedActivity();
        ActivityLocationSearch search = follow(labels, ActivityLocationSearch.class);
        RecyclerView found = search.findViewById(R.id.list_content);
        waitFor("sites found", () -> found.getChildCount() > 0 && shows(found, "The Bund"));
        // Clicks each visible row whose text contains The Bund; rows that do not show it are
        // skipped.
        for (int i = 0; i < found.getChildCount(); i++) {
            if (shows(found.getChildAt(i), "The Bund")) found.getChildAt(i).performClick();
        }
        idle(300);
        // Results go back in reverse order of opening: the search result to the label screen, then
        // the label screen's result to the editor.
        shadowOf(labels).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        labels.findViewById(R.id.btn_label_complete).performClick();
        shadowOf(edit).receiveResult(labelIntent, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());

        edit.findViewById(R.id.tv_next).performClick();
        waitFor("publish screen", () -> shadowOf(edit).peekNextStartedActivity() != null);
        ActivityPublishContent publish = follow(edit, ActivityPublishContent.class);
        // The draft is read from the extra the publish screen was started with, the same
        // publish_content the editor sets.
        PublishData draft = new PublishData(new JSONObject(publish.getIntent().getStringExtra("publish_content")));
        PhotoEditItem first = draft.getPhotos().get(0);
        assertEquals("Fresh", first.getFilterName());
        Bitmap saved = BitmapFactory.decodeFile(first.getPhotoApplyPath());
        // The applied file on disk is square because of the 1:1 crop.
        assertEquals(saved.getWidth(), saved.getHeight());

        // a recommended site
        ((TextView) publish.findViewById(R.id.et_content)).setText("Evening walk");
        RecyclerView sites = publish.findViewById(R.id.rv_add_location);
        // Waits until the list holds more than one site and a site already stands where the
        // add-location prompt was; that site is cleared next, so the row picked below is what gets
        // published.
        waitFor("recommended sites", () -> sites.getAdapter().getItemCount() > 1
                && !((TextView) publish.findViewById(R.id.tv_location)).getText().toString().equals(publish.getString(R.string.content_publish_add_location)));
        publish.findViewById(R.id.iv_location_clear).performClick();
        idle(200);
        // Row 1 of the recommendations is expected to be The Bund, as the next assertion checks.
        sites.getChildAt(1).findViewById(R.id.tv_location).performClick();
        assertEquals("The Bund", ((TextView) publish.findViewById(R.id.tv_location)).getText().toString());

        int before = server.posts().size();
        publish.findViewById(R.id.btn_content_publish).performClick();
        // The started activity must carry publish_action equal to the publish mode's code; -1 is
        // returned only if the extra is missing.
        assertEquals(PublishMode.publish.code, shadowOf(publish).getNextStartedActivity().getIntExtra("publish_action", -1));
        waitFor("the post", () -> server.posts().size() == before + 1);
        JSONObject post = server.posts().get(0);
        assertEquals("Evening walk", post.getString("content"));
        assertEquals("The Bund", post.getJSONObject("site_info").getString("name"));
        JSONArray media = post.getJSONArray("media");
        assertEquals(2, media.length());
        // Each media entry's file_id must name a file the stub server received, one per photo.
        for (int i = 0; i < 2; i++) assertNotNull(server.file(media.getJSONObject(i).getString("file_id")));
        JSONObject extra = media.getJSONObject(0).getJSONObject("extra");
        assertEquals(1.0, extra.getJSONObject("size").getDouble("aspect_ratio"), 0.001);
        // The key is spelled lables as the post has it; the label's first line is the typed text
        // and its second is the picked site with its id.
        JSONArray lines = extra.getJSONArray("lables").getJSONObject(0).getJSONArray("lines");
        assertEquals("sunset", lines.getJSONObject(0).getString("name"));
        assertEquals("The Bund", lines.getJSONObject(1).getString("name"));
        assertEquals(siteId, lines.getJSONObject(1).getString("id"));
        // After a successful publish, publish_flag reads 2 and publish_content is empty; the
        // failure test in PublishScreenTest sees 0 instead, with the draft kept.
        waitFor("draft cleared", () -> AppContext.getDefaultPreference().getInt("publish_flag", 0) == 2);
        assertEquals("", AppContext.getDefaultPreference().getString("publish_content", null));
        waitFor("the post in the home feed", () -> shows(main.getWindow().getDecorView(), "Evening walk"));
        // Tears the main screen down so its service binding ends with the test.
        mainScreen.pause().stop().destroy();
    }

    /** Each publish binds the service anew and lets the previous binding go; leaving the main screen lets the last go. */
    @Test
    public void theMainScreenHoldsOneBindingOfThePublishService() {
        ActivityController<ActivityMain> main =
                Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        ShadowApplication shadowApp = shadowOf((Application) app);
        // Two publish events in a row, each of which binds the service again.
        EventBus.getDefault().post(PublishMode.publish);
        EventBus.getDefault().post(PublishMode.publish);
        idle(100);
        // One connection after two publishes, so the first binding was released when the second
        // was made.
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        main.pause().stop().destroy();
        // Destroying the main screen releases the last binding, leaving none.
        assertEquals(0, shadowApp.getBoundServiceConnections().size());
    }

    /**
     * Depth-first search for a visible TextView containing text; an invisible or gone view returns
     * false before its children are checked, so a hidden parent hides its whole subtree.
     */
    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static STGPUPhotoView visiblePhoto(Activity edit) {
        android.support.v4.view.ViewPager pager = edit.findViewById(R.id.vp_content_photos);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one on screen, so
            // the match is by position rather than by child index.
            if (page.getLeft() == pager.getScrollX()) return ((club.cynotor.app.content_creator.controllers.STPhotoLayout) page.findViewById(R.id.layout_st_photo)).getPhotoView();
        }
        throw new AssertionError("no page shown");
    }
}
