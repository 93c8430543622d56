/*
 * A tip bubble for the image-browse tutorial. It renders a BubbleDrawable into a bitmap on each
 * draw, bottom-aligns it and centers it horizontally, then draws the current step's text inside
 * it. setTextId picks the step, resizes the bubble to the text and triggers a remeasure. The
 * view's natural size is the bubble's size.
 */
package club.cynotor.app.ui.widget.content_show;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.content_creator.photos.tips.BubbleDrawable;
import club.cynotor.base.util.ScreenUtils;

public class TipStepOne extends View {
    private BubbleDrawable indicator;
    private Paint textPaint;

    private String[] tips = new
            String[]
            {"双指操作可以放大图片", "再次单击右出现标签哦!", "双击可为图片点赞"};
    private String currentTip = tips[0];
    private int textWidth;
    private int step = 0;
    /**
     * Static, so every instance shares it; each render replaces it with the newest bitmap.
     */
    private static Bitmap drawCache = null;

    public TipStepOne(Context context) {
        super(context);
    }

    public TipStepOne(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(ScreenUtils.spToPx(14));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface
                .BOLD));
        textPaint.setColor(context.getResources().getColor(R.color
                .bn_blue_normal));

        currentTip = tips[0];
        Rect bounds = new Rect();
        textPaint.getTextBounds(currentTip, 0, currentTip.length(), bounds);
        // Only the width of tips[0] is measured here. It is used to center the text horizontally
        // in onDraw.
        textWidth = bounds.right - bounds.left;

        indicator = new BubbleDrawable();
    }

    /**
     * The bitmap matches the bubble's size and uses ARGB_4444 when the drawable is not opaque,
     * RGB_565 otherwise. The drawable is drawn at its intrinsic bounds.
     */
    private static Bitmap renderIndicator(BubbleDrawable indicator) {
        Bitmap resultBitmap = Bitmap.createBitmap(indicator.getBubbleWidth
                (), indicator.getBubbleHeight(),
                indicator.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
        drawCache = resultBitmap;
        Canvas canvas = new Canvas(resultBitmap);
        indicator.setBounds(0, 0, indicator.getIntrinsicWidth(),
                indicator.getIntrinsicHeight());
        indicator.draw(canvas);
        return resultBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new bitmap is allocated on every draw pass.
        Bitmap drawCache = renderIndicator(indicator);
        // A 600 px wide view with a 400 px bubble puts the bubble at x = 100, with its bottom on
        // the view's bottom edge.
        canvas.drawBitmap(drawCache, (getWidth() - indicator
                        .getBubbleWidth()) / 2, getHeight() - indicator
                        .getBubbleHeight(),
                null);
        if (step != 1)
            canvas.drawText(currentTip, (getWidth() - textWidth) / 2, getHeight() - ScreenUtils.dpToPx(17), textPaint);
        else {
            canvas.drawText("单击可隐藏标签", (getWidth() - textWidth) / 2, getHeight() - ScreenUtils.dpToPx(33), textPaint);
            canvas.drawText("再次单击又出现标签哦", (getWidth() - textWidth) / 2, getHeight() - ScreenUtils.dpToPx(11), textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec
                .EXACTLY) {
            //Must be this size
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            //Be whatever you want
            width = indicator.getBubbleWidth();
        }

        //Measure Height
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec
                .EXACTLY) {
            //Must be this size
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            //Be whatever you want
            height = indicator.getBubbleHeight();
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * step indexes tips, so only 0 to 2 are valid. The bubble becomes 30 dp wider than the
     * measured text. Only step 1 sets a height, 64 dp, to fit two lines; other steps keep
     * BubbleDrawable's default height. requestLayout is needed because onMeasure reads the bubble
     * size.
     */
    public void setTextId(int step) {
        this.step = step;
        currentTip = tips[step];
        Rect bounds = new Rect();
        textPaint.getTextBounds(currentTip, 0, currentTip.length(), bounds);
        textWidth = bounds.right - bounds.left;
        indicator = new BubbleDrawable();
        indicator.setBubbleWidth(textWidth + ScreenUtils.dpToPx(30));
        if (step == 1)
            indicator.setBubbleHeight(ScreenUtils.dpToPx(64));
        invalidate();
        requestLayout();
    }
}
