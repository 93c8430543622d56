/*
 * Drives the photo editor screen under Robolectric on a one-photo draft and reads the draft back
 * from what the editor passes on. setUp stores a filter list holding only the Original preset and
 * builds the draft's single photo. Each test may change the draft before editor() starts
 * ActivityEditPhotos on its JSON. next() then clicks next and rebuilds PublishData from the
 * publish_content extra of the activity the editor started. Label edits are completed by following
 * ActivityEditLabels and handing its result back to the editor by hand.
 */
package club.cynotor.app.content_creator.photos;

import static club.cynotor.imagepicker.PickerTests.device;
import static club.cynotor.imagepicker.PickerTests.putPhoto;
import static club.cynotor.testing.Screens.follow;
import static club.cynotor.testing.Screens.idle;
import static club.cynotor.testing.Screens.start;
import static club.cynotor.testing.Screens.touch;
import static club.cynotor.testing.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.controllers.STPhotoLayout;
import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.overlay.LabelList;
import club.cynotor.app.core.ui.navigation.Navigator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tests change this before calling editor(); later changes do not reach the screen, because
     * the screen receives a JSON string copy.
     */
    private PublishData draft = new PublishData();

    @Before
    public void setUp() throws Exception {
        device();
        // the filter list as fetched before: the plain preset only
        app.getSharedPreferences("filter_config", 0).edit().putString("valid_config",
                "[{\"name\":\"Original\",\"adjust_able\":1,\"images\":{},\"filters\":[{\"name\":\"Original\"}]}]").commit();
        File photo = putPhoto("p.jpg", 400, 400, Color.CYAN, 0, 0);
        ImageItem img = new ImageItem();
        img.path = photo.getAbsolutePath();
        PhotoEditItem item = new PhotoEditItem();
        item.setImageItem(img);
        // The draft now holds exactly one photo, which the tests reach as index 0.
        draft.getPhotos().add(item);
    }

    /** The editor on the draft; "next" hands the edited draft to the publish screen, read back here. */
    private ActivityEditPhotos editor() {
        // The draft travels as a JSON string, so the editor works on its own copy rather than on
        // the field.
        ActivityEditPhotos edit = start(ActivityEditPhotos.class, Navigator.getEditPhotosIntent(app, PublishData.toJson(draft).toString(), 0));
        idle(1000);
        return edit;
    }

    private PublishData next(ActivityEditPhotos edit) throws Exception {
        edit.findViewById(R.id.tv_next).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity that
        // follows still finds and consumes it.
        waitFor("publish screen", () -> shadowOf(edit).peekNextStartedActivity() != null);
        return new PublishData(new JSONObject(shadowOf(edit).getNextStartedActivity().getStringExtra("publish_content")));
    }

    @Test
    public void editingALabelReplacesItsTextInPlace() throws Exception {
        // A group with a single label placed at the photo's centre, 0.5 of the width and height.
        LabelList group = new LabelList();
        group.setPercentX(0.5f);
        group.setPercentY(0.5f);
        LabelList.Label label = new LabelList.Label();
        label.setName("old pier");
        label.setType("travel_tag");
        group.getLabels().add(label);
        draft.getPhotos().get(0).getLabelGroups().add(group);

        ActivityEditPhotos edit = editor();
        // Switches the editor to its label tool before the group view is touched.
        edit.findViewById(R.id.tv_label).performClick();
        STPhotoLayout photo = ((ViewPager) edit.findViewById(R.id.vp_content_photos)).getChildAt(0).findViewById(R.id.layout_st_photo);
        View point = photo.getChildAt(1); // the label group over the photo
        idle(2000);
        // A touch at the middle of the group view should make the editor open the label screen
        // with the current text as label_desc, asserted below.
        touch(point, point.getWidth() / 2f, point.getHeight() / 2f);
        idle(500);
        Intent asked = shadowOf(edit).peekNextStartedActivity();
        assertEquals("old pier", asked.getStringExtra("label_desc"));
        ActivityEditLabels labels = follow(edit, ActivityEditLabels.class);
        ((EditText) labels.findViewById(R.id.et_add_label_txt)).setText("new pier");
        labels.findViewById(R.id.btn_label_complete).performClick();
        // The label screen's result is handed to the editor by hand, paired with the same request
        // intent the editor started.
        shadowOf(edit).receiveResult(asked, shadowOf(labels).getResultCode(), shadowOf(labels).getResultIntent());

        PhotoEditItem edited = next(edit).getPhotos().get(0);
        // Still one group: editing replaces the label's text instead of adding a new group.
        assertEquals(1, edited.getLabelGroups().size());
        assertEquals("new pier", edited.getLabelGroups().get(0).getLabels().get(0).getName());
    }

    /** A draft whose photo names a filter no longer offered opens, and goes on to publishing. */
    @Test
    public void aDraftWithAFilterNoLongerOfferedOpens() throws Exception {
        // Dusk is not in the preset list stored in setUp, which holds only Original.
        draft.getPhotos().get(0).setFilterName("Dusk");
        PublishData edited = next(editor());
        assertEquals(1, edited.getPhotos().size());
    }

    @Test
    public void brightnessAndSharpnessSlidersSetTheirOwnValues() throws Exception {
        ActivityEditPhotos edit = editor();
        // Opens the panel with the single slider sb_photos_color, which the brightness and
        // sharpness buttons both drive.
        edit.findViewById(R.id.tv_color_size).performClick();
        View slider = edit.findViewById(R.id.sb_photos_color);
        edit.findViewById(R.id.iv_brightness).performClick();
        idle(500);
        // A touch at the slider's right end gives brightness its top value, 100 as asserted below.
        touch(slider, slider.getWidth(), slider.getHeight() / 2f);
        edit.findViewById(R.id.tv_bottom_adjust_confirm).performClick();
        idle(500);
        edit.findViewById(R.id.iv_sharpness).performClick();
        idle(500);
        // Three quarters along for sharpness, which is only asserted to be above zero.
        touch(slider, slider.getWidth() * 0.75f, slider.getHeight() / 2f);
        edit.findViewById(R.id.tv_bottom_adjust_confirm).performClick();
        idle(500);

        PhotoEditItem edited = next(edit).getPhotos().get(0);
        assertEquals(100, edited.getColorStyle().getBrightness());
        // Contrast stays 0, showing that neither slider move leaked into it.
        assertEquals(0, edited.getColorStyle().getContrast());
        assertTrue(edited.getColorStyle().getSharpness() > 0);
    }
}
