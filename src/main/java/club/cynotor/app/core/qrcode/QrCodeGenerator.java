/*
 * Renders text into a square QR code bitmap, optionally with a logo stamped in the middle.
 * createQrCode asks ZXing for a size-by-size bit matrix using the shared hints. It copies that
 * matrix into an ARGB pixel array in the two given colours, builds the bitmap and hands it to
 * overlayLogo. generate is the black-on-white, no-logo shortcut. Failures at any step come back as
 * null, not as an exception.
 */
package club.cynotor.app.core.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QrCodeGenerator {

    /**
     * Shared by every encode call and public and mutable, so a change here alters all later codes.
     */
    public final static Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
            EncodeHintType.class);
    static {
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // H is ZXing's highest error-correction level, leaving the most redundancy for the area
        // the logo covers.
        hints.put(EncodeHintType.ERROR_CORRECTION,
                ErrorCorrectionLevel.H);

        // Set margin of information around the QR code
        hints.put(EncodeHintType.MARGIN,
                0);
    }

    /**
     * If either bitmap is null the QR code is returned as it is, so a missing logo gives the plain
     * code.
     */
    private static Bitmap overlayLogo(Bitmap qrcode, Bitmap logo) {
        if (qrcode == null || logo == null) {
            return qrcode;
        }
        final int qrWidth = qrcode.getWidth();
        final int qrHeight = qrcode.getHeight();
        final int logoWidth = logo.getWidth();
        final int logoHeight = logo.getHeight();
        // Scales the logo so its width becomes one fifth of the code's width. For a 500-pixel code
        // and a 200-pixel logo, scale is 100/200 = 0.5.
        final float scale = (qrWidth * 1.0f / 5) / logoWidth;

        Bitmap overlayedBitmap = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(overlayedBitmap);
            canvas.drawBitmap(qrcode, 0, 0, null);
            // Scaling about the centre keeps the logo centred. Continuing the example, the logo is
            // drawn over 150..350 before scaling, which lands on 200..300 after it.
            canvas.scale(scale, scale, qrWidth / 2, qrHeight / 2);
            canvas.drawBitmap(logo, (qrWidth - logoWidth) / 2, (qrHeight - logoHeight) / 2, null); // 在
                                                                                                                      // src
                                                                                                                      // 的
                                                                                                                      // 中间
                                                                                                                      // 位置
                                                                                                                      // 绘制
                                                                                                                      // logo
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // Any drawing failure drops the whole result, so callers get null, not the code
            // without a logo.
            overlayedBitmap = null;
        }
        return overlayedBitmap;
    }

    /**
     * create qr code with default configuration<br/>
     * fore ground color : black<br/>
     * background color : white<br/>
     * without logo<br/>
     *
     * @param url
     *            target url
     * @param size
     *            the size
     */
    public static Bitmap generate(String url, int size) {
        return createQrCode(url, size, Color.BLACK, Color.WHITE, null);
    }

    /**
     * create qr code<br/>
     * if logo is null , will not show logo<br/>
     * QR Error_Correction use H<br/>
     *
     * @param url
     *            target url
     * @param size
     *            target qr code size
     * @param foreGroundColor
     *            foreground color
     * @param backGroundColor
     *            background color
     * @param logo
     *            could be null
     */
    public static Bitmap createQrCode(String url, int size, int foreGroundColor, int backGroundColor,
            Bitmap logo) {
        final MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap result = null;

        try {
            // An exception from encoding, or from building the bitmap with an unusable size, is
            // caught below and gives null.
            final BitMatrix bitMatrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE, size,
                    size, hints);
            // One int per pixel in row-major order, so pixel (x, y) sits at y * size + x, and
            // setPixels below uses size as the stride.
            final int[] pixels = new int[size * size];

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * size + x] = foreGroundColor;
                    } else {
                        pixels[y * size + x] = backGroundColor;
                    }
                }
            }
            final Bitmap qrCodeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            qrCodeBitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            result = overlayLogo(qrCodeBitmap, logo);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

}
