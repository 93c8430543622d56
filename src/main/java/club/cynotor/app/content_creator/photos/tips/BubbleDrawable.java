/*
 * Draws a white, anti-aliased speech bubble: a rounded rectangle whose top edge rises into a small
 * pointer at its horizontal center. The bubble size and corner radius are set in dp in the
 * constructor. draw traces the outline into a path starting on the left edge, going down, across
 * the bottom, up the right side and back across the top through the pointer. Coordinates start at
 * the canvas origin rather than at getBounds, so callers place it by where they draw the canvas.
 */
package club.cynotor.app.content_creator.photos.tips;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import club.cynotor.base.util.ScreenUtils;

public class BubbleDrawable extends Drawable {
    /**
     * Sizes in pixels. The top 10 dp is the pointer band, so the rounded body spans from 10 dp
     * down to bubbleHeight.
     */
    private int bubbleWidth, bubbleHeight, cornerRadius;
    private Paint paint;
    private Path path;
    private RectF bounds;
    public BubbleDrawable() {
        bubbleWidth = ScreenUtils.dpToPx(169);
        bubbleHeight = ScreenUtils.dpToPx(54);
        cornerRadius = ScreenUtils.dpToPx(6);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        path = new Path();
        bounds = new RectF();
    }
    public int getBubbleWidth() {
        return bubbleWidth;
    }
    public void setBubbleHeight(int bubbleHeight) {
        this.bubbleHeight = bubbleHeight;
        invalidateSelf();
    }
    public int getBubbleHeight() {
        return bubbleHeight;
    }
    public void setBubbleWidth(int bubbleWidth) {
        // Unlike setBubbleHeight, this does not invalidate, so the new width appears only on the
        // next redraw.
        this.bubbleWidth = bubbleWidth;
    }

    // Rounded rectangle with a small pointer arrow centered on its top edge.
    @Override
    public void draw(Canvas canvas) {
        // Draws nothing when either size is zero.
        if (bubbleWidth != 0 && bubbleHeight != 0) {
            // Height of the band above the body that holds the pointer.
            int offset = ScreenUtils.dpToPx(10);
            path.moveTo(0, offset + cornerRadius);
            path.lineTo(0, bubbleHeight - cornerRadius);
            bounds.set(0, bubbleHeight - cornerRadius*2, cornerRadius*2, bubbleHeight);
            path.arcTo(bounds, 180, -90);
            path.lineTo(bubbleWidth - cornerRadius, bubbleHeight);
            bounds.set(bubbleWidth - cornerRadius*2, bubbleHeight - cornerRadius*2, bubbleWidth, bubbleHeight);
            path.arcTo(bounds, 90, -90);
            path.lineTo(bubbleWidth, bubbleHeight - cornerRadius);
            bounds.set(bubbleWidth - cornerRadius*2, offset, bubbleWidth, offset + cornerRadius*2);
            path.arcTo(bounds, 0, -90);
            // The pointer's base is 21 dp wide, running from 10.5 dp right of center to 10.5 dp
            // left of it.
            path.lineTo((bubbleWidth*1.0f)/2.0f + ScreenUtils.dpToPx(10.5f), offset);
            int arcRadius = ScreenUtils.dpToPx(2);
            // Approaches the tip on a 2 dp circle: sin 45° ≈ 0.707, so the point lies 0.707 of the
            // radius right of center and 0.293 of it below the top. The small arc then rounds the
            // apex.
            path.lineTo((float) ((bubbleWidth*1.0f)/2.0f + arcRadius*Math.sin(45.0f/180.0f*Math.PI)),
                    (float) (arcRadius*(1.0f - Math.sin(45.0f/180.0f*Math.PI))));
            bounds.set((bubbleWidth*1.0f)/2.0f - arcRadius, 0, (bubbleWidth*1.0f)/2.0f + arcRadius, arcRadius*2);
            path.arcTo(bounds, 0, -135);
            path.lineTo((bubbleWidth*1.0f)/2.0f - ScreenUtils.dpToPx(10.5f), offset);
            path.lineTo(cornerRadius, offset);
            bounds.set(0, offset, cornerRadius*2, offset + cornerRadius*2);
            // Rounds the top-left corner with an oval of twice the corner radius.
            path.arcTo(bounds, -90, -180);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, which is why the tip views render it into a bitmap with an
        // alpha channel.
        return PixelFormat.TRANSLUCENT;
    }
}
