/*
 * Shows video folders in a list, one row per folder with its name, the number of videos it holds
 * and a cover image taken from its cover clip. One row at a time is marked as selected. The marked
 * row is tracked by position, and the selected state of the row's container is refreshed on every
 * bind. Rows are recycled: a holder is created once per inflated view and kept in the view's tag.
 */
package club.cynotor.app.content_creator.video.edit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.video.edit.VideoFolder;
import club.cynotor.app.core.ui.image.FrescoImageLoader;
import club.cynotor.base.util.ScreenUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends BaseAdapter {
    /**
     * Starts as an empty list, so getCount is 0 until setVideos supplies folders.
     */
    private List<VideoFolder> videos = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Position of the highlighted row; it starts at 0, so the first folder is marked before any
     * call to setSelectedPosition.
     */
    private int selectedPosition = 0;

    public MediaFolderAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public VideoFolder getVideo(int position) {
        return videos.get(position);
    }

    /**
     * A null or empty argument empties the current list instead of storing it, so the adapter
     * never holds a null list and getCount stays safe.
     */
    public void setVideos(List<VideoFolder> videos) {
        if (videos != null && videos.size() > 0)
            this.videos = videos;
        else
            this.videos.clear();
        notifyDataSetChanged();
    }

    /**
     * Redraws only when the position actually changes, so selecting the current row again does no
     * work.
     */
    public void setSelectedPosition(int selectedPosition) {
        if (this.selectedPosition != selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.holder_media_folder, parent, false);
            holder = new FolderHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view already carries its holder in the tag, so the child lookups are not
            // repeated.
            holder = (FolderHolder) convertView.getTag();
        }
        holder.bind(getVideo(position), position);
        return convertView;
    }

    private class FolderHolder {
        SimpleDraweeView cover;
        TextView name;
        TextView countText;
        FrameLayout container;

        FolderHolder(View view) {
            container = (FrameLayout) view.findViewById(R.id.folder_container);
            cover = (SimpleDraweeView) view.findViewById(R.id.iv_cover);
            name = (TextView) view.findViewById(R.id.tv_folder_name);
            countText = (TextView) view.findViewById(R.id.tv_image_count);
            view.setTag(this);
        }

        void bind(VideoFolder folder, int position) {
            name.setText(folder.name);
            // Shows the size of the folder's video list, e.g. a folder with 12 clips shows "12".
            countText.setText(String.valueOf(folder.videos.size()));
            // Loads the cover clip's original video path into a square of 60dp on each side.
            FrescoImageLoader.getInstance().load(folder.cover.getOriVideoPath(), cover, ScreenUtils.dpToPx(60), ScreenUtils.dpToPx(60));
            // Both branches are needed because a recycled row may still be marked from its earlier
            // position.
            if (selectedPosition == position) {
                container.setSelected(true);
            } else {
                container.setSelected(false);
            }
        }
    }
}
