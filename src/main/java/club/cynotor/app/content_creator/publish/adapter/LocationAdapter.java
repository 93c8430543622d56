/*
 * Shows location entries as clickable text rows and reports which one the user picks. An entry
 * with an empty name is drawn as a search row, with a search icon and a search label, and a click
 * on it calls onSearchClicked instead of onLocationSelected. setLocations replaces the whole list
 * and redraws it. The listener is optional, and clicks do nothing while it is null.
 */
package club.cynotor.app.content_creator.publish.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;

/**
 * @description: 发布内容 - 地点
 */
public class LocationAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * Starts empty, so the count is 0 until setLocations runs. setLocations stores the caller's
     * list itself rather than a copy.
     */
    private ArrayList<ItemList.Item> locations = new ArrayList<>();
    private LocationSelectListener listener;
    private Context context;

    public LocationAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * viewType is ignored; every row uses the same layout.
     */
    public LocationViewHolder createLocationHolder(ViewGroup parent, int viewType) {
        return new LocationViewHolder(inflater.inflate(R.layout.holder_location, parent, false));
    }

    public void bindLocation(LocationViewHolder holder, int position) {
        holder.bind(locations.get(position));
    }

    public void setListener(LocationSelectListener listener) {
        this.listener = listener;
    }

    public void setLocations(ArrayList<ItemList.Item> locations) {
        this.locations = locations;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates LocationViewHolder.
        bindLocation((LocationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLocationHolder(parent, viewType);
    }

    class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        ItemList.Item location;

        LocationViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_location);
            // Only the name view listens for clicks, not the whole row.
            nameView.setOnClickListener(this);
        }

        void bind(ItemList.Item location) {
            this.location = location;
            if (!TextUtils.isEmpty(location.name)) {
                // Holders are recycled, so the icon is cleared here; otherwise a row last bound as
                // the search row would keep its icon.
                nameView.setCompoundDrawables(null, null, null, null);
                nameView.setText(location.name);
            } else {
                Drawable dra = context.getResources().getDrawable(R.mipmap.flag_search_bar);
                // setCompoundDrawables draws with the drawable's own bounds, so a 16 dp square is
                // set first or the icon would not show at the intended size.
                dra.setBounds(0, 0, ScreenUtils.dpToPx(16.0F), ScreenUtils.dpToPx(16.0F));
                nameView.setCompoundDrawables(dra, null, null, null);
                nameView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5.0F));
                nameView.setText(context.getString(R.string.content_publish_search));
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // This uses the same empty-name test as bind, so a click does what the row shows:
                // select a place or open search.
                if (!TextUtils.isEmpty(location.name)) {
                    listener.onLocationSelected(location);
                } else {
                    listener.onSearchClicked();
                }
            }
        }
    }

    /**
     * Callbacks for the two kinds of row.
     */
    public interface LocationSelectListener {
        void onLocationSelected(ItemList.Item location);

        void onSearchClicked();
    }

}
