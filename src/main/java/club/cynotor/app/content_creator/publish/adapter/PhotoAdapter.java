/*
 * Shows the photos chosen for a post as thumbnails, with an item whose path is empty drawn as an
 * "add photo" button. Each holder reads only the image file's bounds, sets the view's width for an
 * 80 dp height, and loads the file by URI. Clicks reach the listener as onAddClick for the
 * empty-path item, or as onPhotoClick with the current adapter position. ItemMoveCallback reorders
 * the list and calls replaceItems, which swaps the list without notifying, and then sends
 * notifyItemMoved itself.
 */
package club.cynotor.app.content_creator.publish.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.model.PhotoEditItem;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.widget.AutoLoadSizeSimpleDraweeView;

import java.util.ArrayList;

/**
 * @description: 发布内容 - 图片列表
 */
public class PhotoAdapter extends RecyclerView.Adapter {
    /**
     * May be null; getItemCount then reports 0 and bindPhoto skips binding.
     */
    private ArrayList<PhotoEditItem> items;
    private LayoutInflater inflater;
    private PhotoActionListener listener;

    public PhotoAdapter(Context context, ArrayList<PhotoEditItem> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    /**
     * viewType is ignored; every item uses the same layout.
     */
    public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(inflater.inflate(R.layout.holder_publish_photo, parent, false));
    }

    public void bindPhoto(PhotoViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.get(position), position);
        }
    }

    /**
     * Returns the list the adapter holds, not a copy.
     */
    public ArrayList<PhotoEditItem> getItems() {
        return items;
    }

    public void setListener(PhotoActionListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument is ignored and the old list stays.
     */
    public void setItems(ArrayList<PhotoEditItem> items) {
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike setItems this sends no notification, so a caller that changes the order must send the
     * matching notify call itself.
     */
    public void replaceItems(ArrayList<PhotoEditItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoHolder(parent, viewType);
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private PhotoEditItem item;
        private AutoLoadSizeSimpleDraweeView photoView;
        /**
         * Position as of the last bind; onPhotoClick receives the current adapter position instead.
         */
        private int position;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (AutoLoadSizeSimpleDraweeView) itemView.findViewById(R.id.iv_publish_photo);
            // The whole item view is clickable, not just the image.
            itemView.setOnClickListener(this);
        }

        public PhotoEditItem getItem() {
            return item;
        }

        public void bind(PhotoEditItem item, int position) {
            this.item = item;
            this.position = position;
            ViewGroup.LayoutParams layoutParams = photoView.getLayoutParams();
            if (!TextUtils.isEmpty(item.getPhotoApplyPath())) {
                // Read only the image bounds to keep the aspect ratio at a fixed height
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.getPhotoApplyPath(), opts);
                // The float multiply avoids integer division. If 80 dp is 240 px, a 4000 x 3000
                // photo gives 240 * 4000 / 3000 = 320 px wide.
                layoutParams.width = (int) ((ScreenUtils.dpToPx(80.0F) * 1.0f * opts.outWidth) / opts.outHeight);
                photoView.setLayoutParams(layoutParams);
                // The view takes URI strings, so a plain path gets the file scheme.
                photoView.setImageURI("file://" + item.getPhotoApplyPath());
            } else {
                // The add slot is a fixed 80 dp wide, and its layout params are reset because the
                // holder may have been used for a photo before.
                layoutParams.width = ScreenUtils.dpToPx(80.0F);
                photoView.setLayoutParams(layoutParams);
                // The add-photo image is loaded from the app's resources by its resource URI.
                photoView.setImageURI("res:///" + R.mipmap.ic_add_photo);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // An empty path marks the add slot, matching the test used in bind.
                if (TextUtils.isEmpty(item.getPhotoApplyPath())) {
                    listener.onAddClick();
                } else {
                    int adapterPosition = getAdapterPosition();
                    // The adapter position is NO_POSITION while the holder is being removed or an
                    // update is waiting for layout, so such clicks are dropped.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        listener.onPhotoClick(adapterPosition);
                    }
                }
            }
        }
    }

    /**
     * Callbacks for a photo click, with its adapter position, and for the add slot.
     */
    public interface PhotoActionListener {
        void onPhotoClick(int position);

        void onAddClick();
    }

}
