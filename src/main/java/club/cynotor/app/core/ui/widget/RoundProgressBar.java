/*
 * Circular progress ring with an optional centred percentage label, configured from XML
 * attributes. The constructor reads the attributes and builds two paints once, and onMeasure
 * forces a square and caches the size. onDraw paints the full background ring, then the progress
 * arc and label from progress, which setProgress updates before invalidating.
 */
package club.cynotor.app.core.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import club.cynotor.app.core.R;
import club.cynotor.base.util.ScreenUtils;

public class RoundProgressBar extends View {

    private int backgroundColor;
    private int progressColor;
    /**
     * Read as a percentage and not clamped, so values over 100 draw a full ring while the label
     * shows the raw number.
     */
    private int progress;
    private int progressWidth;
    private int textSize;
    private int textColor;
    private int viewWidth;
    private int viewHeight;
    private boolean showText;

    private Paint progressPaint;
    private Paint textPaint;

    private RectF progressRect = new RectF();
    private Rect textBounds = new Rect();

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 从XML中的自定义属性获取值
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar,
                defStyleAttr, 0);

        // 通过array可以获取到XML中我们配置的一些自定义的属性
        backgroundColor = array.getColor(R.styleable.RoundProgressBar_pb_background_color,
                context.getResources().getColor(R.color.white20));
        // Defaults: white20 track, white arc and text, 6 dp stroke, 10 sp text, label shown,
        // progress 0.
        progressColor = array.getColor(R.styleable.RoundProgressBar_pb_progress_color,
                context.getResources().getColor(R.color.white));
        progressWidth = array.getDimensionPixelOffset(R.styleable.RoundProgressBar_pb_progress_width,
                ScreenUtils.dpToPx(6));
        showText = array.getBoolean(R.styleable.RoundProgressBar_pb_with_text, true);
        textSize = array.getDimensionPixelSize(R.styleable.RoundProgressBar_pb_text_size,
                ScreenUtils.spToPx(10));
        textColor = array.getColor(R.styleable.RoundProgressBar_pb_text_color,
                context.getResources().getColor(R.color.white));
        progress = array.getInt(R.styleable.RoundProgressBar_pb_progress, 0);

        array.recycle();

        initPaints();
    }

    private void initPaints() {
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to the measured width, so the view is always square whatever height the
        // layout asked for.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Inset by half the stroke width so the stroke stays inside the view: a 200-pixel view
        // with an 18-pixel stroke draws on a rect from 9 to 191.
        progressRect.set(progressWidth / 2, progressWidth / 2, viewWidth - progressWidth / 2,
                viewHeight - progressWidth / 2);

        progressPaint.setColor(backgroundColor);
        // Starts at -90 degrees, the top, and sweeps clockwise; this full ring is the track under
        // the progress arc.
        canvas.drawArc(progressRect, -90, 360, false, progressPaint);

        progressPaint.setColor(progressColor);
        // The sweep is a share of 360: progress 25 gives 90 degrees, a quarter ring ending at the
        // right side.
        float sweep = 360 * (progress / 100f);
        canvas.drawArc(progressRect, -90, sweep, false, progressPaint);

        if (showText) {
            String percent = progress + "%";
            textPaint.getTextBounds(percent, 0, percent.length(), textBounds);
            float x = (viewWidth - textBounds.width()) * 0.5f;
            // Text bounds centre the label horizontally. y is the top of a vertically centred box
            // plus its height, giving the baseline: a 200-pixel view with 30-pixel-high text puts
            // it at 115.
            float y = (viewHeight - textBounds.height()) * 0.5f + textBounds.height();
            canvas.drawText(percent, x, y, textPaint);
        }
    }
}
