/*
 * Clips its children to a rounded rectangle or a circle, optionally draws a border along that
 * shape, and ignores touches that begin outside it. onSizeChanged builds the shape path and a
 * matching hit region from the current size and padding. dispatchDraw uses the path as a mask and
 * dispatchTouchEvent uses the region, so both follow the last size change.
 */
package club.cynotor.app.core.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import club.cynotor.app.core.R;

public class RoundConnerFrameLayout extends FrameLayout {

    private Paint paint;
    private Path clipPath;
    private Region clipRegion;
    /**
     * Eight radii in the x,y pair order Path.addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left.
     */
    private float[] cornerRadii = new float[8];
    private int strokeColor;
    private int strokeWidth;
    private boolean roundAsCircle = false;

    public RoundConnerFrameLayout(Context context) {
        this(context, null);
    }

    public RoundConnerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundConnerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundConnerFrameLayout);
        roundAsCircle = array.getBoolean(R.styleable.RoundConnerFrameLayout_round_as_circle, false);
        strokeColor = array.getColor(R.styleable.RoundConnerFrameLayout_stroke_color, Color.WHITE);
        strokeWidth = array.getDimensionPixelSize(R.styleable.RoundConnerFrameLayout_stroke_width, 0);
        int corner = array.getDimensionPixelSize(R.styleable.RoundConnerFrameLayout_round_corner, 0);
        // Each corner falls back to round_corner. With round_corner 12 and only
        // round_corner_top_left 0 set, the radii become 0,0 for top-left and 12 for the other six
        // entries.
        int cornerTopLeft = array.getDimensionPixelSize(R.styleable.RoundConnerFrameLayout_round_corner_top_left, corner);
        int cornerTopRight = array.getDimensionPixelSize(R.styleable.RoundConnerFrameLayout_round_corner_top_right, corner);
        int cornerBottomLeft = array.getDimensionPixelSize(R.styleable.RoundConnerFrameLayout_round_corner_bottom_left, corner);
        int cornerBottomRight = array.getDimensionPixelSize(R.styleable.RoundConnerFrameLayout_round_corner_bottom_right, corner);
        array.recycle();

        cornerRadii[0] = cornerTopLeft;
        cornerRadii[1] = cornerTopLeft;

        cornerRadii[2] = cornerTopRight;
        cornerRadii[3] = cornerTopRight;

        cornerRadii[4] = cornerBottomRight;
        cornerRadii[5] = cornerBottomRight;

        cornerRadii[6] = cornerBottomLeft;
        cornerRadii[7] = cornerBottomLeft;

        clipPath = new Path();
        clipRegion = new Region();

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The shape is laid inside the padding, so padded area is clipped away.
        RectF rect = new RectF();
        rect.left = getPaddingLeft();
        rect.top = getPaddingTop();
        rect.right = w - getPaddingRight();
        rect.bottom = h - getPaddingBottom();

        clipPath.reset();
        if (roundAsCircle) {
            // The radius is half the shorter padded side, centred on the whole view: a 200 by 120
            // view with no padding gets radius 60 at (100, 60).
            float radius = (rect.width() >= rect.height() ? rect.height() : rect.width()) / 2.0f;
            PointF center = new PointF(w / 2, h / 2);
            clipPath.addCircle(center.x, center.y, radius, Path.Direction.CW);
            clipPath.moveTo(-10, -10);
            clipPath.moveTo(w + 10, h + 10);
        } else {
            clipPath.addRoundRect(rect, cornerRadii, Path.Direction.CW);
        }
        // Region.setPath limits the hit region to the padded rectangle.
        Region region = new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        clipRegion.setPath(clipPath, region);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing into a separate layer lets the DST_IN mask below cut only the children and
        // border, not what lies behind this view.
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);

        if (strokeWidth > 0) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // The stroke is centred on the path and its outer half is later cut by the mask, so
            // doubling keeps strokeWidth pixels visible inside the shape.
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
        }

        // DST_IN with an opaque fill keeps layer pixels only where the path covers them; restore
        // then composites the clipped layer.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(clipPath, paint);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // Only ACTION_DOWN is tested. A press outside the shape returns false so the gesture is
        // not taken, while later events of an accepted gesture pass even when they leave the
        // shape.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || clipRegion.contains(x, y))
            return super.dispatchTouchEvent(ev);
        return false;
    }
}
