/*
 * Decodes, rotates, scales and saves Android bitmaps, mainly image files loaded at a reduced size.
 * The loaders first decode only the bounds, pick an inSampleSize from them, decode the pixels,
 * then turn the image upright using the EXIF orientation from getRotationDegrees and a rotation
 * Matrix. rotateBitmap and the loaders recycle the bitmap they replace, so callers must stop using
 * any bitmap they passed in once a new one comes back. Failures are logged or printed and become a
 * null result or false instead of an exception.
 */
package club.cynotor.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public class BitmapUtils {

    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddkkmmss");

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request;
     * an image already within the request gets 1. Example: 4000x3000 with request 1000x750 has
     * halves 2000x1500, so the loop goes from 1 to 2, then 2 to 4 (1000>=1000, 750>=750), and
     * stops at 4 because 375 < 750.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static int getRotationDegrees(final ExifInterface exifInterface) {
        int rotateDegrees = 0;
        // A missing tag reads as 0, and any value other than the three plain rotations yields 0
        // degrees.
        final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        if (orientation != -1) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateDegrees = 270;
                    break;
            }
        }

        return rotateDegrees;
    }

    public static int getRotationDegrees(final String path) {
        try {
            // Any failure opening or reading the file yields 0.
            return getRotationDegrees(new ExifInterface(path));
        } catch (Throwable e) {
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees);
            try {
                Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // The source is recycled only when a distinct bitmap came back. Zero degrees, a
                // null input or any exception returns the input unchanged.
                if (rotatedBmp != null && bitmap != rotatedBmp) {
                    bitmap.recycle();
                    bitmap = rotatedBmp;
                }
            } catch (Throwable e) {
            }
        }

        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, final int toW, final int toH) {
        if (bitmap != null) {
            // Scales down by the smaller ratio so the result fits inside toW x toH with its aspect
            // ratio kept, and never enlarges. Example: 2000x1000 into 500x500 gives ratios 0.25
            // and 0.5, so 0.25 is used and the result is 500x250.
            float scaleW = toW * 1.0f / bitmap.getWidth();
            float scaleH = toH * 1.0f / bitmap.getHeight();
            Bitmap result = null;
            BitmapFactory.Options dopts = new BitmapFactory.Options();
            dopts.inJustDecodeBounds = true;
            dopts.inJustDecodeBounds = false;

            Matrix matrix = new Matrix();
            try {
                if (1 <= scaleW && 1 <= scaleH) {
                    // If the image already fits, the same instance is returned. Otherwise the
                    // input is not recycled, so the caller owns both bitmaps.
                    result = bitmap;
                } else {
                    if (scaleW < scaleH) {
                        matrix.postScale(scaleW, scaleW);
                    } else {
                        matrix.postScale(scaleH, scaleH);
                    }
                    result = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(),
                            matrix, false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A failed scale returns null, not the input.
                result = null;
            }
            bitmap = result;
        }

        return bitmap;
    }

    public static Bitmap loadBitmap(String imgPath, int maxSize) {
        Bitmap bitmap = null;
        if (imgPath != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
            // those values drive the sample size.
            BitmapFactory.decodeFile(imgPath, options);
            options.inJustDecodeBounds = false;

            // 计算缩放比
            if (options.outWidth > maxSize) {
                // Wider than maxSize: the requested height keeps the aspect ratio. For example,
                // 4000x3000 with maxSize 1000 asks for 1000x750 and gets 4. Otherwise the request
                // equals the image size, which gives 1.
                options.inSampleSize = calculateSampleSize(options, maxSize, (options.outHeight * maxSize) / options.outWidth);
            } else {
                options.inSampleSize = calculateSampleSize(options, options.outWidth, options.outHeight);
            }
            // RGB_565 uses two bytes per pixel and has no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                Bitmap orgbitmap = BitmapFactory.decodeFile(imgPath, options);
                // 修正图片旋转角度
                Matrix m = new Matrix();
                // The rotation is applied even at 0 degrees, and createBitmap may then return the
                // same instance, hence the identity check before recycling.
                m.postRotate(getRotationDegrees(new ExifInterface(imgPath)));
                Bitmap rotatedBmp = Bitmap.createBitmap(orgbitmap, 0, 0, orgbitmap.getWidth(), orgbitmap.getHeight(), m, true);
                if (rotatedBmp != orgbitmap) {
                    orgbitmap.recycle();
                }
                bitmap = rotatedBmp;
            } catch (Throwable e) {
                // A file that fails to decode leaves orgbitmap null, so it also ends here with a
                // null result.
                LogUtils.error(e.toString());
                bitmap = null;
            }
        }
        return bitmap;
    }

    public static Bitmap loadBitmap(String imgPath, int finalWidth, int finalHeight) {
        Bitmap result = null;
        if (imgPath != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            options.inJustDecodeBounds = false;

            // Integer ratios, so finalWidth and finalHeight must be nonzero; the larger ratio
            // wins. For example, 4000x3000 into 1000x1000 gives 4 and 3, so inSampleSize is 4.
            // Ratios of 1 or less leave the default.
            int widthRatio = options.outWidth / finalWidth;
            int heightRatio = options.outHeight / finalHeight;
            if (1 < widthRatio || 1 < heightRatio) {
                if (widthRatio > heightRatio) {
                    options.inSampleSize = widthRatio;
                } else {
                    options.inSampleSize = heightRatio;
                }
            }

            InputStream in = null;
            try {
                in = new FileInputStream(imgPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return result;
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in, new Rect(-1, -1, -1, -1), options);
                // The stream is closed on both paths, and a decode failure returns null.
                in.close();
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                return result;
            }
            // rotateBitmap recycles the decoded bitmap if it produces a rotated copy.
            result = rotateBitmap(bitmap, getRotationDegrees(imgPath));
        }

        return result;
    }

    /**
     * Replaces any existing file with a PNG, for which the quality value is ignored. Errors are
     * printed and not reported to the caller.
     */
    public static void saveBitmap(Bitmap bitmap, File save) {
        if (save.exists()) {
            save.delete();
        }
        try {
            FileOutputStream os = new FileOutputStream(save);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, os);
                os.flush();
            } finally {
                os.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static boolean saveBitmap(final Bitmap bitmap, final File save,
                                     final Bitmap.CompressFormat format, final int quality) {
        boolean successed = false;
        if (bitmap != null) {
            OutputStream os = null;
            try {
                // Only an existing regular file is deleted first. The result is what compress
                // returns, and false for a null bitmap, an unopenable path or any exception.
                if (save.isFile()) {
                    save.delete();
                }
                try {
                    os = new FileOutputStream(save);
                } catch (FileNotFoundException e) {
                    LogUtils.warn(e.toString());
                    return false;
                }
                successed = bitmap.compress(format, quality, os);
            } catch (Throwable e) {
                e.printStackTrace();
                successed = false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return successed;
    }

    /**
     * Same steps as loadBitmap(String, int), but keeps the decoder's default pixel config instead
     * of RGB_565.
     */
    public static Bitmap loadThumbnail(String imgPath, int maxSize) {
        Bitmap bitmap = null;
        if (imgPath != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            options.inJustDecodeBounds = false;

            // 计算缩放比
            if (options.outWidth > maxSize) {
                options.inSampleSize = calculateSampleSize(options, maxSize, (options.outHeight * maxSize) / options.outWidth);
            } else {
                options.inSampleSize = calculateSampleSize(options, options.outWidth, options.outHeight);
            }
            try {
                Bitmap orgbitmap = BitmapFactory.decodeFile(imgPath, options);
                // 修正图片旋转角度
                Matrix m = new Matrix();
                m.postRotate(getRotationDegrees(new ExifInterface(imgPath)));
                Bitmap rotatedBmp = Bitmap.createBitmap(orgbitmap, 0, 0, orgbitmap.getWidth(), orgbitmap.getHeight(), m, true);
                if (rotatedBmp != orgbitmap) {
                    orgbitmap.recycle();
                }
                bitmap = rotatedBmp;
            } catch (Throwable e) {
                LogUtils.error(e.toString());
                bitmap = null;
            }
        }
        return bitmap;
    }
}
