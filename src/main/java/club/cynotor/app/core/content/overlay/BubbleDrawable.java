/*
 * Fills a rounded-rectangle speech bubble with a small rounded tip, drawn as one Path in a single
 * color. Size, color, corner radius, tip size and tip placement live in fields; setSize, setRadius
 * and setDirection change them and call invalidateSelf. draw rebuilds the path from scratch on
 * every call: it derives the body band and tip geometry from arrowSize, then hands them to one of
 * four build methods chosen by direction.
 */
package club.cynotor.app.core.content.overlay;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BubbleDrawable
  extends Drawable
{
  /**
   * Height of the band above and below the body that holds the tip. It stays 0 until setDirection
   * is called, just as cornerRadius stays 0 until setRadius.
   */
  private int arrowSize;
  private int color;
  private int cornerRadius;
  private ArrowDirection direction = ArrowDirection.RIGHT_TOP;
  private int height;
  private Paint paint;
  private Path path;
  private RectF rect;
  private int width;
  
  /**
   * Leaves paint, path and rect unset, and draw, setAlpha and setColorFilter all use them, so
   * those calls need the three-argument constructor.
   */
  public BubbleDrawable() {}
  
  public BubbleDrawable(int width, int height, int color)
  {
    this.width = width;
    this.height = height;
    this.color = color;
    init();
  }
  
  /**
   * Puts the tip against the right edge, centred at y = arrowY in the upper band. The arc from 0°
   * sweeping -135° rounds the tip before the edge runs back along top.
   */
  private void buildLeftBottomPath(int top, int bottom, float arrowY, float arrowRadius)
  {
    this.path.moveTo(0.0F, cornerRadius + top);
    this.path.lineTo(0.0F, bottom - cornerRadius);
    this.rect.set(0.0F, bottom - 2 * this.cornerRadius, 2 * this.cornerRadius, bottom);
    this.path.arcTo(this.rect, 180.0F, -90.0F);
    this.path.lineTo(width - this.cornerRadius, bottom);
    this.rect.set(width - 2 * this.cornerRadius, bottom - 2 * this.cornerRadius, width, bottom);
    this.path.arcTo(this.rect, 90.0F, -90.0F);
    this.path.lineTo(width, arrowY);
    this.rect.set(width - 2.0F * arrowRadius, arrowY - arrowRadius, width, arrowRadius + arrowY);
    this.path.arcTo(this.rect, 0.0F, -135.0F);
    this.path.lineTo(width - this.arrowSize - 10, top);
    this.path.lineTo(this.arrowSize, top);
    this.rect.set(0.0F, top, 2 * this.cornerRadius, 2 * this.cornerRadius + top);
    this.path.arcTo(this.rect, -90.0F, -180.0F);
  }
  
  /**
   * Puts the tip against the right edge, centred at y = height - arrowY in the lower band. The
   * bottom edge meets the tip circle at its 135° point, (width - r(1 + cos45°), height - arrowY +
   * r·cos45°).
   */
  private void buildLeftTopPath(int top, int bottom, float arrowY, float arrowRadius)
  {
    this.path.moveTo(0.0F, cornerRadius + top);
    this.path.lineTo(0.0F, bottom - cornerRadius);
    this.rect.set(0.0F, bottom - 2 * this.cornerRadius, 2 * this.cornerRadius, bottom);
    this.path.arcTo(this.rect, 180.0F, -90.0F);
    this.path.lineTo(width - this.arrowSize - 10, bottom);
    this.path.lineTo((float)(width - arrowRadius * (1.0D + Math.cos(0.7853981633974483D))), (float)(height - (arrowY - arrowRadius * Math.cos(0.7853981633974483D))));
    this.rect.set(width - 2.0F * arrowRadius, height - arrowY - arrowRadius, width, height - arrowY + arrowRadius);
    this.path.arcTo(this.rect, 135.0F, -90.0F);
    this.path.lineTo(width, cornerRadius + top);
    this.rect.set(width - 2 * this.cornerRadius, top, width, 2 * this.cornerRadius + top);
    this.path.arcTo(this.rect, 0.0F, -90.0F);
    this.path.lineTo(this.arrowSize + 5, top);
    this.rect.set(0.0F, top, 2 * this.cornerRadius, 2 * this.cornerRadius + top);
    this.path.arcTo(this.rect, -90.0F, -180.0F);
  }
  
  /**
   * Puts the tip against the left edge, centred at y = arrowY in the upper band. The top edge
   * meets the tip circle at its -45° point, and the 180° arc then sweeps round the tip's far side
   * through the starting point.
   */
  private void buildRightBottomPath(int top, int bottom, float arrowY, float arrowRadius)
  {
    this.path.moveTo(0.0F, arrowY);
    this.path.lineTo(0.0F, bottom - cornerRadius);
    this.rect.set(0.0F, bottom - 2 * this.cornerRadius, 2 * this.cornerRadius, bottom);
    this.path.arcTo(this.rect, 180.0F, -90.0F);
    this.path.lineTo(width - this.cornerRadius, bottom);
    this.rect.set(width - 2 * this.cornerRadius, bottom - 2 * this.cornerRadius, width, bottom);
    this.path.arcTo(this.rect, 90.0F, -90.0F);
    this.path.lineTo(width, cornerRadius + top);
    this.rect.set(width - 2 * this.cornerRadius, top, width, 2 * this.cornerRadius + top);
    this.path.arcTo(this.rect, 0.0F, -90.0F);
    this.path.lineTo(this.arrowSize + 10, top);
    this.path.lineTo((float)(arrowRadius * (1.0D + Math.cos(0.7853981633974483D))), (float)(arrowY - arrowRadius * Math.cos(0.7853981633974483D)));
    this.rect.set(0.0F, arrowY - arrowRadius, 2.0F * arrowRadius, arrowRadius + arrowY);
    this.path.arcTo(this.rect, -45.0F, -180.0F);
  }
  
  /**
   * Puts the tip against the left edge, centred at y = height - arrowY in the lower band. The 45°
   * arc from 180° ends on the tip's lower-left side before the bottom edge starts.
   */
  private void buildRightTopPath(int top, int bottom, float arrowY, float arrowRadius)
  {
    this.path.moveTo(0.0F, cornerRadius + top);
    this.path.lineTo(0.0F, this.height - arrowY);
    this.rect.set(0.0F, this.height - arrowY - arrowRadius, 2.0F * arrowRadius, this.height - arrowY + arrowRadius);
    this.path.arcTo(this.rect, 180.0F, -45.0F);
    this.path.lineTo(this.arrowSize + 10, bottom);
    this.path.lineTo(width - this.cornerRadius, bottom);
    this.rect.set(width - 2 * this.cornerRadius, bottom - 2 * this.cornerRadius, width, bottom);
    this.path.arcTo(this.rect, 90.0F, -90.0F);
    this.path.lineTo(width, cornerRadius + top);
    this.rect.set(width - 2 * this.cornerRadius, top, width, 2 * this.cornerRadius + top);
    this.path.arcTo(this.rect, 0.0F, -90.0F);
    this.path.lineTo(this.arrowSize, top);
    this.rect.set(0.0F, top, 2 * this.cornerRadius, 2 * this.cornerRadius + top);
    this.path.arcTo(this.rect, -90.0F, -180.0F);
  }
  
  private void init()
  {
    this.paint = new Paint(1);
    this.paint.setAntiAlias(true);
    this.paint.setColor(this.color);
    this.path = new Path();
    this.rect = new RectF();
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    // Coordinates come from the width and height fields, not from the drawable's bounds. With
    // arrowSize 20 and height 100: top is 20, bottom 80, arrowY 10, and arrowRadius = 10 / (√2 +
    // 1) ≈ 4.14, so arrowRadius·(√2 + 1) equals arrowY.
    int top = this.arrowSize;
    int bottom = this.height - this.arrowSize;
    float arrowY = top * 0.5F;
    float arrowRadius = (float)(arrowY / (1.0D / Math.cos(0.7853981633974483D) + 1.0D));
    // The build methods append to the shared path, so without this reset each redraw would add
    // another outline on top of the last.
    this.path.reset();
    if (this.direction == ArrowDirection.LEFT_TOP) {
      buildLeftTopPath(top, bottom, arrowY, arrowRadius);
    } else if (this.direction == ArrowDirection.LEFT_BOTTOM) {
      buildLeftBottomPath(top, bottom, arrowY, arrowRadius);
    } else if (this.direction == ArrowDirection.RIGHT_TOP) {
      buildRightTopPath(top, bottom, arrowY, arrowRadius);
    } else if (this.direction == ArrowDirection.RIGHT_BOTTOM) {
      buildRightBottomPath(top, bottom, arrowY, arrowRadius);
    }
    canvas.drawPath(this.path, this.paint);
  }
  
  @Override
  public int getOpacity()
  {
    // -3 is PixelFormat.TRANSLUCENT, since the corners and the area around the tip stay
    // transparent.
    return -3;
  }
  
  @Override
  public void setAlpha(int alpha)
  {
    this.paint.setAlpha(alpha);
  }
  
  public BubbleDrawable setDirection(ArrowDirection direction, int arrowSize)
  {
    this.direction = direction;
    this.arrowSize = arrowSize;
    invalidateSelf();
    return this;
  }
  
  public BubbleDrawable setRadius(int cornerRadius)
  {
    this.cornerRadius = cornerRadius;
    invalidateSelf();
    return this;
  }
  
  public BubbleDrawable setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
    invalidateSelf();
    return this;
  }
  
  @Override
  public void setColorFilter(ColorFilter colorFilter)
  {
    this.paint.setColorFilter(colorFilter);
  }
}
