/*
 * Draws one rounded bar under a row of tabs and slides it as the pager scrolls. onMeasure works
 * out the first slot's offset and the distance between slots from the view width. updatePosition
 * turns a pager position plus its fraction into the bar's x coordinate.
 */
package club.cynotor.app.content_creator.video.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import club.cynotor.app.content_creator.R;

public class MusicIndicator
        extends View {

    private Paint paint;

    private int itemCount = 1; // Tab数量
    private int startOffset; // 起始偏移量
    private int itemSpacing;// Tab间的间距
    private int indicatorX; // 滑动块的X坐标
    private int indicatorWidth; // 滑动块的宽度

    public MusicIndicator(Context context) {
        this(context, null);
    }

    public MusicIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getResources().getColor(R.color.bn_blue_normal));

        indicatorWidth = getResources().getDimensionPixelOffset(
                R.dimen.music_indicator_width);
    }

    public void updatePosition(int position, float positionOffset) {
        // With startOffset 80 and spacing 200, position 0 gives 80, halfway (0.5) gives 180 and
        // position 1 gives 280.
        indicatorX = (int) (startOffset + (position + positionOffset) * itemSpacing);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() * 1.0f / 2.0f;
        canvas.drawLine(indicatorX, centerY, indicatorX + indicatorWidth, centerY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();

        // The stroke fills the full view height; the round cap extends each end by half that
        // width.
        paint.setStrokeWidth(getMeasuredHeight());

        // With two items the bar is centred in each half: width 400 and bar 40 give startOffset 80
        // and itemSpacing 200, so the bar spans 80 to 120 or 280 to 320.
        startOffset = (int) ((width - indicatorWidth * 2.0f) / 4.0f);

        // With one item itemSpacing stays 0 and the bar sits at startOffset.
        if (itemCount > 1) {
            itemSpacing = (int) ((width - startOffset * 2 - indicatorWidth) * 1.0f / (itemCount - 1));
        }
    }

    public void setItemCount(int itemCount) {
        // Counts below 1 are ignored and the previous value is kept.
        if (itemCount >= 1) {
            this.itemCount = itemCount;
        }
    }
}
