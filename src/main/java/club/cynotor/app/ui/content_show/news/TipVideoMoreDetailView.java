/*
 * Draws a swipe-up hint: an arrow bitmap that bounces vertically, above a hand bubble and a line
 * of bold blue text at the bottom. onMeasure derives the bounce start offset from the arrow
 * height. startBounce then animates arrowY from that offset to 0 and back indefinitely, and each
 * frame triggers a redraw. reset stops the animation, hides the view and frees both bitmaps; the
 * bubble bitmap is a static cache shared by all instances.
 */
package club.cynotor.app.ui.content_show.news;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.photos.tips.BubbleDrawable;
import club.cynotor.base.util.ScreenUtils;

public class TipVideoMoreDetailView extends View {

    private Paint textPaint;
    private int textWidth;
    private Bitmap arrowBitmap;
    private int arrowWidth;
    private int arrowHeight;
    private ValueAnimator bounceAnimator;
    private BubbleDrawable handDrawable;
    /**
     * Shared across instances; it is rendered once and rebuilt on the next draw after reset
     * recycles it.
     */
    private static Bitmap cachedHandBitmap = null;
    private float arrowY;
    private float baseOffset;

    public TipVideoMoreDetailView(Context context) {
        this(context, null);
    }

    public TipVideoMoreDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public TipVideoMoreDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arrowBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_slide_up_tips);
        arrowWidth = arrowBitmap.getWidth();
        arrowHeight = arrowBitmap.getHeight();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ScreenUtils.spToPx(14.0f));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(context.getResources().getColor(R.color.bn_blue_normal));
        Rect bounds = new Rect();
        String tips = "上滑查看更多内容";
        textPaint.getTextBounds(tips, 0, tips.length(), bounds);
        // Measured once here and used to centre the text in onDraw.
        textWidth = bounds.right - bounds.left;
        handDrawable = new BubbleDrawable();
    }

    private static Bitmap renderHandBitmap(BubbleDrawable drawable) {
        if(cachedHandBitmap == null) {
            // A non-opaque drawable gets an alpha-capable config so that its transparent parts
            // stay transparent.
            cachedHandBitmap = Bitmap.createBitmap(drawable.getBubbleWidth(), drawable.getBubbleHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas bitmapCanvas = new Canvas(cachedHandBitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(bitmapCanvas);
        }
        return cachedHandBitmap;
    }

    public void startBounce() {
        setVisibility(VISIBLE);
        // Goes from the offset up to 0 and back, e.g. a baseOffset of 20 gives 20, 0, 20 in each
        // 1060 ms cycle. baseOffset is set only in onMeasure, so before a non-exact height
        // measurement it is 0 and the arrow stays still.
        bounceAnimator = ValueAnimator.ofFloat(baseOffset, 0, baseOffset);
        bounceAnimator.setDuration(1060);
        bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bounceAnimator.setInterpolator(new DecelerateInterpolator());

        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                arrowY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        bounceAnimator.start();
    }

    public void reset() {
        if(bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        setVisibility(GONE);
        if(arrowBitmap != null) {
            // The arrow is decoded only in the constructor, so after reset this instance no longer
            // draws it.
            arrowBitmap.recycle();
            arrowBitmap = null;
        }

        // The cache is static, so this also drops the bubble for other instances; they re-render
        // it on their next draw.
        if(cachedHandBitmap != null) {
            cachedHandBitmap.recycle();
            cachedHandBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skips the arrow once reset has recycled or cleared it.
        if(arrowBitmap != null && ! arrowBitmap.isRecycled()) {
            canvas.drawBitmap(arrowBitmap, ScreenUtils.dpToPx(55.0f), arrowY,null);
        }

        // 上滑查看更多内容
        Bitmap handBitmap = renderHandBitmap(handDrawable);
        // The bubble is centred horizontally and sits on the bottom edge.
        canvas.drawBitmap(handBitmap, (getWidth() - handDrawable.getBubbleWidth()) / 2, getHeight() - handDrawable.getBubbleHeight(), null);
        // The text is centred using the width measured in the constructor, with its baseline 17dp
        // above the bottom.
        canvas.drawText("上滑查看更多内容", (getWidth() - textWidth)/2, getHeight() - ScreenUtils.dpToPx(17.0f), textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Without an exact width, the view is as wide as the arrow plus its 55dp inset or as wide
        // as the bubble, whichever is larger.
        if (widthMode != MeasureSpec.EXACTLY) {
            measureWidth = arrowWidth + ScreenUtils.dpToPx(55.0f);
            if(measureWidth <= handDrawable.getBubbleWidth()) {
                measureWidth = handDrawable.getBubbleWidth();
            }
        }
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // E.g. a 30 px arrow gives an offset of 20 and a height of 30 + bubble height + 20,
            // leaving room for the arrow at its lowest point.
            arrowY = baseOffset = arrowHeight * 2f / 3;
            measureHeight = (int) (arrowHeight + handDrawable.getBubbleHeight() + baseOffset);
        }
        setMeasuredDimension(measureWidth, measureHeight);
    }
}
