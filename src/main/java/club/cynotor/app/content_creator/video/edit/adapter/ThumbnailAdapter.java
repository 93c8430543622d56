/*
 * Supplies a horizontal strip of bitmap thumbnails to a RecyclerView. Each cell is a plain
 * ImageView sized so that eight cells fill the screen width minus 54dp. Bitmaps are added one at a
 * time with addBitmap. clear empties the list, and recycleAll also frees each bitmap's memory.
 */
package club.cynotor.app.content_creator.video.edit.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import club.cynotor.app.content_creator.R;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;

public class ThumbnailAdapter extends RecyclerView.Adapter {

    private final Context context;
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    public ThumbnailAdapter.ThumbnailHolder createHolder(ViewGroup parent, int position) {
        // Eight thumbnails share the screen width minus 54dp
        int thumbListWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(54);
        // For example, if the screen is 1080px wide and 54dp is 162px, each cell is 918 / 8 =
        // 114px; the integer division drops the remainder.
        int thumbWidth = thumbListWidth / 8;
        int thumbHeight = context.getResources().getDimensionPixelOffset(R.dimen.ugc_item_thumb_height);

        ImageView imageView = new ImageView(parent.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(thumbWidth, thumbHeight);

        imageView.setLayoutParams(lp);
        // Crops the frame to fill the fixed cell without distorting it.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return new ThumbnailHolder(imageView);
    }

    public void clear() {
        bitmaps.clear();
        notifyDataSetChanged();
    }

    /**
     * The bitmap is always appended to the end of the list; the position only tells the
     * RecyclerView which row to animate in.
     */
    public void addBitmap(int position, Bitmap bitmap) {
        bitmaps.add(bitmap);
        notifyItemInserted(position);
    }

    public void showBitmap(ThumbnailAdapter.ThumbnailHolder holder, int position) {
        Bitmap bitmap = bitmaps.get(position);
        holder.image.setImageBitmap(bitmap);
    }

    /**
     * Bitmaps that are already recycled are skipped, because recycling one twice is not allowed.
     * The list is then cleared and the view refreshed, so no row tries to draw a freed bitmap.
     */
    public void recycleAll() {
        for (Bitmap bitmap : bitmaps) {
            if (!bitmap.isRecycled()) bitmap.recycle();
        }
        bitmaps.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        showBitmap((ThumbnailHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class ThumbnailHolder extends RecyclerView.ViewHolder {
        private final ImageView image;

        /**
         * The item view is always the bare ImageView built in createHolder, so the cast holds.
         */
        public ThumbnailHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView;
        }
    }
}
