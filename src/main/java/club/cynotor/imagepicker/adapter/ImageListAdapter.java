/*
 * Shows a grid of images to pick from, with an optional camera tile in front, and reads the camera
 * flag, selection list, select limit and image loader from the shared ImagePicker instance. When
 * the camera tile is shown it sits at adapter position 0 and every image position is shifted by
 * one, so getItem, getItemCount and getItemViewType must stay in step. Tapping a thumbnail is
 * passed to the registered listener. Tapping the check area asks the picker to select or deselect
 * the image, unless the limit is reached. In multi-select mode the check box shows the image's
 * 1-based place in the selected list.
 */
package club.cynotor.imagepicker.adapter;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.core.content.model.ImageItem;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.imagepicker.ImagePicker;
import club.cynotor.imagepicker.R;
import club.cynotor.imagepicker.util.DimenUtils;
import club.cynotor.imagepicker.ui.ImageBaseActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean showCamera;
    private ImagePicker imagePicker;
    private int itemSize;

    private OnImageClickListener listener;

    private ArrayList<ImageItem> selectedItems;
    private LayoutInflater inflater;
    private Activity activity;
    private ArrayList<ImageItem> items;

    /**
     * A null or empty list is replaced by a new empty list, so later size and get calls never see
     * null.
     */
    public ImageListAdapter(Activity activity, ArrayList<ImageItem> items) {
        this.activity = activity;
        if (items != null && items.size() != 0) this.items = items;
        else this.items = new ArrayList<>();
        // Used both as the height of every tile and as the width and height asked of the image
        // loader.
        this.itemSize = DimenUtils.getItemSize(activity);
        imagePicker = ImagePicker.getInstance();
        this.showCamera = imagePicker.isShowCamera();
        // The selection list is taken once here; the adapter only reads it and changes selection
        // through the picker.
        selectedItems = imagePicker.getSelectedImages();

        inflater = LayoutInflater.from(activity);

    }

    /**
     * Returns null for the camera tile. With the camera shown, position 3 maps to items[2];
     * without it, position 3 maps to items[3].
     */
    public ImageItem getItem(int position) {
        if (showCamera) {
            if (position == 0) return null;
            return items.get(position - 1);
        } else {
            return items.get(position);
        }
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }


    public void setItems(ArrayList<ImageItem> items) {
        if (items != null && items.size() != 0) this.items = items;
        else this.items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Adds one slot for the camera tile, so 5 images give a count of 6 with the camera and 5
     * without.
     */
    @Override
    public int getItemCount() {
        return showCamera ? this.items.size() + 1 : this.items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * View type 0 is only ever the camera tile at position 0; every other position is type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (showCamera) {
            if (position == 0) return 0;
            else return 1;
        } else return 1;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CameraViewHolder) {
            ((CameraViewHolder) holder).bind();
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind(position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the camera tile and any other type inflates an image tile.
        if (viewType == 0) return new CameraViewHolder(inflater.inflate(R.layout.adapter_camera_item, parent, false));
        else {
            return new ImageViewHolder(inflater.inflate(R.layout.adapter_image_list_item, parent, false));
        }

    }

    private class CameraViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        CameraViewHolder(View view) {
            super(view);
            itemView = view;
        }

        void bind() {
            // The height is reset to itemSize on each bind, so tiles stay square-sized whatever
            // the layout file sets.
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));

            itemView.setTag(null);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host activity is cast to ImageBaseActivity, so this adapter only works
                    // inside that activity type. Without the camera permission it asks for it with
                    // request code 2 and returns, so the user has to tap again once access is
                    // granted.
                    if (!((ImageBaseActivity) activity).hasPermission(Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2);

                        return;
                    }

                    // Request code 1001 is the one the host has to handle when the camera result
                    // comes back.
                    imagePicker.startCamera(activity, 1001);


                }
            });
        }

    }

    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int position;
        ImageItem item;
        View itemView;
        SimpleDraweeView thumb;
        FrameLayout checkContainer;
        TextView checkBox;

        ImageViewHolder(View view) {
            super(view);

            itemView = view;
            thumb = (SimpleDraweeView) view.findViewById(R.id.iv_thumb);

            checkContainer = (FrameLayout) view.findViewById(R.id.fl_check);
            checkBox = (TextView) view.findViewById(R.id.cb_check);
            // The container and the check box both route to this holder's onClick, so either of
            // them toggles selection.
            checkContainer.setOnClickListener(this);
            checkBox.setOnClickListener(this);

            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));

        }

        /**
         * The position and item are stored on the holder so that onClick acts on the row that was
         * bound last.
         */
        void bind(final int position) {
            this.position = position;
            this.item = getItem(position);


            // A new listener is set on each bind, so a recycled view reports its current item and
            // position, not those of an earlier row.
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onImageClick(itemView, item, position);
                    }
                }
            });


            if (imagePicker.isMultiMode()) {
                checkBox.setVisibility(View.VISIBLE);
                // indexOf is zero-based, so the third image selected shows "3".
                if (selectedItems.contains(item)) {
                    checkBox.setSelected(true);

                    int index = selectedItems.indexOf(item);
                    checkBox.setText(String.valueOf(index + 1));
                } else {
                    checkBox.setSelected(false);

                    // Clearing the text stops a recycled view from showing the number of an
                    // earlier row.
                    checkBox.setText("");
                }
            } else {
                checkBox.setVisibility(View.GONE);
            }

            imagePicker.getImageLoader().load(item.path, thumb, itemSize, itemSize);
        }

        @Override
        public void onClick(View view) {
            // The check box state set in bind decides whether this tap adds or removes the image.
            boolean is_selected = checkBox.isSelected();

            int limit = imagePicker.getSelectLimit();

            // The limit only blocks adding. With a limit of 9 and 9 images selected, tapping an
            // unselected tile opens the dialog, but tapping a selected one still removes it.
            if (!is_selected && selectedItems.size() >= limit) {

                ToolbarActivity.createDialogBuilder(activity).title(activity.getString(R.string.max_photo_selected_tip_title))
                        .content(activity.getString(R.string.ip_select_limit, limit))
                        .positiveText(R.string.confirm)
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                // The only button is the positive one, and it just closes the
                                // dialog.
                                if (DialogAction.POSITIVE == action) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();


                return;


            }

            // The check box is not changed here; its new state appears only when the row is bound
            // again.
            imagePicker.onItemSelected(position, item, !is_selected);
            imagePicker.notifySelectionChanged();
        }
    }

    /**
     * Lets the host react when a thumbnail is tapped, as opposed to the check area.
     */
    public interface OnImageClickListener {
        void onImageClick(View view, ImageItem item, int position);
    }


}
