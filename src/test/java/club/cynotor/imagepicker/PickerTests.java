package club.cynotor.imagepicker;

import static club.cynotor.testing.Screens.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import club.cynotor.testing.Screens.MediaProvider;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Helpers of the picker and publishing tests: the device's media store (a provider under "media", as a device has),
 * photos put into it, the permissions a user grants and the GL ES version a device reports.
 */
public final class PickerTests {
    private PickerTests() {
    }

    /** A device with a media store, granted storage and camera, and GL ES 2. */
    public static void device() {
        MediaProvider.install(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    /** A w x h JPEG of one colour under DCIM/Camera, with a GPS position, put on the media store. */
    public static File putPhoto(String name, int w, int h, int color, double lat, double lng) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng >= 0 ? "E" : "W");
        exif.saveAttributes();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put(MediaStore.Images.Media.SIZE, f.length());
        v.put(MediaStore.Images.Media.WIDTH, w);
        v.put(MediaStore.Images.Media.HEIGHT, h);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.DATE_ADDED, MediaProvider.images.size() + 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    private static String dms(double deg) {
        deg = Math.abs(deg);
        int d = (int) deg, m = (int) ((deg - d) * 60);
        long s = Math.round(((deg - d) * 60 - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    /** The grid cell at adapter position i, once the scan has filled the grid. */
    public static View cell(Activity grid, int i) {
        RecyclerView rv = grid.findViewById(R.id.recycler);
        waitFor("scanned photos", () -> rv.getAdapter() != null && rv.getChildCount() > i);
        return rv.getLayoutManager().findViewByPosition(i);
    }
}
