/*
 * Feeds a RecyclerView row of filter presets. Each item shows a preview bitmap, the preset name
 * and a selection mark. loadPreviews builds one bitmap per preset: index 0 is the unfiltered
 * source and every later index is that preset applied to it. The item count follows the previews
 * list, so the row is empty until loadPreviews runs. Holders report taps to an
 * OnFilterSelectListener, which tells a new selection apart from a re-tap on the selected item
 * that asks for adjustment.
 */
package club.cynotor.app.content_creator.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.controllers.STGPUPhotoView;
import club.cynotor.app.content_creator.controllers.filter.FilterPreset;
import club.cynotor.app.content_creator.controllers.filter.FilterProcessor;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.base.AppContext;
import club.cynotor.base.util.BitmapUtils;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class PhotoFilterAdapter extends RecyclerView.Adapter {

    /**
     * The constructor stores the caller's list itself, so clearFilters empties the caller's list
     * too.
     */
    private List<FilterPreset> filters = new ArrayList<>();
    /**
     * Target size for decoding the source photo: one fifth of the screen width, for example 216 px
     * on a 1080 px screen.
     */
    private int itemWidth;
    private LayoutInflater inflater;
    private OnFilterSelectListener filterListener;
    private int selectedPosition = 0;
    /**
     * Index-aligned with filters; bind reads the preview for a position at the same index.
     */
    private ArrayList<Bitmap> previews = new ArrayList<>();
    private boolean adjustEnabled = true;

    public PhotoFilterAdapter(Context context, List<FilterPreset> filters) {
        this.filters = filters;
        inflater = LayoutInflater.from(context);
        itemWidth = ScreenUtils.getScreenWidth() / 5;
    }

    public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.holder_filter, parent, false);

        FilterViewHolder holder = new FilterViewHolder(view);
        holder.setListener(filterListener);
        return holder;
    }

    /**
     * Recycles and empties the previews, which drops getItemCount to zero until the next
     * loadPreviews.
     */
    public void recyclePreviews() {
        for (Bitmap bitmap : previews) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        previews.clear();
    }

    public void bindFilterViewHolder(FilterViewHolder holder, int position) {
        holder.bind(filters.get(position), position);
    }

    public void setFilterListener(OnFilterSelectListener filterListener) {
        this.filterListener = filterListener;
    }

    public void setAdjustEnabled(boolean adjustEnabled) {
        this.adjustEnabled = adjustEnabled;
    }

    public void loadPreviews(PhotoEditItem photoEditInfo, int selectedIndex) {
        // Redraws only when the selection actually changes.
        if (selectedPosition != selectedIndex) {
            selectedPosition = selectedIndex;
            notifyDataSetChanged();
        }

        // Previews are built only when none exist, so a later call for another photo keeps the old
        // bitmaps until recyclePreviews is called.
        if (previews.isEmpty()) {
            recyclePreviews();
            // load bitmap
            Bitmap bitmap = null;
            if (photoEditInfo == null) {
                // load default mipmap
                bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), R.mipmap.ic_filter_default_3);
            } else {
                String path = photoEditInfo.getImageItem().path;
                bitmap = BitmapUtils.loadBitmap(path, itemWidth);
            }

            previews.add(bitmap);
            // Starts at 1 because index 0 holds the unfiltered source; for example, 5 presets give
            // the source plus 4 filtered bitmaps.
            for (int i = 1; i < filters.size(); i++) {
                Bitmap preview = FilterProcessor.getInstance().applyFilter(filters.get(i).getFilter(), bitmap, false);
                previews.add(preview);
            }

            notifyDataSetChanged();
        }
    }

    public void clearFilters() {
        // Releases each preset and empties the shared list.
        for (FilterPreset filter : filters) {
            if (filter != null) {
                filter.release();
            }
        }

        filters.clear();
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FilterViewHolder filterHolder = (FilterViewHolder)holder;
        bindFilterViewHolder(filterHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFilterViewHolder(parent, viewType);
    }

    /**
     * onFilterSelected reports a new selection, and onFilterTapped reports a re-tap on the current
     * one.
     */
    public interface OnFilterSelectListener {
        void onFilterSelected(FilterPreset filter, int position);
        void onFilterTapped(FilterPreset filter);
    }

    class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        LinearLayout container;
        STGPUPhotoView preview;
        TextView nameView;
        View selectedMark;
        ImageView adjustIcon;
        OnFilterSelectListener listener;
        FilterPreset filter;
        int position;

        FilterViewHolder(View itemView) {
            super(itemView);
            container = (LinearLayout)(itemView.findViewById(R.id.ll_filter_container));
            preview = (STGPUPhotoView) itemView.findViewById(R.id.iv_filter_preview);
            preview.setDispatchTouchEnable(false);
            nameView = (TextView) itemView.findViewById(R.id.tv_filter_name);
            selectedMark = itemView.findViewById(R.id.view_filter_select);
            adjustIcon = (ImageView) itemView.findViewById(R.id.iv_filter_adjust);
            // Only the preview frame takes clicks; the name and icon areas do not.
            itemView.findViewById(R.id.fl_preview).setOnClickListener(this);
        }

        void bind(FilterPreset filter, int position) {

            // With adjusting off, the icon image is removed entirely, in addition to the
            // visibility rules below.
            if (adjustEnabled) {
                adjustIcon.setImageResource(R.mipmap.ic_filter_adjust);
            } else {
                adjustIcon.setImageResource(0);
            }

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)container.getLayoutParams();
            lp.width = ScreenUtils.dpToPx(100f);
            // Every item is 100 dp wide; the first item gets a 35 dp left margin and the last a 35
            // dp right margin, which pads both ends of the row.
            if (position == 0) {
                lp.setMargins(ScreenUtils.dpToPx(35f), 0, 0, 0);
            } else if (position == filters.size() - 1) {
                lp.setMargins(0, 0, ScreenUtils.dpToPx(35f), 0);
            } else {
                lp.setMargins(0, 0, 0, 0);
            }

            container.setLayoutParams(lp);

            // Kept for onClick, which compares this position with selectedPosition.
            this.filter = filter;
            this.position = position;
            if (selectedPosition == position) {
                nameView.setSelected(true);
                nameView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                selectedMark.setVisibility(View.VISIBLE);
                // Exact class match: the adjust icon stays hidden on the selected item only when
                // its filter is exactly GPUImageFilter. onClick uses the same test.
                if (filter.getFilter().getClass() == GPUImageFilter.class) {
                    adjustIcon.setVisibility(View.INVISIBLE);
                } else {
                    adjustIcon.setVisibility(View.VISIBLE);
                }
            } else {
                nameView.setSelected(false);
                nameView.setTypeface(Typeface.DEFAULT);
                selectedMark.setVisibility(View.INVISIBLE);
                adjustIcon.setVisibility(View.INVISIBLE);
            }

            nameView.setText(filter.presetName);
            Bitmap bitmap = previews.get(position);
            preview.setImageBitmap(bitmap);
        }

        void setListener(OnFilterSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Tapping the already selected item asks for adjustment, unless its filter is
                // exactly GPUImageFilter or adjusting is off. Any other tap changes the selection. Without a
                // listener, taps do nothing. The listener is fixed when the holder is created, so
                // a later setFilterListener reaches only new holders.
                if (selectedPosition == position && filter.getFilter().getClass() != GPUImageFilter.class && adjustEnabled) {
                    listener.onFilterTapped(filter);
                } else {
                    selectedPosition = position;
                    listener.onFilterSelected(filter, position);
                    // Rebinds every item so the old selection loses its mark and the new one gains
                    // it.
                    notifyDataSetChanged();
                }
            }
        }
    }
}
