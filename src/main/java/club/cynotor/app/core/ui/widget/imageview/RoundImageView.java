/*
 * An ImageView that can draw its image as a circle, as a rounded rectangle or, by default, as
 * plain ImageView output. The shape comes from the type and border_radius XML attributes, can be
 * changed with setType and setBorderRadius, and is saved and restored with the view state. For the
 * two custom shapes every onDraw turns the drawable into a bitmap shader scaled to the view and
 * fills a circle or rounded rect with it. onMeasure supplies the circle diameter and onSizeChanged
 * or setType supplies the rounded rect, so the shader math depends on layout having run.
 */
package club.cynotor.app.core.ui.widget.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ImageView;

import club.cynotor.app.core.R;
import club.cynotor.base.util.ScreenUtils;

public class RoundImageView extends ImageView {
    /**
     * Corner radius used when the XML sets none: 3dp converted to pixels.
     */
    private static final int DEFAULT_BORDER_RADIUS = ScreenUtils.dpToPx(3);
    private int borderRadius;
    private ShapeType type = ShapeType.Normal;
    private Paint paint;
    private RectF roundRect;
    private Matrix matrix;
    /**
     * Set only by onMeasure in Circle mode; stays 0 until the first measure pass.
     */
    private int diameter;
    private int circleRadius;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        borderRadius = ta.getDimensionPixelSize(R.styleable.RoundImageView_border_radius, DEFAULT_BORDER_RADIUS);
        type = ShapeType.fromValue(ta.getInt(R.styleable.RoundImageView_type, ShapeType.Normal.value));
        ta.recycle();
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is rendered into a new ARGB bitmap
     * at its intrinsic size, and null is returned when that size is negative, as it is for
     * drawables with no intrinsic size.
     */
    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w < 0 || h < 0)
            return null;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * When no bitmap can be made, the paint keeps its previous shader.
     */
    public void updateShader() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        Bitmap bitmap = toBitmap(d);
        if (bitmap != null && !bitmap.isRecycled()) {
            // CLAMP repeats edge pixels beyond the bitmap; the shader is anchored at the view's
            // top-left corner and only scaled, not translated.
            BitmapShader bsd = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 1;
            if (type == ShapeType.Circle) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Scales so the shorter bitmap side equals the diameter: a 300x200 bitmap in a
                // 100px circle gets scale 0.5, so the bitmap is drawn at 150x100.
                int s = Math.min(w, h);
                scale = 1.0f * diameter / s;
            } else if (type == ShapeType.RoundCorner) {
                float sx = 1.0f * getWidth() / bitmap.getWidth();
                float sy = 1.0f * getHeight() / bitmap.getHeight();
                // Using the larger ratio makes the bitmap cover the whole view: a 100x100 bitmap
                // in a 200x100 view gets scale 2, so it is drawn at 200x200 and the lower half
                // falls outside.
                scale = Math.max(sx, sy);
            }
            matrix.setScale(scale, scale);
            bsd.setLocalMatrix(matrix);

            paint.setShader(bsd);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        // The shader is rebuilt on every draw, so a new drawable or size is picked up without
        // extra calls.
        updateShader();

        if (type == ShapeType.Circle) {
            // Centre and radius are both circleRadius, so the circle fills the square set in
            // onMeasure.
            canvas.drawCircle(circleRadius, circleRadius, circleRadius, paint);
        }
        else if (type == ShapeType.RoundCorner) {
            // roundRect is created in onSizeChanged while the type is RoundCorner, and in setType.
            canvas.drawRoundRect(roundRect, borderRadius, borderRadius, paint);
        } else {
            // Normal mode draws as a plain ImageView; anything thrown while drawing is swallowed.
            try {
                super.onDraw(canvas);
            } catch (Throwable ignore) {
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (type == ShapeType.Circle) {
            // Circle mode forces a square of the smaller measured side, e.g. 120x80 becomes 80x80
            // with radius 40.
            diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
            circleRadius = diameter / 2;
            setMeasuredDimension(diameter, diameter);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle built by onSaveInstanceState carries the extra keys; any other state goes
        // straight to the superclass.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(((Bundle) state).getParcelable("state_instance"));
            type = ShapeType.fromValue(bundle.getInt("state_type"));
            borderRadius = bundle.getInt("state_border_radius");
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("state_instance", super.onSaveInstanceState());
        bundle.putInt("state_type", type.value);
        bundle.putInt("state_border_radius", borderRadius);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (type == ShapeType.RoundCorner) {
            roundRect = new RectF(0, 0, getWidth(), getHeight());
        }
    }

    public void setBorderRadius(int borderRadius) {
        if (this.borderRadius != borderRadius) {
            this.borderRadius = borderRadius;
            invalidate();
        }
    }

    /**
     * Any type other than RoundCorner or Circle, including Normal, is stored as Circle.
     */
    public void setType(ShapeType type) {
        if (this.type != type) {
            this.type = type;
            if (this.type != ShapeType.RoundCorner && this.type != ShapeType.Circle) {
                this.type = ShapeType.Circle;
            }
            // onSizeChanged does not run again when the size stays the same.
            roundRect = new RectF(0, 0, getWidth(), getHeight());

            // Requests a new layout so onMeasure can square the view or release the square for the
            // new type.
            requestLayout();
        }
    }

    public enum ShapeType {
        Normal(0), Circle(1), RoundCorner(2);
        int value;

        ShapeType(int v) {
            value = v;
        }

        /**
         * Unknown values map to Circle.
         */
        static ShapeType fromValue(int t) {
            for (ShapeType st : values())
                if (st.value == t)
                    return st;

            return ShapeType.Circle;
        }
    }
}
