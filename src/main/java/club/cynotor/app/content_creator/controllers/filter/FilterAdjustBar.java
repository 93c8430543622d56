/*
 * Draws a horizontal slider: a background track, a filled part up to a thumb bitmap, and a bold
 * percent label above or below the thumb. Touch sets an integer percent and reports it to a
 * listener. The constructor reads colors, sizes, the thumb image and the label side from styled
 * attributes. onMeasure sizes the view, then places the thumb center (pointX, pointY) from the
 * measured size and the current percent. onDraw reads that shared state; touch and setPercent each
 * change pointX and percent together and redraw. Because onMeasure recomputes pointX from percent,
 * a percent set before layout is placed correctly once the view is measured.
 */
package club.cynotor.app.content_creator.controllers.filter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;

public class FilterAdjustBar extends View {

  /**
   * Cached by onMeasure so that onDraw, touch handling and setPercent all use the same track
   * bounds; it stays 0 until the first measure.
   */
  private int measuredWidth;
  private int measuredHeight;

  private int progressHeight;
  private int progressBgColor;
  private int progressColor;
  private Bitmap pointBitmap;
  private int pointRadius;
  /**
   * Thumb center in view pixels; pointX runs from pointRadius to measuredWidth - pointRadius while
   * the thumb is dragged.
   */
  private float pointX;
  private float pointY;
  /**
   * Truncated to an int from the thumb position on touch; setPercent stores whatever value it is
   * given.
   */
  private int percent = 100;
  private String percentText = "100%";
  private int progressTxtColor;
  private int progressTxtSize;
  private int txtMargin;
  private Location txtLocation;
  private Paint paint;
  private int textHeight;
  private OnProgressChangedListener listener;

  public FilterAdjustBar(Context context) {
    this(context, null);
  }

  public FilterAdjustBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FilterAdjustBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FilterAdjustBar, defStyleAttr, 0);
    progressBgColor = typedArray.getColor(R.styleable.FilterAdjustBar_progress_bg_color, context.getResources().getColor(R.color.background));
    progressColor = typedArray.getColor(R.styleable.FilterAdjustBar_progress_color, context.getResources().getColor(R.color.bn_blue_normal));
    progressHeight = (int) typedArray.getDimension(R.styleable.FilterAdjustBar_progress_height, ScreenUtils.dpToPx(2.0F));
    int pointResId = typedArray.getResourceId(R.styleable.FilterAdjustBar_point_drawable, R.drawable.ic_filter_seekbar_point);
    pointRadius = (int) typedArray.getDimension(R.styleable.FilterAdjustBar_point_radius, ScreenUtils.dpToPx(21.0F));
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.outHeight = options.outWidth = pointRadius * 2;
    // The bitmap is drawn with its top-left corner at the thumb center minus pointRadius, so it
    // sits centered only if it is 2 * pointRadius pixels square.
    pointBitmap = BitmapFactory.decodeResource(context.getResources(), pointResId, options);
    progressTxtColor = typedArray.getColor(R.styleable.FilterAdjustBar_progress_txt_color, context.getResources().getColor(R.color.black_47));
    progressTxtSize = (int) typedArray.getDimension(R.styleable.FilterAdjustBar_progress_txt_size, ScreenUtils.spToPx(14.0F));
    // fromValue returns null for an unknown attribute value; every branch tests for Top, so null
    // lays out like Bottom.
    txtLocation = Location.fromValue(typedArray.getInt(R.styleable.FilterAdjustBar_progress_txt_location, Location.Top.value));
    txtMargin = (int) typedArray.getDimension(R.styleable.FilterAdjustBar_progress_txt_margin, ScreenUtils.dpToPx(2.0F));

    typedArray.recycle();

    initPaint();
  }

  private void initPaint() {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setAntiAlias(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    paint.setTextSize(progressTxtSize);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Recomputed on every draw, matching the value measureHeight fills in. The extra 2 px pad is
    // taken back off at the bottom-text offset below.
    textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;

    // 计算文本宽度
    Rect textBounds = new Rect();
    paint.getTextBounds(percentText, 0, percentText.length(), textBounds);
    int textWidth = textBounds.right - textBounds.left;

    paint.setColor(progressBgColor);
    paint.setStrokeWidth(progressHeight);
    canvas.drawLine(pointRadius, pointY, measuredWidth - pointRadius, pointY, paint);

    paint.setColor(progressColor);
    // Keeps the filled line and the thumb from starting left of the track; percent 0 gives pointX
    // at the radius.
    float pX = pointX < pointRadius ? pointRadius : pointX;
    canvas.drawLine(pointRadius, pointY, pX, pointY, paint);
    canvas.drawBitmap(pointBitmap, pX - pointRadius, pointY - pointRadius, null);

    paint.setColor(progressTxtColor);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    float txtY;
    if (txtLocation == Location.Top) {
      // drawText positions by baseline, so a Top label sits with its baseline txtMargin above the
      // thumb's top edge.
      txtY = pointY - pointRadius - txtMargin;
    } else {
      txtY = pointY + pointRadius + txtMargin + textHeight - 2;
    }
    // textWidth / 2 is integer division; the label is centered horizontally on the clamped thumb
    // x.
    canvas.drawText(percentText, pX - textWidth / 2, txtY, paint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);

    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    measureWidth(widthSize, widthMode);
    measureHeight(heightSize, heightMode);

    setMeasuredDimension(measuredWidth, measuredHeight);

    // Height of the whole content block: thumb diameter, label height and margin. With height 100,
    // radius 21, textHeight 20 and margin 2, it is 64 and the block starts (100 - 64) / 2 = 18 px
    // down.
    float centerY = pointRadius * 2 + textHeight + txtMargin;

    if (txtLocation == Location.Top) {
      // Continuing that example, the label and margin come first, so the thumb center is 18 + 20 +
      // 2 + 21 = 61, which the formula gives as 64 + 18 - 21.
      pointY = centerY + (measuredHeight - centerY) / 2 - pointRadius;
    } else {
      // With the label below, the thumb comes first: 18 + 21 = 39.
      pointY = (measuredHeight - centerY) / 2 + pointRadius;
    }
    // Pure int arithmetic, so the result is truncated before it becomes a float; width 442, radius
    // 21 and percent 50 give 21 + 400 * 50 / 100 = 221.
    pointX = pointRadius + (measuredWidth - pointRadius * 2) * percent / 100;
  }

  private void measureWidth(int widthSize, int widthMode) {
    switch (widthMode) {
      case MeasureSpec.EXACTLY: {
        measuredWidth = widthSize;
        break;
      }
      case MeasureSpec.UNSPECIFIED: {
        // With no limit, the view asks for the thumb diameter plus a 100 px track.
        measuredWidth = pointRadius * 2 + 100;
        break;
      }
      case MeasureSpec.AT_MOST: {
        measuredWidth = Math.min(pointRadius * 2 + 100, widthSize);
        break;
      }
    }
  }

  private void measureHeight(int heightSize, int heightMode) {
    switch (heightMode) {
      case MeasureSpec.EXACTLY: {
        paint.setTextSize(progressTxtSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
        measuredHeight = heightSize;
        break;
      }
      default: {
        paint.setTextSize(progressTxtSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top) + 2;
        // Wrap-content height equals the content block, so the centering offset in onMeasure
        // becomes 0.
        measuredHeight = textHeight + txtMargin + pointRadius * 2;
        break;
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only down and move events change the value; lifting the finger leaves the last position in
    // place.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE: {
        pointX = event.getX();
        if (pointX > measuredWidth - pointRadius) {
          pointX = measuredWidth - pointRadius;
        }
        if (pointX < pointRadius) {
          pointX = pointRadius;
        }
        // Example: width 442, radius 21, touch x 300 gives (300 - 21) / 400 * 100 = 69.75, which
        // is truncated to 69.
        percent = (int) ((1.0f * (pointX - pointRadius)) / (measuredWidth - pointRadius * 2) * 100);
        percentText = percent + "%";
        invalidate();
        if (listener != null) {
          // Called on every down and move event, even when percent has not changed.
          listener.onProgressChanged(percent);
        }
        break;
      }
    }
    // Consuming every event, including the first down event, keeps the move events of the gesture
    // coming to this view.
    return true;
  }

  public void setOnProgressChangedListener(OnProgressChangedListener listener) {
    this.listener = listener;
  }

  public void setPercent(int mProgress) {
    percent = mProgress;
    percentText = percent + "%";

    // The value is not limited here; onDraw only moves pX up to the left track end when it falls
    // below it.
    pointX = pointRadius + (measuredWidth - pointRadius * 2) * percent / 100;
    invalidate();
  }

  public static enum Location {
    Top(0), Bottom(1);

    /**
     * Matches the integer value of the progress_txt_location attribute.
     */
    int value;

    Location(int value) {
      this.value = value;
    }


    public static Location fromValue(int value) {
      for (Location location : values()) {
        if (location.value == value) {
          return location;
        }
      }
      return null;
    }
  }

  public interface OnProgressChangedListener {
    /**
     * Receives percent only from touch input; setPercent does not call it.
     */
    public void onProgressChanged(int progress);
  }
}
