/*
 * Shows a note's images in a horizontal ViewPager, one page per DataSource2 position, with a layer
 * of text labels over each image. onMeasure sets the height from the current page's aspect ratio
 * and tells the SizeChangeListener after each change, so a page change (onPageSelected) resizes
 * the whole view. dispatchTouchEvent passes every event to a pinch detector, which scales the
 * current page between 1x and 4x, and to a tap detector, which toggles labels or plays the like
 * animation. While the page is zoomed or several fingers are down, events are kept from the pager
 * so it cannot turn pages. The pages map, filled and emptied by the adapter, is what the zoom,
 * zoom reset and label toggle act on.
 */
package club.cynotor.app.ui.content_show.news;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.LikeAnimatorContainer;
import club.cynotor.app.travel.note.MarkerLayout;
import club.cynotor.base.util.ScreenUtils;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.LinkedList;

/**
 * Horizontal pager of the note's images. The view is as tall as the page shown needs (width /
 * aspect ratio). Pinch zooms the page, a single tap hides or shows the labels, a double tap likes.
 */
public class VgImageBrowser extends FrameLayout implements ViewPager.OnPageChangeListener {

    /**
     * Supplies the pages: count, image url, width/height ratio and labels per position.
     */
    public interface DataSource2 {
        int getCount();

        String getImageUrl(int position);

        float getAspectRatio(int position);

        /** null when the page has no labels */
        LinkedList<MarkerLayout> getLabels(int position);

        /**
         * Called from onPageSelected after the selected page changes.
         */
        void onPageSettled(int position);
    }

    public interface SizeChangeListener {
        void onHeightChanged(int newHeight);
    }

    private final ViewPager pager;
    private final LikeAnimatorContainer likeContainer;
    /**
     * The pages that currently exist, by adapter position; each is a FrameLayout whose child 0 is
     * the image and child 1 the LabelLayer, an order setLabelsShown relies on.
     */
    private final SparseArray<FrameLayout> pages = new SparseArray<>();
    private DataSource2 dataSource;
    private LikeAnimatorContainer.FinishListener likeListener;
    private SizeChangeListener sizeListener;
    private String imageName;
    /**
     * Shared by all pages; new pages copy it in instantiateItem, so a toggle holds across page
     * changes.
     */
    private boolean labelsShown = true;
    /**
     * -1 never equals a real height, so the first measure always reports to the listener.
     */
    private int reportedHeight = -1;
    /**
     * Scale of the current page, kept within 1 to 4 by onScale; 1 means not zoomed, which lets the
     * pager turn pages again.
     */
    private float zoom = 1f;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public VgImageBrowser(Context context) {
        this(context, null);
    }

    public VgImageBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.addOnPageChangeListener(this);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        likeContainer = new LikeAnimatorContainer(context);
        addView(likeContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only a confirmed single tap, one not followed by a second tap, toggles the
                // labels, so a double tap does not also flip them.
                setLabelsShown(!labelsShown);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Not logged in: no animation and no listener call, but the tap is still consumed.
                if (ToolbarActivity.isLoggedInOrPrompt()) {
                    likeContainer.showLike(e.getX(), e.getY());
                    if (likeListener != null) {
                        likeListener.onFinish();
                    }
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor multiplies the current zoom and is clamped, e.g. zoom 3 with factor
                // 1.5 gives 4.5, held at 4; zoom 1.2 with factor 0.5 gives 0.6, held at 1.
                zoom = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                View page = pages.get(pager.getCurrentItem());
                if (page != null) {
                    // The pinch focus, in this view's coordinates, becomes the pivot so the page
                    // grows around the fingers.
                    page.setPivotX(detector.getFocusX());
                    page.setPivotY(detector.getFocusY());
                    page.setScaleX(zoom);
                    page.setScaleY(zoom);
                }
                return true;
            }
        });
    }

    public void setDataSource(DataSource2 dataSource) {
        this.dataSource = dataSource;
        // Pages of the previous data are forgotten before the new adapter builds its own.
        pages.clear();
        pager.setAdapter(new ImagePagerAdapter());
        // The height depends on the data's ratio, so the view is measured again.
        requestLayout();
    }

    public void setOnLikeClickListener(LikeAnimatorContainer.FinishListener listener) {
        likeListener = listener;
    }

    public void setOnSizeChangelistener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    public void setImageName(String name) {
        imageName = name;
    }

    private void setLabelsShown(boolean shown) {
        labelsShown = shown;
        // Every existing page is updated, not only the visible one, so neighbours match when
        // swiped in.
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).getChildAt(1).setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detectors see every event, including those then withheld from the pager, so pinches
        // and taps are always tracked.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        // While zoomed or pinching, the pager must not turn pages. A gesture's end still reaches it,
        // so a drag it had begun before the pinch settles.
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        // E.g. a second finger down while at zoom 1 is withheld; when zoom is back to 1, the
        // pointer count back to 1 and no pinch is running, events reach the pager again.
        if (!end && (zoom > 1f || ev.getPointerCount() > 1 || scaleDetector.isInProgress())) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A width of 0, e.g. from an UNSPECIFIED parent, falls back to the screen width.
        if (width == 0) {
            width = ScreenUtils.getScreenWidth();
        }
        int height = width;
        if (dataSource != null && dataSource.getCount() > 0) {
            float ratio = dataSource.getAspectRatio(pager.getCurrentItem());
            if (ratio > 0) {
                // E.g. width 1080 and ratio 0.75 give height 1440; a ratio of 0 or below keeps the
                // square default.
                height = (int) (width / ratio);
            }
        }
        // Both sizes exact, so the pager and the like layer fill exactly this box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Reports only on change; posting defers the listener until after the current measure
        // pass, so it may safely resize other views.
        if (height != reportedHeight) {
            reportedHeight = height;
            final int h = height;
            post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, so one set or cleared in
                    // between is the one used.
                    if (sizeListener != null) {
                        sizeListener.onHeightChanged(h);
                    }
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page left behind returns to its normal size.
        zoom = 1f;
        // All pages are reset because the zoomed page is no longer known once the current item has
        // moved.
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).setScaleX(1f);
            pages.valueAt(i).setScaleY(1f);
        }
        // The newly selected page may have another ratio and so another height.
        requestLayout();
        if (dataSource != null) {
            dataSource.onPageSettled(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** Places each label at its fractional position (0..1) on the page. */
    private static class LabelLayer extends FrameLayout {
        LabelLayer(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Width and height of this layer, the base the fractions are multiplied by.
            int w = right - left;
            int h = bottom - top;
            for (int i = 0; i < getChildCount(); i++) {
                View label = getChildAt(i);
                // Each child's tag must be a PointF of fractions; instantiateItem sets it from the
                // marker's position.
                PointF pos = (PointF) label.getTag();
                int x = (int) (pos.x * w);
                int y = (int) (pos.y * h);
                // Labels on the right half extend to the left of their point.
                if (pos.x > 0.5f) {
                    // E.g. w 1000, pos.x 0.8 and a label 200 wide: x is 800, then 600, so the
                    // label ends at its point.
                    x -= label.getMeasuredWidth();
                }
                // The clamps keep each label inside the layer; a label wider than the layer is
                // pinned at 0.
                x = Math.max(0, Math.min(x, w - label.getMeasuredWidth()));
                y = Math.max(0, Math.min(y, h - label.getMeasuredHeight()));
                label.layout(x, y, x + label.getMeasuredWidth(), y + label.getMeasuredHeight());
            }
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // 0 until setDataSource, so the pager shows nothing before then.
            return dataSource == null ? 0 : dataSource.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            FrameLayout page = new FrameLayout(context);
            SimpleDraweeView image = new SimpleDraweeView(context);
            // FIT_CENTER shows the whole image inside the page without cropping.
            image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            image.setContentDescription(imageName);
            image.setImageURI(dataSource.getImageUrl(position));
            page.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            LabelLayer labelLayer = new LabelLayer(context);
            // The LabelLayer is added even when there are no labels, so child index 1 always
            // exists.
            LinkedList<MarkerLayout> labels = dataSource.getLabels(position);
            if (labels != null) {
                for (MarkerLayout marker : labels) {
                    StringBuilder text = new StringBuilder();
                    if (marker.getLines() != null) {
                        for (MarkerLayout.MarkerLine line : marker.getLines()) {
                            // The marker's line names are joined one per row, e.g. two lines "A"
                            // and "B" give "A\nB".
                            if (text.length() > 0) {
                                text.append('\n');
                            }
                            text.append(line.name);
                        }
                    }
                    TextView label = new TextView(context);
                    label.setText(text);
                    label.setTextColor(Color.WHITE);
                    // Translucent black behind white text keeps labels readable over any image.
                    label.setBackgroundColor(0xB3000000);
                    int pad = ScreenUtils.dpToPx(4);
                    label.setPadding(pad * 2, pad, pad * 2, pad);
                    // The position is read back by LabelLayer.onLayout.
                    label.setTag(marker.getPosition());
                    labelLayer.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
            // A new page follows the current label state instead of always starting visible.
            labelLayer.setVisibility(labelsShown ? VISIBLE : INVISIBLE);
            page.addView(labelLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            container.addView(page);
            // Registered so zoom, zoom reset and label toggles reach it.
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removal by position mirrors the put in instantiateItem, so the map holds only pages
            // the pager still has.
            pages.remove(position);
        }
    }
}
