/*
 * Runs the image picker on a device set up by PickerTests, with three one-colour photos in the
 * media store and native graphics so JPEGs decode to real pixels. Each test starts
 * ImageGridActivity with an intent from Navigator: multi-select up to a limit, a store row lacking
 * a MIME type, preview and confirm, taking a photo through the app's file provider, and a square
 * avatar crop. Picks come back in the selected_images extra. When the grid starts a child screen,
 * the test runs it with follow and feeds its result back to the grid with receiveResult.
 */
package club.cynotor.imagepicker;

import static club.cynotor.imagepicker.PickerTests.cell;
import static club.cynotor.imagepicker.PickerTests.device;
import static club.cynotor.imagepicker.PickerTests.putPhoto;
import static club.cynotor.testing.Screens.follow;
import static club.cynotor.testing.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.imagepicker.ui.ImageCropActivity;
import club.cynotor.imagepicker.ui.ImageGridActivity;
import club.cynotor.imagepicker.ui.ImagePreviewActivity;
import club.cynotor.testing.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
    private File red, green, blue;

    @Before
    public void photos() throws Exception {
        device();
        red = putPhoto("red.jpg", 400, 300, Color.RED, 31.2, 121.5);
        green = putPhoto("green.jpg", 300, 400, Color.GREEN, 31.2, 121.5);
        blue = putPhoto("blue.jpg", 200, 200, Color.BLUE, 31.2, 121.5);
    }

    @Test
    public void multiSelectKeepsToTheLimitAndReturnsThePicksInOrder() {
        // Started with 2 where the other tests pass 9; the third pick below is refused.
        ImageGridActivity grid = start(ImageGridActivity.class,
                Navigator.getImagePickerIntent(RuntimeEnvironment.getApplication(), 2, 0, null));
        // cell 0 is the camera; the newest photo comes first
        cell(grid, 2).findViewById(R.id.fl_check).performClick();
        cell(grid, 1).findViewById(R.id.fl_check).performClick();
        // The third check goes past the limit, so a dialog shows and the selected count stays 2.
        cell(grid, 3).findViewById(R.id.fl_check).performClick();
        assertNotNull("limit dialog", ShadowDialog.getLatestDialog());
        assertEquals(2, ImagePicker.getInstance().getSelectedCount());

        grid.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        ArrayList<ImageItem> picked = (ArrayList<ImageItem>) shadowOf(grid).getResultIntent().getSerializableExtra("selected_images");
        // Results come in click order, green then blue, not in grid order.
        assertEquals(green.getAbsolutePath(), picked.get(0).path);
        assertEquals(blue.getAbsolutePath(), picked.get(1).path);
        assertTrue(grid.isFinishing());
    }

    /** A media store row with no MIME type stored is skipped, and the photos around it are listed. */
    @Test
    public void aRowWithoutMimeTypeIsSkipped() {
        java.util.Map<String, Object> row = new java.util.HashMap<>();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "unknown.jpg");
        // The row has no MIME_TYPE key, unlike the rows putPhoto inserts.
        row.put(MediaStore.Images.Media.DATA, red.getParent() + "/unknown.jpg");
        row.put(MediaStore.Images.Media.DATE_ADDED, 2);
        // Inserted at index 1 of the provider's rows, so it sits between photos that are still
        // listed.
        Screens.MediaProvider.images.add(1, row);
        ImageGridActivity grid = start(ImageGridActivity.class,
                Navigator.getImagePickerIntent(RuntimeEnvironment.getApplication(), 9, 0, null));
        cell(grid, 3);
        // Four items are the camera cell plus the three photos; the row without a type adds none,
        // and cell(grid, 3) first waits for the scan.
        assertEquals(4, ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void previewCheckSelectsThePageAndConfirmReturnsIt() {
        ImageGridActivity grid = start(ImageGridActivity.class,
                Navigator.getImagePickerIntent(RuntimeEnvironment.getApplication(), 9, 0, null));
        cell(grid, 3).findViewById(R.id.iv_thumb).performClick();
        // peek leaves the intent queued for follow and keeps it so the preview's result can later
        // be sent back to the grid under it.
        Intent previewIntent = shadowOf(grid).peekNextStartedActivity();
        ImagePreviewActivity preview = follow(grid, ImagePreviewActivity.class);
        preview.findViewById(R.id.tv_check).performClick();
        // Checking a page marks it with its selection number, 1 for the first pick.
        assertEquals("1", ((android.widget.TextView) preview.findViewById(R.id.tv_check)).getText().toString());
        preview.findViewById(R.id.tv_next).performClick();
        // The preview confirms with result code 1004, not RESULT_OK, and the grid must accept that
        // code too.
        assertEquals(1004, shadowOf(preview).getResultCode());

        shadowOf(grid).receiveResult(previewIntent, 1004, shadowOf(preview).getResultIntent());
        ArrayList<ImageItem> picked = (ArrayList<ImageItem>) shadowOf(grid).getResultIntent().getSerializableExtra("selected_images");
        assertEquals(1, picked.size());
        assertEquals(red.getAbsolutePath(), picked.get(0).path);
    }

    @Test
    public void takenPhotoGoesThroughTheProviderAndIsReturned() throws Exception {
        ImageGridActivity grid = start(ImageGridActivity.class,
                Navigator.getTakePhotoIntent(RuntimeEnvironment.getApplication(), false));
        // The take-photo intent makes the grid start the camera at once, with no grid step before
        // it.
        Intent camera = shadowOf(grid).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("club.cynotor.app.provider", out.getAuthority());
        // the camera writes its photo where it was asked to
        try (OutputStream o = grid.getContentResolver().openOutputStream(out)) {
            Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            shot.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The result has no data, so the grid must read the photo from the output location it
        // chose itself.
        shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
        ArrayList<ImageItem> picked = (ArrayList<ImageItem>) shadowOf(grid).getResultIntent().getSerializableExtra("selected_images");
        // A height of 48 shows the returned path holds the file the camera wrote.
        assertEquals(48, BitmapFactory.decodeFile(picked.get(0).path).getHeight());
    }

    @Test
    public void avatarPickIsCroppedToASquareJpeg() {
        ImageGridActivity grid = start(ImageGridActivity.class,
                Navigator.getCropImagePickerIntent(RuntimeEnvironment.getApplication(), true));
        // Cell 2 is green, a 300 by 400 portrait, so the crop must pick a square from a non-square
        // image.
        cell(grid, 2).findViewById(R.id.iv_thumb).performClick();
        Intent cropIntent = shadowOf(grid).peekNextStartedActivity();
        ImageCropActivity crop = follow(grid, ImageCropActivity.class);
        crop.findViewById(R.id.btn_next).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        ArrayList<ImageItem> cropped = (ArrayList<ImageItem>) result.getSerializableExtra("selected_images");
        Bitmap out = BitmapFactory.decodeFile(cropped.get(0).path);
        assertEquals(800, out.getWidth());
        assertEquals(800, out.getHeight());
        // The centre pixel is tested with loose bounds because JPEG compression shifts the colour
        // slightly.
        int centre = out.getPixel(400, 400);
        assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60);

        // Feeding the crop's result back makes the grid finish with RESULT_OK itself.
        shadowOf(grid).receiveResult(cropIntent, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        assertTrue(grid.isFinishing());
    }
}
