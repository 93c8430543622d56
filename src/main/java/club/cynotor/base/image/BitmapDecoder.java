package club.cynotor.base.image;

import android.graphics.Bitmap;

/**
 * Custom decoding from a path; ImageLoader falls back to BitmapFactory when none is given.
 */
public interface BitmapDecoder {
    Bitmap decodeBitmap(String path);
}
