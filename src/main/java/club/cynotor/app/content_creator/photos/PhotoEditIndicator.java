/*
 * Draws one round-capped bar under one of itemCount equal-width slots and slides it to a new slot
 * when the index changes. The bar width, colour and slot count come from styled attributes, with
 * defaults of 24 dp and 3 slots. onLayout derives the slot width and centres the bar;
 * setCurrentIndex animates indicatorX, which onDraw reads.
 */
package club.cynotor.app.content_creator.photos;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;

public class PhotoEditIndicator extends View {

    private int itemCount;
    private int itemWidth;
    private int currentIndex;
    private int indicatorWidth;
    private int indicatorColor;
    private int viewHeight;
    private Paint paint;
    private float indicatorX;

    public PhotoEditIndicator(Context context) {
        this(context, null);
    }

    public PhotoEditIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoEditIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PhotoEditIndicator, defStyleAttr, 0);

        indicatorWidth = (int) typedArray.getDimension(R.styleable.PhotoEditIndicator_indicator_width,
                ScreenUtils.dpToPx(24f));

        indicatorColor = typedArray.getColor(R.styleable.PhotoEditIndicator_indicator_color, context.getResources().getColor(R.color.bn_blue_normal));
        itemCount = typedArray.getInt(R.styleable.PhotoEditIndicator_item_count, 3);

        typedArray.recycle();

        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setColor(indicatorColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCurrentIndex(int index) {
        // Indexes at or past itemCount are ignored, and so is the current index.
        if (index >= itemCount) {
            return;
        }

        if (index == currentIndex) {
            return;
        }

        // Animates an offset from 0 to the slot distance over 200 ms and adds it to startX, the
        // centred x of the old slot. For example, a width of 300 with 3 slots gives an itemWidth
        // of 100; a 24 px bar at slot 0 starts at 38, and moving to slot 2 animates it to 238.
        final ValueAnimator animator = ValueAnimator.ofInt(0, (index - currentIndex) * itemWidth);
        animator.setDuration(200);

        final float startX = currentIndex * itemWidth + (itemWidth - indicatorWidth) * 1f / 2;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();

                indicatorX = value + startX;
                invalidate();
            }
        });
        animator.start();

        // currentIndex changes at once, not when the animation ends.
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getItemCount() {
        return itemCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(indicatorX, viewHeight / 2, indicatorWidth + indicatorX, viewHeight / 2, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewHeight = getHeight();
        // Slot width and bar position are recomputed only here, so a setItemCount call takes
        // effect at the next layout.
        itemWidth = (int) (getWidth() * 1f / itemCount);
        indicatorX = (itemWidth - indicatorWidth) * 1f / 2 + currentIndex * itemWidth;

        // The stroke width equals the view height, so the line fills the view vertically.
        paint.setStrokeWidth(viewHeight);
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
}
