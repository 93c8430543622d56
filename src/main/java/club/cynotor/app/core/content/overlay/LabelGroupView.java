/*
 * Draws one label group over a photo: a dark ring with a white dot at the model's percent
 * position, a WaveView child around it, and one bubble child per label placed around the point by
 * its direction. The model goes through LabelAdapter to the bubble views, and onLayout positions
 * them from the point and the current scale. Touches are accepted only when they start on the
 * point or on a bubble. A GestureDetector turns them into tap and long-press callbacks, and the
 * move handling turns them into drag deltas for the scroll listener. The three Property constants
 * expose scale and both radii to property animators.
 */
package club.cynotor.app.core.content.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Property;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One label group on a photo: a pulsing point at the model's percentX/percentY of this view's size
 * and one bubble per label, placed by the label's ArrowDirection. The view covers the whole photo;
 * touches that miss the point and the bubbles pass through to what lies below. In edit mode the
 * group can be dragged, a tap on a bubble or the point edits it.
 */
public class LabelGroupView extends ViewGroup {

    /**
     * Scale changes the bubbles' laid-out size, so it needs a new layout as well as a redraw.
     */
    public static final Property<LabelGroupView, Float> SCALE = new Property<LabelGroupView, Float>(Float.class, "scale") {
        @Override
        public Float get(LabelGroupView view) {
            return view.scale;
        }

        @Override
        public void set(LabelGroupView view, Float value) {
            view.scale = value;
            view.requestLayout();
            view.invalidate();
        }
    };

    /**
     * The radii are read only in onDraw and hitsPoint, so a redraw is enough.
     */
    public static final Property<LabelGroupView, Integer> OUTER_CIRCLE_RADIUS = new Property<LabelGroupView, Integer>(Integer.class, "outerCircleRadius") {
        @Override
        public Integer get(LabelGroupView view) {
            return view.outerCircleRadius;
        }

        @Override
        public void set(LabelGroupView view, Integer value) {
            view.outerCircleRadius = value;
            view.invalidate();
        }
    };

    public static final Property<LabelGroupView, Integer> CIRCLE_INNER_RADIUS = new Property<LabelGroupView, Integer>(Integer.class, "circleInnerRadius") {
        @Override
        public Integer get(LabelGroupView view) {
            return view.circleInnerRadius;
        }

        @Override
        public void set(LabelGroupView view, Integer value) {
            view.circleInnerRadius = value;
            view.invalidate();
        }
    };

    private LabelList model;
    private OverlayAdapter adapter;
    private WaveView waveView;
    private final List<OverlayView> labelViews = new ArrayList<>();
    private float scale = 1.0f;
    private int outerCircleRadius = ScreenUtils.dpToPx(8.0f);
    private int circleInnerRadius = ScreenUtils.dpToPx(4.0f);
    /**
     * How far a top or bottom bubble overlaps the point vertically.
     */
    private final int arrowOffset = ScreenUtils.dpToPx(3.0f);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean editMode;
    private OnLabelClickListener clickListener;
    private OnLabelGroupScrollListener scrollListener;
    private final GestureDetector gestureDetector;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public LabelGroupView(Context context, LabelList model) {
        super(context);
        // A ViewGroup skips onDraw by default, and the point is drawn there.
        setWillNotDraw(false);
        waveView = new WaveView(context);
        waveView.configureWave(circleInnerRadius, outerCircleRadius * 2, 160);
        // Added first and kept by setAdapter, which removes only bubble views; children draw after
        // onDraw, so the wave and bubbles appear over the point.
        addView(waveView);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector follow the gesture to a tap or long
                // press.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener == null) {
                    return false;
                }
                // A tap on a bubble reports that bubble's index; any other accepted tap counts as
                // an edit of the whole group. Taps are reported whether or not edit mode is on.
                int index = findLabelAt(e.getX(), e.getY());
                if (index >= 0) {
                    clickListener.onLabelClick(LabelGroupView.this, labelViews.get(index), index);
                } else {
                    clickListener.onLabelGroupEdit(LabelGroupView.this);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onLabelLongClick(LabelGroupView.this);
                }
            }
        });
        setLabelGroupModel(model);
    }

    /**
     * Shows the labels of this model, replacing the bubbles shown so far.
     */
    public void setLabelGroupModel(LabelList model) {
        this.model = model;
        // A new adapter every time, so the bubbles are rebuilt from the new model.
        setAdapter(new LabelAdapter(model));
    }

    public LabelList getLabelGroupModel() {
        return model;
    }

    public void setAdapter(OverlayAdapter adapter) {
        for (OverlayView view : labelViews) {
            removeView((View) view);
        }
        labelViews.clear();
        this.adapter = adapter;
        // Views are kept in adapter order, so an index from findLabelAt is the adapter position i.
        for (int i = 0; i < adapter.getCount(); i++) {
            labelViews.add(adapter.addItemView(this, i));
        }
        requestLayout();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnLabelGroupScrollListener(OnLabelGroupScrollListener listener) {
        this.scrollListener = listener;
    }

    public int getOuterCircleRadius() {
        return outerCircleRadius;
    }

    public int getCircleInnerRadius() {
        return circleInnerRadius;
    }

    private int pointX() {
        // Uses this view's own size, which matches the photo because the view fills it; before
        // layout it is 0.
        return (int) (model.getPercentX() * getWidth());
    }

    private int pointY() {
        return (int) (model.getPercentY() * getHeight());
    }

    private boolean hitsPoint(float x, float y) {
        // The touch target is a square reaching three outer radii from the point each way, e.g.
        // 24dp each side for the 8dp ring, much larger than the drawn ring.
        int touch = outerCircleRadius * 3;
        return Math.abs(x - pointX()) <= touch && Math.abs(y - pointY()) <= touch;
    }

    private int findLabelAt(float x, float y) {
        Rect rect = new Rect();
        // Uses the laid-out bounds, so the current scale is included; where bubbles overlap, the
        // first in the list wins.
        for (int i = 0; i < labelViews.size(); i++) {
            OverlayView view = labelViews.get(i);
            rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (rect.contains((int) x, (int) y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as its own whatever the spec mode, so the group covers whatever
        // its parent gives it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            // Unspecified specs let each bubble and the wave size themselves to their content.
            getChildAt(i).measure(unspecified, unspecified);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cx = pointX();
        int cy = pointY();
        int waveSize = outerCircleRadius * 2;
        // The wave's box is 4 outer radii wide and centred on the point; setCenter gives that
        // centre in the wave's own coordinates.
        waveView.setCenter(waveSize, waveSize);
        waveView.layout(cx - waveSize, cy - waveSize, cx + waveSize, cy + waveSize);
        int gap = outerCircleRadius;
        for (OverlayView view : labelViews) {
            // The measured size is multiplied by scale here, so SCALE animations grow or shrink
            // the bubbles without remeasuring.
            int w = (int) (view.getMeasuredWidth() * scale);
            int h = (int) (view.getMeasuredHeight() * scale);
            ArrowDirection direction = view.getDirection();
            int left = direction.isLeft() ? cx - w : cx;
            int top;
            if (direction == ArrowDirection.LEFT_TOP || direction == ArrowDirection.RIGHT_TOP) {
                // Top bubbles end arrowOffset below the point; e.g. cy 400, h 60, offset 9 gives
                // top 349 and bottom 409.
                top = cy + arrowOffset - h;
            } else if (direction == ArrowDirection.LEFT_BOTTOM || direction == ArrowDirection.RIGHT_BOTTOM) {
                top = cy - arrowOffset;
            } else {
                top = cy - h / 2;
                // Centre bubbles sit level with the point and move one outer radius away from it,
                // so they do not cover the ring.
                left = direction.isLeft() ? left - gap : left + gap;
            }
            view.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The wave starts each time the group is attached.
        waveView.startWave();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int cx = pointX();
        int cy = pointY();
        // A translucent dark ring under the white dot keeps the point visible on light photos.
        paint.setColor(Color.argb(110, 0, 0, 0));
        canvas.drawCircle(cx, cy, outerCircleRadius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, circleInnerRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !hitsPoint(event.getX(), event.getY()) && findLabelAt(event.getX(), event.getY()) < 0) {
            // Refusing the down on empty space lets the touch reach what lies below, such as an
            // earlier group or the photo, even though this view covers it all.
            return false;
        }
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                // Dragging needs edit mode, a scroll listener and 6dp of movement from the press;
                // once started every move counts. Until then lastX and lastY stay at the press, so
                // the first delta includes the distance covered before the threshold.
                if (editMode && scrollListener != null && (dragging || Math.hypot(dx, dy) > ScreenUtils.dpToPx(6.0f))) {
                    dragging = true;
                    // Moving the reference point makes each callback carry only the movement since
                    // the previous one, as setLabelGroupOffset expects.
                    lastX = event.getX();
                    lastY = event.getY();
                    scrollListener.onScrollStart(this, dx, dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onScrollEnd comes only after a real drag, so a tap never ends a drag that did
                // not start.
                if (dragging && scrollListener != null) {
                    scrollListener.onScrollEnd(this);
                }
                dragging = false;
                break;
        }
        // Every accepted gesture is consumed so that the moves and the release keep arriving here.
        return true;
    }

    /**
     * One bubble per label of the model.
     */
    private class LabelAdapter extends OverlayAdapter {
        private final LabelList labelList;

        LabelAdapter(LabelList labelList) {
            this.labelList = labelList;
        }

        @Override
        public OverlayView createView(int position) {
            LabelList.Label label = labelList.getLabels().get(position);
            BubbleTextView view = new BubbleTextView(getContext());
            view.setText(label.getName());
            // An unknown stored direction turns into RIGHT_TOP via fromValue.
            view.setDirection(ArrowDirection.fromValue(label.getDirection()));
            return view;
        }

        @Override
        public int getCount() {
            // A null model gives a group with no bubbles, only the point.
            return labelList == null ? 0 : labelList.getLabels().size();
        }
    }

    public interface OnLabelClickListener {
        /**
         * Called for an accepted tap that is not on a bubble.
         */
        void onLabelGroupEdit(LabelGroupView view);

        void onLabelClick(LabelGroupView view, OverlayView overlayView, int index);

        /**
         * Called on a long press anywhere the gesture was accepted.
         */
        void onLabelLongClick(LabelGroupView view);
    }

    public interface OnLabelGroupScrollListener {
        /**
         * The group was dragged by px, py pixels since the last call.
         */
        void onScrollStart(LabelGroupView view, float px, float py);

        void onScrollEnd(LabelGroupView view);
    }
}
