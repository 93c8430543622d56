/*
 * Shows video clips in a grid of square cells, each with a thumbnail, a duration and a check box,
 * in either single-select or multi-select mode. Selection is stored in two places: the selected
 * flag on each clip, and the ordered selected list. The check box of a picked clip shows its
 * 1-based place in that list. Clicks on the check area change the selection and then report the
 * whole selected list to the listener. Clicks on the thumbnail report only that clip.
 */
package club.cynotor.app.content_creator.video.edit.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.util.TimeFormatter;
import club.cynotor.app.core.content.model.VideoClip;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.base.AppContext;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class VideoPreviewAdapter extends RecyclerView.Adapter {
    private SelectionListener listener;
    /**
     * Index in items of the single-select choice, or -1 when none is shown in the current list;
     * only select and setItems use it.
     */
    private int checkedIndex = -1;
    private LayoutInflater inflater;
    private int thumbSize;
    private boolean multiSelect = false;
    private ArrayList<VideoClip> items = new ArrayList<>();
    /**
     * Order of picking; bind uses it to number the check boxes.
     */
    private ArrayList<VideoClip> selected = new ArrayList<>();

    public VideoPreviewAdapter(Context context, boolean multiSelect) {
        this.multiSelect = multiSelect;
        inflater = LayoutInflater.from(context);
        // Measured once here; every cell's height and thumbnail request reuse it.
        thumbSize = computeThumbSize();
    }

    // Column count is the screen width in inches (at least 4), with 2dp gaps between columns
    private static int computeThumbSize() {
        DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
        int wide = metrics.widthPixels;
        int densityDpi = metrics.densityDpi;
        int minWide = 4;
        int itemWide = wide / densityDpi >= minWide ? wide / densityDpi : minWide;
        // For example, with a screen 1080px wide at 480dpi and density 3.0, 1080 / 480 = 2 is
        // raised to 4 columns, the three gaps take 6px each, and (1080 - 18) / 4 gives 265px per
        // cell.
        return (int) ((float) (wide - (int) (2 * AppContext.getContext().getResources().getDisplayMetrics().density) * (itemWide - 1)) / (float) itemWide);
    }

    public VideoHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_video_preview, parent, false);
        return new VideoHolder(view);
    }

    public void select(int position) {
        // The old clip may be absent from the current list (another folder), so its flag is
        // cleared through the selected list.
        for (VideoClip clip : selected) clip.setSelected(false);
        selected.clear();

        // Clears the flag on the clip that was previously chosen in this list, so it redraws
        // unchecked.
        if (checkedIndex != -1) {
            items.get(checkedIndex).setSelected(false);
        }
        notifyItemChanged(checkedIndex);
        // Marks the new clip and makes it the only entry in selected, so single-select keeps at
        // most one clip.
        VideoClip temp = items.get(position);
        temp.setSelected(true);
        selected.add(temp);
        notifyItemChanged(position);
        checkedIndex = position;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void bindHolder(VideoHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    /**
     * Copies the clips into the adapter's own list. The selected list is left as it is, and
     * checkedIndex is moved to the selected clip's place in the new list (-1 if it is absent).
     */
    public void setItems(ArrayList<VideoClip> items) {
        this.items.clear();
        this.items.addAll(items);
        // Clips are matched with indexOf, which uses the clip's equals, so the old choice is found
        // again only if an equal clip is in the new list.
        checkedIndex = selected.isEmpty() ? -1 : this.items.indexOf(selected.get(0));
        notifyDataSetChanged();
    }

    /**
     * Multi-select path. Each click flips the clip's flag and adds it to the end of selected or
     * removes it.
     */
    public void toggleSelection(int position) {
        if (items.get(position).isSelected()) {
            items.get(position).setSelected(false);
            selected.remove(items.get(position));
            // Removing a clip renumbers every later pick, so all rows are redrawn, not only this
            // one.
            notifyDataSetChanged();
        } else {
            items.get(position).setSelected(true);
            selected.add(items.get(position));
        }
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VideoHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface SelectionListener {
        void onThumbClicked(VideoClip item, int position);

        void onSelectionChanged(ArrayList<VideoClip> selected);
    }

    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView thumb;
        TextView durationText;
        TextView checkBox;
        FrameLayout checkContainer;
        VideoClip item;
        View itemView;
        int position;

        VideoHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            thumb = (SimpleDraweeView) itemView.findViewById(R.id.iv_thumb);
            checkContainer = (FrameLayout) itemView.findViewById(R.id.fl_check);
            checkBox = (TextView) itemView.findViewById(R.id.cb_check);
            durationText = (TextView) itemView.findViewById(R.id.tv_video_duration);
            checkContainer.setOnClickListener(this);
            thumb.setOnClickListener(this);

            // The height is set to the computed cell size; the width fills the grid column, which
            // gives square cells.
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, VideoPreviewAdapter.this.thumbSize));
        }

        void bind(VideoClip item, int position) {
            // The position is saved so that onClick acts on the row this holder currently shows.
            this.position = position;
            this.item = item;
            FrescoImageLoader.getInstance().load(item.getOriVideoPath(), thumb, VideoPreviewAdapter.this.thumbSize, VideoPreviewAdapter.this.thumbSize);
            // TimeFormatter takes whole seconds, so the duration is divided by 1000 first; e.g.
            // 65000 becomes 65, shown as 00:01:05.
            durationText.setText(TimeFormatter.format(item.getDuration() / 1000));
            if (item.isSelected()) {
                checkBox.setSelected(true);
                // indexOf finds the clip's place in the picking order; e.g. the second pick shows
                // "2".
                checkBox.setText(String.valueOf(selected.indexOf(item) + 1));
            } else {
                checkBox.setSelected(false);
                checkBox.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fl_check) {
                if (multiSelect) {
                    toggleSelection(position);
                } else {
                    select(position);
                }
                if (listener != null) {
                    // The listener gets the adapter's own selected list after the change has been
                    // applied.
                    listener.onSelectionChanged(selected);
                }
            } else if (v.getId() == R.id.iv_thumb) {
                if (listener != null)
                    listener.onThumbClicked(item, position);
            }
        }
    }
}
