/*
 * Draws the frame of the music selection window: a left and a right handle drawable at the edges
 * of a centered window 200 dp wide, which matches MusicChooseView's default window width. It also
 * draws two 3 dp lines joining the handles along the top and bottom. It holds no state beyond the
 * drawables and does not respond to touch.
 */
package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;

public class RangeCoverView extends View {
    Drawable leftDrawable;
    Drawable rightDrawable;

    private int coverWidth = ScreenUtils.dpToPx(200);

    public RangeCoverView(Context context) {
        super(context);
        loadDrawables();
    }

    public RangeCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables();
    }

    public RangeCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDrawables();
    }

    private void loadDrawables() {
        leftDrawable = getContext().getResources().getDrawable(R.mipmap.ic_music_cut_left);
        rightDrawable = getContext().getResources().getDrawable(R.mipmap.ic_music_cut_right);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        // With width 1080 and coverWidth 600, the window spans 240..840 and the left handle starts
        // at 240.
        bounds.left = (getMeasuredWidth() - coverWidth) / 2;
        bounds.top = 0;
        bounds.right = bounds.left + leftDrawable.getIntrinsicWidth();
        bounds.bottom = leftDrawable.getIntrinsicHeight();
        leftDrawable.setBounds(bounds);
        leftDrawable.draw(canvas);

        // The right handle ends at the window's right edge. Both handles use the left drawable's
        // height, so the frame is as tall as that image.
        bounds.left = (getMeasuredWidth() + coverWidth) / 2 - rightDrawable.getIntrinsicWidth();
        bounds.top = 0;
        bounds.right = (getMeasuredWidth() + coverWidth) / 2;
        bounds.bottom = leftDrawable.getIntrinsicHeight();
        rightDrawable.setBounds(bounds);
        rightDrawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF50AAFA);
        paint.setStrokeWidth(ScreenUtils.dpToPx(3));
        // The lines are inset by the left handle's width at both ends. They are placed half a
        // stroke inside the top and bottom, so the full 3 dp stroke stays within the handles'
        // height.
        canvas.drawLine((getMeasuredWidth() - coverWidth) / 2 + leftDrawable.getIntrinsicWidth(), ScreenUtils.dpToPx(3) / 2,
                (getMeasuredWidth() + coverWidth) / 2 - leftDrawable.getIntrinsicWidth(), ScreenUtils.dpToPx(3) / 2, paint);
        canvas.drawLine((getMeasuredWidth() - coverWidth) / 2 + leftDrawable.getIntrinsicWidth(), bounds.bottom - ScreenUtils.dpToPx(3) / 2,
                (getMeasuredWidth() + coverWidth) / 2 - leftDrawable.getIntrinsicWidth(), bounds.bottom - ScreenUtils.dpToPx(3) / 2, paint);
    }
}
