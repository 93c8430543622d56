/*
 * An image view for pan, pinch-zoom, double-tap zoom and two-finger rotation, driven entirely
 * through the image matrix. fitImage centres the drawable scaled to cover the view whenever the
 * size or image changes, and onTouchEvent edits baseMatrix from a copy taken in savedMatrix at
 * each finger-down. limitZoom keeps the scale within one to four times the cover scale,
 * constrainTranslation moves the image so it keeps covering the view, and a finished rotation
 * snaps to the nearest quarter turn. touchMode carries the gesture between events: 0 idle, 1
 * one-finger drag, 4 two fingers not yet classified, 2 pinch zoom, 3 rotation.
 */
package club.cynotor.app.core.ui.widget.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可缩放及旋转的图片显示View
 */
public class ScaleImageView extends AppCompatImageView {
    /**
     * imageWidth and imageHeight hold the drawable's intrinsic size; bitmapWidth and bitmapHeight
     * start equal and are swapped after each odd quarter-turn, so scale limits use the size as
     * currently displayed.
     */
    private int imageWidth, imageHeight;
    private int bitmapWidth, bitmapHeight;
    private int viewWidth, viewHeight;
    private Matrix baseMatrix = new Matrix(), savedMatrix = new Matrix();
    private PointF startPoint = new PointF(), secondPoint = new PointF(), midPoint = new PointF(),
            lastClickPoint = new PointF();
    private int touchMode = 0;
    private long lastClickTime = 0;
    private double rotation = 0;
    private float oldDistance = 1f;
    /**
     * Upper bound on the matrix scale, reset to four times the cover scale by fitImage and
     * limitZoom.
     */
    private float maxScale = 4.0f;
    /**
     * Becomes true at the first onSizeChanged; before that fitImage does nothing, since the view
     * has no size to fit to.
     */
    private boolean initialized = false;
    private RectF displayRect = new RectF();

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ScaleType.MATRIX);
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * fillOrContain true returns the larger ratio, which covers the view; false returns the
     * smaller, which fits inside it: a 200x100 image in a 400x400 view gives 4 and 2.
     */
    private static float getFitScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight, boolean fillOrContain) {

        float scaleX = (float) viewWidth / imageWidth;
        float scaleY = (float) viewHeight / imageHeight;

        if (fillOrContain)
            scaleX = scaleX > scaleY ? scaleX : scaleY;
        else
            scaleX = scaleX < scaleY ? scaleX : scaleY;

        return scaleX;
    }

    private static float distance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Called from onSizeChanged and every setImage override, so a new image or size resets zoom,
     * pan and gesture mode.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (!initialized || drawable == null) {
            return;
        }

        touchMode = 0;
        baseMatrix = getImageMatrix();
        imageWidth = bitmapWidth = drawable.getIntrinsicWidth();
        imageHeight = bitmapHeight = drawable.getIntrinsicHeight();

        int width = getWidth();
        int height = getHeight();
        PointF midPoint = new PointF(width / 2, height / 2);

        // displayRect is the area the image must keep covering; it is built from the width and
        // height saved by onSizeChanged.
        displayRect.left = midPoint.x - viewWidth / 2;
        displayRect.right = midPoint.x + viewWidth / 2;
        displayRect.top = midPoint.y - viewHeight / 2;
        displayRect.bottom = midPoint.y + viewHeight / 2;

        float fillScale = getFitScale(imageWidth, imageHeight, width, height, true);
        maxScale = fillScale * 4;

        float scale = getFitScale(imageWidth, imageHeight, width, height, false);
        // never smaller than the fill scale
        if (!(scale > fillScale))
            scale = fillScale;

        baseMatrix.setScale(scale, scale, imageWidth / 2, imageHeight / 2);

        float[] values = new float[9];
        baseMatrix.getValues(values);
        float scaleX = values[0];
        float scaleY = values[4];
        float translateX = values[2];
        float translateY = values[5];

        // Moves the scaled image centre onto the view centre: for a 200x100 image in 400x400,
        // scale 4 about (100, 50) gives a translation of (-300, -150), the image centre lands at
        // (100, 50), and this adds (100, 150) so the 800x400 image spans -200 to 600 across the
        // 400px view.
        float deltaX = midPoint.x - (translateX + scaleX * imageWidth / 2.0f);
        float deltaY = midPoint.y - (translateY + scaleY * imageHeight / 2.0f);

        baseMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(baseMatrix);

        invalidate();
    }

    /**
     * Double-tap zoom steps the scale up by one cover scale at a time, capped at maxScale, and
     * once at maxScale drops back to the cover scale: with cover 4 and max 16 taps go 4, 8, 12,
     * 16, then 4 again.
     */
    private void zoomAt(float centerX, float centerY) {
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float scaleX = Math.abs(values[0]);
        float scaleY = Math.abs(values[1]);
        // Adding the absolute first-row entries gives the scale whenever the rotation is a
        // multiple of 90 degrees, because one of them is then 0.
        float scale = scaleX + scaleY;

        // This local maxScale is the cover scale for the current orientation, not the field of the
        // same name.
        float maxScale = getFitScale(bitmapWidth, bitmapHeight, getWidth(), getHeight(), true);

        if (scale < this.maxScale) {
            scale = Math.min(maxScale + scale, this.maxScale) / scale;
            baseMatrix.postScale(scale, scale, centerX, centerY);
        } else {
            scale = maxScale / scale;
            baseMatrix.postScale(scale, scale, centerX, centerY);
            // Only the zoom-out branch re-centres, because zooming in about the tap point keeps
            // the image covering the view.
            constrainTranslation();
        }
        setImageMatrix(baseMatrix);
    }

    /**
     * Clamps the scale between the cover scale and four times it; postScale here has no pivot and
     * scales about the view origin, so callers follow with constrainTranslation.
     */
    private void limitZoom() {
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float scaleX = Math.abs(values[0]);
        float scaleY = Math.abs(values[1]);
        float scale = scaleX + scaleY;

        float minScale = getFitScale(bitmapWidth, bitmapHeight, viewWidth, viewHeight, true);
        maxScale = minScale * 4;
        // 限制缩放
        if (scale < minScale) {
            scale = minScale / scale;
            baseMatrix.postScale(scale, scale);
        } else if (scale > maxScale) {
            scale = maxScale / scale;
            baseMatrix.postScale(scale, scale);
        }
    }

    /**
     * Maps the unrotated image bounds through the matrix and shifts the image so no edge lies
     * inside displayRect: if the left edge is at 50 and the display left is 0, it moves 50 to the
     * left.
     */
    private void constrainTranslation() {
        // 限制位移
        RectF rectF = new RectF(0, 0, imageWidth, imageHeight);
        baseMatrix.mapRect(rectF);
        float top = rectF.top;
        float bottom = rectF.bottom;
        float left = rectF.left;
        float right = rectF.right;
        float deltaX = 0, deltaY = 0;

        if (left > displayRect.left)
            deltaX = -left + displayRect.left;
        else if (right < displayRect.right)
            deltaX = -right + displayRect.right;

        if (top > displayRect.top)
            deltaY = -top + displayRect.top;
        else if (bottom < displayRect.bottom)
            deltaY = -bottom + displayRect.bottom;

        baseMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Factor that would take the current scale to maxScale; pinch zoom uses it to cap its growth.
     */
    private float getMaxScaleFactor() {
        float[] values = new float[9];
        baseMatrix.getValues(values);
        float scaleX = Math.abs(values[0]);
        float scaleY = Math.abs(values[1]);
        float scale = scaleX + scaleY;

        return maxScale / scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        initialized = true;

        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        // Masking drops the pointer index bits so multi-touch actions match the plain constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:// 按下屏幕
                savedMatrix.set(baseMatrix);
                startPoint.set(event.getX(), event.getY());
                secondPoint.set(event.getX(), event.getY());

                touchMode = 1;// 移动模式
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A one-finger touch counts as a tap when it moved under 50px; a second tap within
                // 500ms and 50px of the previous one zooms at that point.
                if (touchMode == 1) {
                    if (distance(startPoint, secondPoint) < 50.0f) {
                        long clickTime = System.currentTimeMillis();
                        if (clickTime - lastClickTime < 500
                                && distance(startPoint, lastClickPoint) < 50) {
                            zoomAt(startPoint.x, startPoint.y);
                            // Resetting the time makes a third quick tap start a new pair instead
                            // of zooming again.
                            lastClickTime = 0;
                        } else
                            lastClickTime = clickTime;

                        lastClickPoint.set(startPoint);
                    }
                } else if (touchMode == 3) {
                    // Snaps to the nearest quarter turn: rotation 1.2 rad plus pi/4 gives 1.985,
                    // which divided by pi/2 is 1.26, so index 1 and 90 degrees; an angle near 2 pi
                    // gives index 4, which is 0 degrees.
                    double tempAngle = rotation + Math.PI / 4.0;
                    int index = (int) Math.floor(tempAngle / (Math.PI / 2.0));
                    if (index == 4) {
                        index = 0;
                    }

                    // The snapped rotation is applied to the matrix saved at finger-down,
                    // replacing the free-hand angle shown during the move.
                    baseMatrix.set(savedMatrix);
                    baseMatrix.postRotate(index * 90, midPoint.x, midPoint.y);

                    if (index == 1 || index == 3) {
                        int temp = bitmapWidth;
                        bitmapWidth = bitmapHeight;
                        bitmapHeight = temp;
                    }

                    limitZoom();
                    constrainTranslation();

                    setImageMatrix(baseMatrix);
                }

                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:// 两个手指按下
                // Only the first two pointers start a two-finger gesture; their midpoint becomes
                // the pivot for zoom and rotation.
                if (event.getActionIndex() <= 1) {
                    startPoint.set(event.getX(0), event.getY(0));
                    secondPoint.set(event.getX(1), event.getY(1));
                    midPoint.set((startPoint.x + secondPoint.x) / 2, (startPoint.y + secondPoint.y) / 2);
                    oldDistance = distance(startPoint, secondPoint);
                    savedMatrix.set(baseMatrix);

                    // Fingers 10px apart or less never leave drag mode, which avoids a near-zero
                    // start distance.
                    if (oldDistance > 10f)
                        touchMode = 4;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 4) {
                    // The second finger's new position relative to the first, shifted so the first
                    // finger stays at startPoint; this separates the change in the fingers'
                    // relative position from moving both together.
                    PointF newSecondPoint = new PointF(
                            event.getX(1) - event.getX(0) + startPoint.x,
                            event.getY(1) - event.getY(0) + startPoint.y);

                    double a = distance(secondPoint.x, secondPoint.y, newSecondPoint.x, newSecondPoint.y);
                    double b = distance(startPoint.x, startPoint.y, newSecondPoint.x, newSecondPoint.y);
                    double c = distance(startPoint.x, startPoint.y, secondPoint.x, secondPoint.y);

                    // Once the relative motion reaches 10px, angle B at the old second point (law
                    // of cosines) classifies it: between 45 and 135 degrees the finger moved
                    // mostly across the line between the fingers, which is a rotation; otherwise
                    // it moved along it, which is a zoom.
                    if (a >= 10) {
                        double cosB = (a * a + c * c - b * b) / (2 * a * c);
                        double angleB = Math.acos(cosB);

                        if (angleB > Math.PI / 4.0 && angleB < Math.PI / 4.0 * 3.0)
                            touchMode = 3;
                        else
                            touchMode = 2;
                    }
                }

                // Drag offsets are measured from the finger-down point and applied to savedMatrix,
                // so errors do not add up over many move events.
                if (touchMode == 1) {
                    baseMatrix.set(savedMatrix);
                    baseMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                    secondPoint.set(event.getX(), event.getY());

                    constrainTranslation();

                    setImageMatrix(baseMatrix);
                } else if (touchMode == 2) {
                    float newDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    if (newDistance > 10f) {
                        baseMatrix.set(savedMatrix);
                        // Scale is the ratio of the new finger spacing to the spacing at
                        // finger-down, capped so the result cannot pass maxScale.
                        float scale = newDistance / oldDistance;
                        scale = Math.min(scale, getMaxScaleFactor());

                        if (scale != 0) {
                            baseMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                            limitZoom();

                            constrainTranslation();

                            setImageMatrix(baseMatrix);
                        }
                    }
                } else if (touchMode == 3) {
                    PointF newSecondPoint = new PointF(
                            event.getX(1) - event.getX(0) + startPoint.x,
                            event.getY(1) - event.getY(0) + startPoint.y);

                    double a = distance(secondPoint.x, secondPoint.y, newSecondPoint.x, newSecondPoint.y);
                    double b = distance(startPoint.x, startPoint.y, newSecondPoint.x, newSecondPoint.y);
                    double c = distance(startPoint.x, startPoint.y, secondPoint.x, secondPoint.y);

                    // Angle A at startPoint between the old and new finger lines comes from the
                    // law of cosines, which only gives 0 to pi.
                    if (b > 10) {
                        double cosA = (b * b + c * c - a * a) / (2 * b * c);
                        double angleA = Math.acos(cosA);

                        // The sign of the line equation through startPoint and secondPoint tells
                        // which side the new point lies on; on the positive side the angle becomes
                        // 2 pi minus A, so rotation runs from 0 to 2 pi.
                        double x2 = secondPoint.y - startPoint.y;
                        double y2 = startPoint.x - secondPoint.x;
                        double c2 = secondPoint.x * startPoint.y - startPoint.x * secondPoint.y;

                        if (x2 * newSecondPoint.x + y2 * newSecondPoint.y + c2 > 0)
                            angleA = Math.PI * 2 - angleA;

                        rotation = angleA;

                        baseMatrix.set(savedMatrix);
                        // During the move the rotation is applied without scale or pan limits;
                        // they are applied when the finger lifts.
                        baseMatrix.postRotate((float) (rotation * 180 / Math.PI), midPoint.x, midPoint.y);

                        setImageMatrix(baseMatrix);
                    }
                }
                break;

        }

        // Every event is consumed and triggers a redraw while a drawable is set.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        this.fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.fitImage();
    }
}
