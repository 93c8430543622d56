/*
 * Draws a horizontal slider: a track line, a thumb bitmap scaled to the point diameter, and an
 * optional bold percent label above or below the thumb. In normal mode the thumb maps 0..100 from
 * the left end of the track. In mixed mode 0 sits at the centre, the range is -100..100, and the
 * fill runs from the centre to the thumb. onMeasure sizes the view, finds the track's y and,
 * unless setPercent fixed the position, places the thumb from percent; onDraw only reads those
 * fields, so it depends on a prior measure pass. Dragging updates percent and notifies the
 * listener, while setPercent maps the other way.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;

public class STProgressBar extends View {

    /**
     * Called from touch handling only; setPercent does not notify it.
     */
    public interface OnProgressChangedListener {
        void onPercentChanged(int percent);
    }
    public enum TextLocation {
        Top(0), Bottom(1);
        int value;
        TextLocation(int value) {
            this.value = value;
        }
        /**
         * Returns null for an unknown value; onMeasure and onDraw then take their Bottom branches,
         * since both only test for Top.
         */
        public static TextLocation fromValue(int v) {
            for (TextLocation c : TextLocation.values()) {
                if (c.value == v) return c;
            }
            return null;
        }
    }
    private int bgColor;
    private int progressColor;
    private int progressHeight;
    private Bitmap pointBitmap;
    private int pointRadius;
    private int textColor;
    private int textSize;
    private TextLocation textLocation;
    private int textMargin;
    private boolean showPercentage;

    private Paint paint;
    private String text;
    private int measuredWidth;
    private int measuredHeight;
    private int textHeight;
    private Rect textBounds;
    private float lineY; //the progress bar y
    private float thumbX; //point x
    private int percent;
    private OnProgressChangedListener listener;
    private boolean isMixed;
    /**
     * Set by setPercent once the view is measured; nothing in this class resets it.
     */
    private boolean percentFixed;

    public STProgressBar(Context context) {
        this(context, null);
    }

    public STProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Starts at 100 percent with the label already showing it, so an unconfigured bar is full.
     */
    public STProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textBounds = new Rect();
        text = "100%";
        percent = 100;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.STProgressBar, defStyle, 0);
        bgColor = a.getColor(R.styleable.STProgressBar_progress_bg_color, context.getResources().getColor(R.color.background));
        progressColor = a.getColor(R.styleable.STProgressBar_progress_color, context.getResources().getColor(R.color.bn_blue_normal));
        progressHeight = (int) a.getDimension(R.styleable.STProgressBar_progress_height, ScreenUtils.dpToPx(2f));
        int pointDrawableResId = a.getResourceId(R.styleable.STProgressBar_point_drawable, R.mipmap.ic_filter_seekbar_point);
        pointRadius = (int) a.getDimension(R.styleable.STProgressBar_point_radius, ScreenUtils.dpToPx(21f));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = pointRadius * 2;
        options.outWidth = options.outHeight;
        // The thumb bitmap is scaled to exactly twice pointRadius, which the track insets and
        // thumb offsets in onDraw rely on.
        pointBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), pointDrawableResId, options),
                pointRadius * 2, pointRadius * 2, true);
        textColor = a.getColor(R.styleable.STProgressBar_progress_txt_color, context.getResources().getColor(R.color.black_47));
        textSize = (int)a.getDimension(R.styleable.STProgressBar_progress_txt_size, ScreenUtils.spToPx(14f));
        textLocation = TextLocation.fromValue(a.getInt(R.styleable.STProgressBar_progress_txt_location, TextLocation.Top.value));
        textMargin = (int) a.getDimension(R.styleable.STProgressBar_progress_txt_margin, ScreenUtils.dpToPx(2f));
        showPercentage = a.getBoolean(R.styleable.STProgressBar_progress_show_percentage, true);
        a.recycle();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
    }

    /**
     * AT_MOST gives the UNSPECIFIED width, capped at the available size. UNSPECIFIED gives the
     * thumb diameter plus 100 px, e.g. radius 30 gives 160.
     */
    private void measureWidth(int width, int mode) {
        if (mode == MeasureSpec.EXACTLY) {
            measuredWidth = width;
        } else if(mode == MeasureSpec.UNSPECIFIED) {
            measuredWidth = pointRadius * 2 + 100;
        } else {
            measuredWidth = Math.min(pointRadius * 2 + 100, width);
        }
    }

    /**
     * In non-exact modes the height is label plus margin plus thumb diameter; for example,
     * textHeight 20, margin 3 and radius 30 give 83, and AT_MOST is not capped by the available
     * height. In EXACTLY mode textHeight is not updated here, so onMeasure uses whatever value
     * onDraw or an earlier measure left, which is 0 before either has run.
     */
    private void measureHeight(int height, int mode) {
        if (mode == MeasureSpec.EXACTLY) {
            measuredHeight = height;
        } else {
            paint.setTextSize(textSize);
            Paint.FontMetrics fm = paint.getFontMetrics();
            if (showPercentage) {
                // Two pixels of padding are added to the font's top-to-descent height; onDraw
                // subtracts them again when placing a Bottom label.
                textHeight = (int)Math.ceil(fm.descent - fm.top) + 2 ;
            } else {
                textHeight = 0;
            }
            measuredHeight = textHeight + textMargin + pointRadius * 2;
        }
    }

    public int getPercent() {
        return percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Recomputed here regardless of showPercentage; this value also feeds lineY in onMeasure
        // when the height is measured EXACTLY.
        textHeight = (int)Math.ceil(fm.descent - fm.top) + 2 ;
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Label width, used to centre the label horizontally on the thumb.
        int textWidth = textBounds.right - textBounds.left;
        //draw progress bar
        paint.setColor(bgColor);
        paint.setStrokeWidth(progressHeight);
        // The track is inset by pointRadius at both ends so the thumb bitmap, centred on thumbX,
        // stays inside the view.
        canvas.drawLine(pointRadius, lineY, measuredWidth - pointRadius,lineY,paint);

        // In mixed mode a small dot in the background colour marks the centre, 20 px above the
        // track.
        if (isMixed) {
            //draw middle point
            canvas.drawCircle(measuredWidth / 2, lineY - 20f, 6, paint);
        }

        paint.setColor(progressColor);

        float startX = thumbX;
        // This clamp keeps the thumb and fill on the track.
        if(startX < pointRadius) {
            startX = pointRadius;
        }

        // Mixed fill always runs between the centre and the thumb, so it grows leftward for
        // negative percents and rightward for positive ones.
        if (isMixed) {
            if (startX > measuredWidth / 2) {
                canvas.drawLine(measuredWidth / 2, lineY, startX,lineY,paint);
            } else {
                canvas.drawLine(startX, lineY, measuredWidth / 2,lineY,paint);
            }

            canvas.drawBitmap(pointBitmap, startX - pointRadius, lineY - pointRadius, null);

        } else {

            canvas.drawLine(pointRadius, lineY, startX, lineY, paint);

            canvas.drawBitmap(pointBitmap, startX - pointRadius, lineY - pointRadius, null);
        }


        paint.setColor(textColor);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        float textY;
        // The y is a text baseline. Top places it margin pixels above the thumb. Bottom places it
        // textHeight below the thumb plus margin, minus the 2 px padding added to textHeight.
        if (textLocation == TextLocation.Top) {
            textY = lineY - pointRadius - textMargin;
        } else {
            textY = lineY + pointRadius + textMargin + textHeight - 2;
        }
        if (showPercentage) {
            canvas.drawText(text, startX - textWidth / 2, textY, paint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        measureWidth(width, widthMode);
        measureHeight(height, heightMode);
        setMeasuredDimension(measuredWidth, measuredHeight);

        // Content height is thumb diameter plus label plus margin. lineY centres that block in the
        // measured height and puts the track at the thumb's centre; for example, height 100,
        // radius 30, label 20 and margin 3 leave 17 spare, so Top gives 30 + 20 + 3 + 8.5 = 61.5
        // and Bottom gives 38.5.
        int totalHeight = pointRadius * 2 + textHeight + textMargin;
        if (textLocation == TextLocation.Top) {
            lineY = pointRadius + textHeight + textMargin + (measuredHeight - totalHeight) / 2f;
        } else {
            lineY = pointRadius + (measuredHeight - totalHeight) / 2f;
        }
        //if not select, location cumputed by percent , else fixed
        if (!percentFixed) {
            // Same mapping as setPercent: width 300, radius 20 and 100% give 280, the rightmost
            // thumb centre.
            // Touch does not set percentFixed, so after a drag this line repositions the thumb
            // from percent.
            float w = measuredWidth - pointRadius * 2;
            if (isMixed) {
                // In mixed mode percent 0 lands on the middle; for example, width 300 and radius
                // 20 give 130 + 0 + 20 = 150.
                thumbX = w / 2 + percent * (w / 2) / 100 + pointRadius;
            } else {
                thumbX = w * percent / 100 + pointRadius;
            }
        }
    }


    /**
     * ACTION_DOWN falls through to ACTION_MOVE, so a tap jumps the thumb to the touch point. The x
     * is clamped to the track before converting, so for a positive track width percent stays in
     * 0..100, or -100..100 in mixed mode. Returning true for every action keeps the gesture's
     * later events coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

            case MotionEvent.ACTION_MOVE:

                thumbX = event.getX();
                if (thumbX > measuredWidth - pointRadius) {
                    thumbX = measuredWidth - pointRadius;
                }

                if (thumbX < pointRadius) {
                    thumbX = pointRadius;
                }

                float w = measuredWidth - pointRadius * 2;
                float x = thumbX - pointRadius;

                if (isMixed) {
                    float w2 = w / 2;
                    float d = x - w2;
                    // Offset from the centre over half the track, truncated toward zero; for
                    // example, width 300, radius 20 and a touch at 85 give x 65, d -65 and percent
                    // -50.
                    percent = (int)((d / w2) * 100);
                } else {
                    // For example, width 300, radius 20 and a touch at 150 give 130 / 260, so 50.
                    percent = (int)((x / w) * 100);
                }
                text = percent + "%";
                // The listener is called on every move event, even when the percent did not
                // change.
                if (listener != null) {
                    listener.onPercentChanged(percent);
                }
                postInvalidate();
                Log.e("STProgressBar", "percent = " + percent + ", lastX = " + thumbX);
                break;
        }
        return true;
    }

    /**
     * Only redraws: thumbX and percent stay as they were until the next measure pass or setPercent
     * recomputes thumbX for the new mode.
     */
    public void setIsMixed(boolean isMixed) {
        this.isMixed = isMixed;
        postInvalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Inverse of the touch mapping, e.g. width 300, radius 20, mixed mode and -50 give thumbX 85.
     * Uses the current measuredWidth and, once the view has been measured, marks the position
     * fixed, so later measure passes leave thumbX alone. Percent is not clamped; the expected
     * range is -100..100 in mixed mode and
     * 0..100 otherwise.
     */
    public void setPercent(int percent) {
        // Before the first measure, measuredWidth is 0, so the thumbX computed below is
        // provisional and onMeasure replaces it from the stored percent.
        this.percentFixed = measuredWidth > 0;
        this.percent = percent;
        this.text = percent + "%";

        float w = (measuredWidth - pointRadius * 2);
        if (isMixed) {
            float w2 = w / 2;
            float d = percent * w2 / 100;
            thumbX = w2 + d + pointRadius;
        } else {
            thumbX = w * percent / 100 + pointRadius;
        }

        postInvalidate();
    }

    /**
     * Redraws without requesting a layout, so the measured height keeps or lacks room for the
     * label as it was last measured.
     */
    public void setShowPercentage(boolean showPercentage) {
        this.showPercentage = showPercentage;
        postInvalidate();
    }
}
