/*
 * Offers three aspect-ratio buttons under a title, drawn over a speech-bubble background with a
 * pointer. A click marks only that button as selected and reports a ratio code to a weakly held
 * listener: 3 for 9:16, 1 for 1:1 and 2 for 16:9. applyAspectRatio uses the same codes to lay the
 * children out. With 1 they sit in a horizontal row and the bubble's pointer is on its top edge.
 * With 2 they sit in a vertical column and the pointer is on the left edge. The bubble's size
 * comes from the screen dimensions rather than the view's bounds.
 */
package club.cynotor.app.content_creator.video.record.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.record.listener.AspectRatioListener;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.ScreenUtils;

import java.lang.ref.WeakReference;

public class RecorderSizeSelectorLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Held weakly so this layout does not keep the listener alive. notifyListener drops the event
     * if it has been collected.
     */
    private WeakReference<AspectRatioListener> listenerRef;
    private RatioBorderDrawable borderDrawable;

    private TextView titleView;
    private ImageView ratio9x16View;
    private ImageView ratio1x1View;
    private ImageView ratio16x9View;

    public RecorderSizeSelectorLayout(Context context) {
        this(context, null);
    }

    public RecorderSizeSelectorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderSizeSelectorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        titleView = new TextView(context);
        titleView.setText(context.getString(R.string.video_recorder_frame_size));
        titleView.setTextSize(12);
        titleView.setTextColor(context.getResources().getColor(R.color.white80));
        titleView.setGravity(Gravity.CENTER);
        addChildWithSize(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        ratio9x16View = new ImageView(context);
        ratio9x16View.setId(R.id.iv_video_size_9_16);
        ratio9x16View.setImageResource(R.drawable.selector_video_size_9_16);
        ratio9x16View.setOnClickListener(this);
        addChildWithSize(ratio9x16View, LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30));

        ratio1x1View = new ImageView(context);
        ratio1x1View.setId(R.id.iv_video_size_1_1);
        ratio1x1View.setImageResource(R.drawable.selector_video_size_1_1);
        ratio1x1View.setOnClickListener(this);
        addChildWithSize(ratio1x1View, LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30));

        ratio16x9View = new ImageView(context);
        ratio16x9View.setId(R.id.iv_video_size_16_9);
        ratio16x9View.setImageResource(R.drawable.selector_video_size_16_9);
        ratio16x9View.setOnClickListener(this);
        addChildWithSize(ratio16x9View, LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30));

        // 1 = 1:1 layout
        borderDrawable = new RatioBorderDrawable(1);
        // Starts in the 1:1 arrangement, which matches the children's initial full-width,
        // 30dp-high sizes and the LinearLayout default horizontal orientation.
        setBackground(borderDrawable);
    }

    private void addChildWithSize(View child, int width, int height) {
        // Weight 1 makes the children share the space equally along the current orientation.
        addView(child, new LayoutParams(width, height, 1));
    }

    private void notifyListener(int aspectRatio) {
        AspectRatioListener listener = listenerRef == null ? null : listenerRef.get();
        if (listener == null) return;
        listener.onAspectRatioChanged(aspectRatio);
    }

    private void resizeView(View view, int width, int height) {
        // Mutates the child's existing params, so the weight set in addChildWithSize is kept. The
        // child must already be added, as all three buttons and the title are in the constructor.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public void applyAspectRatio(int ratio) {
        borderDrawable.setRatio(ratio);
        if (ratio == 2) { // 16:9
            resizeView(titleView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

            resizeView(ratio9x16View, ScreenUtils.dpToPx(30), LayoutParams.MATCH_PARENT);
            resizeView(ratio1x1View, ScreenUtils.dpToPx(30), LayoutParams.MATCH_PARENT);
            resizeView(ratio16x9View, ScreenUtils.dpToPx(30), LayoutParams.MATCH_PARENT);

            // Each bringToFront moves that child to the end of the child list. In this sequence
            // the final order is 16:9, 1:1, 9:16, title, so the title comes last in the column.
            setOrientation(VERTICAL);
            ratio16x9View.bringToFront();
            ratio1x1View.bringToFront();
            ratio9x16View.bringToFront();
            titleView.bringToFront();

        } else if (ratio == 1) { // 1:1

            resizeView(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            resizeView(ratio9x16View, LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30));
            resizeView(ratio1x1View, LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30));
            resizeView(ratio16x9View, LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(30));

            // The order is restored to title, 9:16, 1:1, 16:9 for the row.
            setOrientation(HORIZONTAL);
            titleView.bringToFront();
            ratio9x16View.bringToFront();
            ratio1x1View.bringToFront();
            ratio16x9View.bringToFront();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button's selected state is recomputed from the clicked id, so the three act as a
        // single-choice group.
        int viewId = v.getId();
        ratio9x16View.setSelected(viewId == R.id.iv_video_size_9_16);
        ratio1x1View.setSelected(viewId == R.id.iv_video_size_1_1);
        ratio16x9View.setSelected(viewId == R.id.iv_video_size_16_9);

        if (viewId == R.id.iv_video_size_9_16) {
            notifyListener(3);
        } else if (viewId == R.id.iv_video_size_1_1) {
            notifyListener(1);
        } else if (viewId == R.id.iv_video_size_16_9) {
            notifyListener(2);
        }
    }

    public void setListener(AspectRatioListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    /**
     * Updates only the selection state and does not notify the listener.
     */
    public void setSelectedAspectRatio(int aspectRatio) {
        ratio9x16View.setSelected(aspectRatio == 3);
        ratio1x1View.setSelected(aspectRatio == 1);
        ratio16x9View.setSelected(aspectRatio == 2);
    }

    /**
     * The outline is rebuilt on every draw from the screen size and the current ratio, rather than
     * from getBounds.
     */
    private static class RatioBorderDrawable extends Drawable {

        private int ratio;
        /**
         * Alpha set through setAlpha, combined with the color's own alpha at draw time.
         */
        private int alpha = 255;
        private Paint paint;
        private Path path;
        private RectF bounds;

        RatioBorderDrawable(int ratio) {
            this.ratio = ratio;
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.path = new Path();
            this.bounds = new RectF();
        }

        void setRatio(int ratio) {
            this.ratio = ratio;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // paint.reset clears the color filter, so it is saved and reapplied. The color's alpha
            // is scaled by alpha / 255, so 128 roughly halves it.
            ColorFilter colorFilter = paint.getColorFilter();
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(AppContext.getContext().getResources().getColor(R.color.black80));
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            paint.setColorFilter(colorFilter);

            path.reset();
            int radius = ScreenUtils.dpToPx(6);
            int marginV = ScreenUtils.dpToPx(10);
            int thumbHeight = ScreenUtils.dpToPx(2);
            if (ratio == 1) {
                // Horizontal bubble with the pointer on the top edge
                int width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(30);
                int height = ScreenUtils.dpToPx(100);
                // Pointer x is 30% of the screen width minus 15dp. For example, a 1080 px screen
                // at 3 px per dp gives 324 - 45 = 279.
                int thumbLeft = (int)(ScreenUtils.getScreenWidth() * 1.5f / 5 - ScreenUtils.dpToPx(15));

                // The body spans y from marginV to height - marginV. The pointer rises into the
                // top margin to y = 0. Tracing starts on the left edge below the top-left corner
                // and runs down, right, up, then left along the top.
                path.moveTo(0, radius + marginV);

                path.lineTo(0, height - marginV - radius);
                bounds.set(0, height - marginV - radius*2, radius*2, height - marginV);
                path.arcTo(bounds, 180, -90);
                path.lineTo(width - radius, height - marginV);

                bounds.set(width - radius*2, height - marginV - radius*2, width, height - marginV);
                path.arcTo(bounds, 90, -90);
                path.lineTo(width, height - marginV - radius);

                bounds.set(width - radius*2, marginV, width, radius*2 + marginV);
                path.arcTo(bounds, 0, -90);
                path.lineTo(thumbLeft + ScreenUtils.dpToPx(10.5f), marginV);
                // A point at -45 degrees on the tip circle, which has its centre at (thumbLeft,
                // thumbHeight) and a radius of thumbHeight. The following arc sweeps over the top
                // to -135 degrees to round the tip.
                path.lineTo((float) (thumbLeft + thumbHeight * Math.sin(Math.PI / 4)), (float) (thumbHeight * (1 - Math.sin(Math.PI / 4))));
                bounds.set(thumbLeft - thumbHeight, 0, thumbLeft + thumbHeight, thumbHeight * 2);
                path.arcTo(bounds, -45, -90);
                path.lineTo(thumbLeft - ScreenUtils.dpToPx(10.5f), marginV);
                path.lineTo(radius, marginV);

                bounds.set(0, marginV, radius*2, radius*2 + marginV);
                // Sweeps 180 degrees from the top of the corner oval through its left side. Fill
                // drawing closes the open contour back to its start.
                path.arcTo(bounds, -90, -180);
            } else {
                // Vertical bubble with the pointer on the left edge
                int width = ScreenUtils.dpToPx(100);
                int height = ScreenUtils.getScreenHeight() - ScreenUtils.dpToPx(30);
                // Pointer y is 70% of the screen height minus 15dp, mirroring the top pointer of
                // the 1:1 case.
                int thumbTop = (int)(ScreenUtils.getScreenHeight() * 3.5f / 5 - ScreenUtils.dpToPx(15));

                // Here the body spans x from marginV to width - marginV, and the pointer reaches
                // into the left margin to x = 0.
                path.moveTo(marginV, radius);

                path.lineTo(marginV, thumbTop - ScreenUtils.dpToPx(10));
                // Upper 45-degree point on the tip circle, which has its centre at (thumbHeight,
                // thumbTop). The arc from -135 degrees sweeps around the leftmost point to round
                // the tip.
                path.lineTo((float) (thumbHeight * (1 - Math.sin(Math.PI / 4))), (float) (thumbTop - thumbHeight * Math.sin(Math.PI / 4)));
                bounds.set(0, thumbTop - thumbHeight, thumbHeight*2, thumbHeight + thumbTop);
                path.arcTo(bounds, -135, -90);
                path.lineTo(marginV, thumbTop + ScreenUtils.dpToPx(10));
                path.lineTo(marginV, height - radius);

                bounds.set(marginV, height - radius*2, radius*2 + marginV, height);
                path.arcTo(bounds, 180, -90);
                path.lineTo(width - marginV - radius, height);

                bounds.set(width - marginV - radius*2, height - radius*2, width - marginV, height);
                path.arcTo(bounds, 90, -90);
                path.lineTo(width - marginV, radius);

                bounds.set(width - marginV - radius*2, 0, width - marginV, radius*2);
                path.arcTo(bounds, 0, -90);
                path.lineTo(marginV - radius, 0);

                bounds.set(marginV, 0, marginV + radius*2, radius*2);
                path.arcTo(bounds, -90, -180);
            }
            // A default Paint fills the path, so the bubble is a solid shape rather than an
            // outline.
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // Stored on the paint, and draw carries it across paint.reset.
            this.paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The bubble leaves corners and margins uncovered and its color may be partly
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
