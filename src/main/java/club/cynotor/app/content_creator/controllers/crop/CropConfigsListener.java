package club.cynotor.app.content_creator.controllers.crop;

import android.graphics.RectF;

/**
 * scaleX stands for both diagonal matrix terms, since no separate scaleY is reported.
 */
public interface CropConfigsListener {

    /**
     * Notify current matrix values have been changed
     */
    void onCropValuesChanged(float scaleX, float skewX, float skewY, float transX, float transY);

    /**
     * Notify current image location has been changed.
     */
    void onImageRectChanged(RectF focusRect, RectF imageRect);
}
