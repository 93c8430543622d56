package club.cynotor.imagepicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import club.cynotor.app.content_creator.controllers.crop.STCropImageView;
import club.cynotor.base.util.BitmapUtils;

import java.io.File;

/**
 * The picker's crop view: STCropImageView's focus frame, mask and gestures, plus saving what lies
 * inside the frame to a JPEG file.
 */
public class CropImageView extends STCropImageView {

    public enum CropStyle {
        RECTANGLE
    }

    private CropStyle focusStyle = CropStyle.RECTANGLE;
    private int focusWidth;
    private int focusHeight;
    private OnBitmapSaveCompleteListener listener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFocusWidth(int focusWidth) {
        this.focusWidth = focusWidth;
        applyFocusSize();
    }

    public void setFocusHeight(int focusHeight) {
        this.focusHeight = focusHeight;
        applyFocusSize();
    }

    private void applyFocusSize() {
        if (focusWidth > 0 && focusHeight > 0) {
            setCropConfig(focusWidth, focusHeight, false);
        }
    }

    public void setFocusStyle(CropStyle focusStyle) {
        this.focusStyle = focusStyle;
        invalidate();
    }

    public void setOnBitmapSaveCompleteListener(OnBitmapSaveCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Turns a decoded bitmap upright by its EXIF rotation.
     */
    public Bitmap correctRotation(Bitmap bitmap, int degrees) {
        return BitmapUtils.rotateBitmap(bitmap, degrees);
    }

    /**
     * Draws the image as shown inside the focus frame into a new bitmap and saves it as JPEG.
     * With needCrop the result is scaled to outWidth x outHeight, otherwise it keeps the frame's
     * size. The listener hears the outcome.
     */
    public void saveCrop(File file, int outWidth, int outHeight, boolean needCrop) {
        Drawable drawable = getDrawable();
        RectF focus = getFocusRect();
        boolean saved = false;
        if (drawable != null && focus.width() > 0 && focus.height() > 0) {
            Bitmap cropped = Bitmap.createBitmap((int) focus.width(), (int) focus.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cropped);
            canvas.translate(-focus.left, -focus.top);
            canvas.concat(getImageMatrix());
            drawable.draw(canvas);
            Bitmap output = cropped;
            if (needCrop && outWidth > 0 && outHeight > 0) {
                output = Bitmap.createScaledBitmap(cropped, outWidth, outHeight, true);
            }
            saved = BitmapUtils.saveBitmap(output, file, Bitmap.CompressFormat.JPEG, 90);
        }
        if (listener != null) {
            if (saved) {
                listener.onSaveComplete(file);
            } else {
                listener.onSaveFailed(file);
            }
        }
    }

    public interface OnBitmapSaveCompleteListener {
        void onSaveComplete(File file);

        void onSaveFailed(File file);
    }
}
