/*
 * Round-trips a fully filled PublishData through PublishData.toJson and its JSON constructor. It
 * checks that content, site id, share list, coordinates, label name and crop ratio come back. It
 * also checks that a parsed draft serialises to the same text each time.
 */
package club.cynotor.app.content_creator.publish;

import static org.junit.Assert.assertEquals;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.app.core.content.model.PublishData;
import club.cynotor.app.core.content.overlay.LabelList;
import club.cynotor.app.core.runtime.model.ItemList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {

    @Test
    public void aDraftSurvivesItsJsonWithPositionPhotosAndLabels() {
        PublishData d = new PublishData();
        d.setContent("Dawn");
        d.setSite(new ItemList.Item("West Lake", "12"));
        d.setLatitude(30.25);
        d.setLongitude(120.15);
        d.getShareList().add("wechat");
        ImageItem img = new ImageItem();
        img.path = "/sdcard/DCIM/a.jpg";
        PhotoEditItem photo = new PhotoEditItem();
        photo.setImageItem(img);
        photo.setPhotoApplyPath("/data/publish/a.jpgcynotor");
        photo.setFilterName("Fresh");
        // The ratio set here is read back after the round trip, so getCropConfig returns the
        // photo's own stored config.
        photo.getCropConfig().setCropRatio(0.75f);
        LabelList group = new LabelList();
        group.setPercentX(0.2f);
        LabelList.Label label = new LabelList.Label();
        label.setName("bridge");
        label.setType("travel_tag");
        group.getLabels().add(label);
        photo.getLabelGroups().add(group);
        d.getPhotos().add(photo);

        PublishData back = new PublishData(PublishData.toJson(d));
        String once = PublishData.toJson(back).toString();
        // Both sides start from back, so this shows that a parsed draft reserialises to the same
        // text; it does not compare against the JSON of d.
        assertEquals(once, PublishData.toJson(new PublishData(PublishData.toJson(back))).toString());
        assertEquals("Dawn", back.getContent());
        assertEquals("12", back.getSite().id);
        assertEquals("wechat", back.getShareList().get(0));
        // Compared to 1e-9, so the JSON must carry the coordinates at full double precision.
        assertEquals(30.25, back.getLatitude(), 1e-9);
        assertEquals(120.15, back.getLongitude(), 1e-9);
        assertEquals("bridge", back.getPhotos().get(0).getLabelGroups().get(0).getLabels().get(0).getName());
        assertEquals(0.75f, back.getPhotos().get(0).getCropConfig().getCropRatio(), 1e-6);
    }
}
