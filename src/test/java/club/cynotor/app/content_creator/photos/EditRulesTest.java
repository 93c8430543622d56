/*
 * Checks two editing rules under Robolectric with native graphics. CropHelper must trim a photo
 * that has no crop ratio to the nearest of five ratios, storing that ratio on the CropConfig. A
 * FilterPreset built from JSON must set its filters' colour parameters and scale an adjustable
 * filter with intensity. The crop test writes photos through putPhoto and checks both the stored
 * ratio and the bitmap's own proportions. The filter test reads private filter fields by
 * reflection through field.
 */
package club.cynotor.app.content_creator.photos;

import static club.cynotor.imagepicker.PickerTests.device;
import static club.cynotor.imagepicker.PickerTests.putPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import club.cynotor.app.content_creator.controllers.crop.CropHelper;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.core.content.model.CropConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRulesTest {

    @Test
    public void anUncroppedPhotoIsTrimmedToTheNearestCropRatio() throws Exception {
        device();
        // Sizes and expected ratios pair by index; for example 800x500 is 1.6, closest to 4:3
        // (1.33), and 640x500 is 1.28, closest to 5:4 (1.25).
        int[][] sizes = {{800, 500}, {640, 500}, {550, 500}, {400, 520}, {300, 500}};
        float[] ratios = {4f / 3, 5f / 4, 1f, 4f / 5, 3f / 4};
        for (int i = 0; i < sizes.length; i++) {
            File f = putPhoto("r" + i + ".jpg", sizes[i][0], sizes[i][1], Color.GRAY, 0, 0);
            CropConfig crop = new CropConfig();
            crop.setFilePath(f.getAbsolutePath());
            // The CropConfig carries only the file path, so the helper chooses the ratio itself
            // and writes it back to crop, which the next assertion reads.
            Bitmap out = CropHelper.getInstance().getCroppedBitmap(crop, false);
            assertEquals(ratios[i], crop.getCropRatio(), 0.001);
            // The bitmap's width over height gets a looser tolerance than the stored ratio because
            // pixel sizes are whole numbers, so the quotient is rounded.
            assertEquals(ratios[i], out.getWidth() / (float) out.getHeight(), 0.02);
        }
    }

    @Test
    public void presetsWithColourParametersBuildAndScaleWithIntensity() throws Exception {
        // The three filters come back in this order, indexed 0 to 2 in the group: an RGB
        // adjustment whose multipliers come from rgba1, a chroma key, and a colour matrix whose p1
        // of 1 is the full value the intensity check scales toward.
        FilterPreset preset = new FilterPreset(new JSONObject("{\"name\":\"Tint\",\"adjust_able\":1,\"filters\":["
                + "{\"name\":\"RGBAdjustment\",\"rgba1\":[1.2,0.8,0.6,1]},"
                + "{\"name\":\"ChromaKeying\",\"p1\":0.5,\"p2\":0.2,\"rgba1\":[0,1,0,1]},"
                + "{\"name\":\"ColorMatrixFilter\",\"p1\":1,\"matrix44\":[1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1]}]}"));
        assertTrue(preset.isOk());
        // The cast relies on getFilter wrapping the preset's filters in a GPUImageFilterGroup.
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) preset.getFilter()).getFilters();
        assertEquals(1.2f, field(filters.get(0), "mRed"), 0.001);
        assertEquals(0.8f, field(filters.get(0), "mGreen"), 0.001);
        assertEquals(0.6f, field(filters.get(0), "mBlue"), 0.001);

        preset.setIntensity(50);
        // halfway between the default 0 and the preset's 1
        assertEquals(0.5f, field((GPUImageColorMatrixFilter) filters.get(2), "mIntensity"), 0.001);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared on a superclass
     * throws NoSuchFieldException, and getFloat throws if the field is not a float.
     */
    private static float field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(o);
    }
}
