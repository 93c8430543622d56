/*
 * A ListView adapter over image folders that draws each row with the folder name, its image count
 * and a cover thumbnail, and highlights one selected row. The selected index starts at 0, so the
 * first folder is highlighted until setSelectedPosition moves it.
 */
package club.cynotor.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.imagepicker.R;
import club.cynotor.imagepicker.model.ImageFolder;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ImageFolder> folders;
    private int selectedPosition = 0;//默认选中项

    /**
     * A null or empty list is replaced by a new empty list, so getCount never sees null.
     */
    public MediaFolderAdapter(Context context, List<ImageFolder> folders) {
        if (folders != null && folders.size() > 0) this.folders = folders;
        else this.folders = new ArrayList<>();

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public ImageFolder getFolder(int i) {
        return folders.get(i);
    }


    /**
     * An empty or null argument clears the list the adapter already holds, in place, and does not
     * replace it.
     */
    public void setFolders(List<ImageFolder> folders) {
        if (folders != null && folders.size() > 0) this.folders = folders;
        else this.folders.clear();
        notifyDataSetChanged();

    }

    /**
     * The list is only redrawn when the index really changes.
     */
    public void setSelectedPosition(int selected) {
        if (selectedPosition != selected) {
            this.selectedPosition = selected;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return getFolder(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FolderViewHolder holder;
        // Recycled rows reuse the holder that FolderViewHolder's constructor stored as the view
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.holder_media_folder, viewGroup, false);
            holder = new FolderViewHolder(view);
        } else {
            holder = (FolderViewHolder) view.getTag();
        }

        ImageFolder folder = getFolder(position);
        holder.nameView.setText(folder.name);
        holder.countView.setText(String.valueOf(folder.images.size()));
        holder.cover.setImageURI("file://" + folder.cover.path);

        // Both branches set the state, so a recycled row does not keep the highlight of an earlier
        // position.
        if (selectedPosition == position) {
            holder.container.setSelected(true);
        } else {
            holder.container.setSelected(false);
        }
        return view;
    }

    private class FolderViewHolder {
        FrameLayout container;
        SimpleDraweeView cover;
        TextView nameView;
        TextView countView;

        FolderViewHolder(View view) {
            container = (FrameLayout) view.findViewById(R.id.folder_container);
            cover = (SimpleDraweeView) view.findViewById(R.id.iv_cover);
            nameView = (TextView) view.findViewById(R.id.tv_folder_name);
            countView = (TextView) view.findViewById(R.id.tv_image_count);
            // Storing the holder as the tag is what lets getView find it again for a recycled
            // view.
            view.setTag(this);
        }
    }
}
