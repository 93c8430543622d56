package club.cynotor.app.content_creator.video.edit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.adapter.ThumbnailAdapter;
import club.cynotor.app.content_creator.video.edit.listener.EditCallbacks;

/**
 * The edit panel's strips, declared as its children in edit_pannel: the trim strip
 * (whole_video_segment, thumbnails of the whole clip, under the RangeSlider range_slider) and the
 * cover strip (part_video_segment, frames of the chosen segment, under chooseCover).
 * addTrimThumbnail fills the trim strip with samples of the clip, addCoverFrame the cover strip with
 * frames of the whole segment. The segment is kept in milliseconds.
 */
public class TCVideoEditView extends FrameLayout implements RangeSlider.RangeChangeListener {
    private RecyclerView trimList;
    private RecyclerView coverList;
    private RangeSlider rangeSlider;
    private final ThumbnailAdapter trimAdapter;
    private final ThumbnailAdapter coverAdapter;
    private EditCallbacks.TrimListener cutChangeListener;

    private long duration;
    private long segmentFrom;
    private long segmentTo;

    public TCVideoEditView(Context context) {
        this(context, null);
    }

    public TCVideoEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trimAdapter = new ThumbnailAdapter(context);
        coverAdapter = new ThumbnailAdapter(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        trimList = (RecyclerView) findViewById(R.id.whole_video_segment);
        coverList = (RecyclerView) findViewById(R.id.part_video_segment);
        rangeSlider = (RangeSlider) findViewById(R.id.range_slider);
        trimList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        trimList.setAdapter(trimAdapter);
        coverList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        coverList.setAdapter(coverAdapter);
        rangeSlider.setRangeChangeListener(this);
    }

    /**
     * Empties the trim strip before a new batch of samples.
     */
    public void clearTrimStrip() {
        trimAdapter.recycleAll();
    }

    /**
     * Empties the cover strip before a new batch of segment frames.
     */
    public void clearCoverStrip() {
        coverAdapter.recycleAll();
    }

    public void addTrimThumbnail(int position, Bitmap bitmap) {
        trimAdapter.addBitmap(position, bitmap);
    }

    public void addCoverFrame(int position, Bitmap bitmap) {
        coverAdapter.addBitmap(position, bitmap);
    }

    /**
     * The cover strip with its slider.
     */
    public View getCoverStrip() {
        return (View) coverList.getParent();
    }

    /**
     * The trim strip with its slider.
     */
    public View getTrimStrip() {
        return (View) trimList.getParent();
    }

    public long getSegmentFrom() {
        return segmentFrom;
    }

    public long getSegmentTo() {
        return segmentTo;
    }

    public void setCutChangeListener(EditCallbacks.TrimListener listener) {
        cutChangeListener = listener;
    }

    /**
     * Sets the clip length in ms; the segment becomes the whole clip, which is reported like any
     * other range change.
     */
    public void setMediaFileDuration(long duration) {
        this.duration = duration;
        rangeSlider.reset();
        onRangeChanged(0f, 1f);
    }

    @Override
    public void onRangeChanged(float left, float right) {
        segmentFrom = (long) (duration * left);
        segmentTo = (long) (duration * right);
        if (cutChangeListener != null) {
            cutChangeListener.onTrimRangeChanged((int) segmentFrom, (int) segmentTo);
        }
    }
}
