/*
 * Shows small white text inside a speech-bubble background whose arrow side is set by an
 * ArrowDirection, starting at RIGHT_TOP. The constructor styles the text, adds padding and creates
 * one BubbleDrawable. Each layout pass resizes that drawable to the view's current size, applies
 * the direction and installs it again as the background. Because setDirection only stores the
 * value, a new direction shows up at the next layout.
 */
package club.cynotor.app.core.content.overlay;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.base.util.ScreenUtils;

public class BubbleTextView extends TextView implements OverlayView {


    private ArrowDirection direction = ArrowDirection.RIGHT_TOP;

    private BubbleDrawable background;

    public BubbleTextView(Context context) {
        this(context,null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextColor(Color.WHITE);
        setTextSize(12.0f);
        setShadowLayer(7.0f, 0.0f, 0.0f, Color.BLACK);
        setPadding(ScreenUtils.dpToPx(8.0f),ScreenUtils.dpToPx(12.0f),ScreenUtils.dpToPx(8.0f),ScreenUtils.dpToPx(12.0f));
        // The drawable starts at size zero; onLayout gives it the real width and height once they
        // are known.
        background = new BubbleDrawable(0, 0,getResources().getColor(R.color.black70));
    }

    @Override
    public ArrowDirection getDirection() {
        return direction;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        background.setRadius(ScreenUtils.dpToPx(6.0f));
        background.setSize(this.getWidth(), this.getHeight());
        background.setDirection(direction,ScreenUtils.dpToPx(6.0f));
        setBackground(background);
    }

    public void setDirection(ArrowDirection direction) {
        this.direction = direction;
    }
}
