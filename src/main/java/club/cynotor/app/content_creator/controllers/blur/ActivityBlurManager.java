/*
 * Keeps one blurred screenshot in a shared instance, so a screen can blur itself with startBlur
 * and the next screen can use the result through applyBlurBackground. The capture, the
 * two-direction box blur and the colour overlay all run inside startBlur on the calling thread,
 * and only the completion callback goes through ThreadUtils.post. Overlay settings stay on the
 * shared instance and apply to every later blur. The kept bitmap lives until release or the next
 * startBlur replaces it.
 */
package club.cynotor.app.content_creator.controllers.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import club.cynotor.base.util.ThreadUtils;

/**
 * Blurs a capture of an activity's screen so the next screen can show it as its background.
 * startBlur captures the decor view at 1/8 size, blurs it in software (three box-blur passes),
 * lays the overlay colour over it with the overlay alpha (0-255), keeps it and calls back on
 * the main thread. applyBlurBackground sets the kept image as a window background; release
 * drops it.
 */
public class ActivityBlurManager {
    /**
     * Captures at one eighth of the screen size, so a 1080x1920 window becomes a 135x240 bitmap
     * and the blur handles 64 times fewer pixels.
     */
    private static final int SCALE = 8;
    /**
     * Radius in capture pixels: at SCALE 8, a radius of 4 reaches about 32 screen pixels per pass.
     */
    private static final int RADIUS = 4;

    private static ActivityBlurManager instance;

    /**
     * 0 by default, so nothing is tinted until setOverlayAlpha is called.
     */
    private int overlayAlpha = 0;
    private int overlayColor = Color.WHITE;
    private Bitmap blurred;

    public interface BlurCallback {
        void onBlurComplete();
    }

    public static ActivityBlurManager getInstance() {
        if (instance == null) {
            instance = new ActivityBlurManager();
        }
        return instance;
    }

    /**
     * Setters return the instance for chaining, and their values stay for later blurs.
     */
    public ActivityBlurManager setOverlayAlpha(int alpha) {
        this.overlayAlpha = alpha;
        return this;
    }

    public ActivityBlurManager setOverlayColor(int color) {
        this.overlayColor = color;
        return this;
    }

    public void startBlur(Activity activity, final BlurCallback callback) {
        // The field is overwritten even when capture returns null, so an earlier image is dropped
        // and applyBlurBackground then does nothing.
        blurred = capture(activity.getWindow().getDecorView());
        if (blurred != null) {
            blur(blurred, RADIUS);
            // The overlay colour's own alpha is replaced by overlayAlpha before drawing over the
            // blurred pixels.
            new Canvas(blurred).drawColor(Color.argb(overlayAlpha, Color.red(overlayColor),
                    Color.green(overlayColor), Color.blue(overlayColor)));
        }
        // The callback fires whether or not an image was produced.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBlurComplete();
                }
            }
        });
    }

    public void applyBlurBackground(Activity activity) {
        if (blurred != null) {
            activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), blurred));
        }
    }

    public void release() {
        // applyBlurBackground does nothing until the next startBlur keeps a new image.
        blurred = null;
    }

    private static Bitmap capture(View view) {
        // Integer division: a window smaller than 8px on either side, or one not laid out yet,
        // gives 0 and no capture.
        int w = view.getWidth() / SCALE;
        int h = view.getHeight() / SCALE;
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas lets the view draw in its own full-size coordinates and still land in
        // the small bitmap.
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);
        return bitmap;
    }

    private static void blur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Three rounds of horizontal then vertical box blur smooth out the box shape; tmp holds
        // each horizontal result before the vertical pass writes back into pixels.
        for (int pass = 0; pass < 3; pass++) {
            boxPass(pixels, tmp, w, h, radius, true);
            boxPass(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** One box average along rows (horizontal) or columns, edges clamped. */
    private static void boxPass(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        // Lines are the rows when horizontal and the columns otherwise; len is the number of
        // pixels along one line.
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        // Window size: for r = 4 each output is the mean of 9 pixels.
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            // Fills the window for the first pixel; indices below 0 clamp to the edge pixel, so it
            // counts r + 1 times.
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, clamp(i, len), w, horizontal)];
                // Alpha uses an unsigned shift because a high alpha sets the sign bit; each
                // channel sum is at most 9 * 255, well within int.
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                // Each channel mean is 0..255, so the four shifted values do not overlap when ORed
                // together.
                dst[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step: the pixel at i - r leaves and the one at i + r + 1
                // enters, both clamped to the line's ends, so each output costs constant work.
                int out = src[index(line, clamp(i - r, len), w, horizontal)];
                int in = src[index(line, clamp(i + r + 1, len), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        // w is the row stride in both directions; a vertical pass steps down a column by adding w.
        return horizontal ? line * w + i : i * w + line;
    }
}
