/*
 * Reorders the shared photo list while an ItemTouchHelper drag moves an item, and keeps an
 * empty-path "add photo" item in the last slot. onMove swaps neighbours in the list one step at a
 * time, hands the list back to the adapter and reports the move. onSelectedChanged gives the
 * dragged item a shadow background, and clearView removes it after the drop. Long-press dragging
 * is off here, so a drag only starts when something outside calls startDrag, and swiping is
 * disabled because the swipe flags are 0.
 */
package club.cynotor.app.content_creator.publish;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.content_creator.publish.adapter.PhotoAdapter;
import club.cynotor.app.core.content.model.PhotoEditItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * @description: 上传图片拖拽排序
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {
    /**
     * onMove changes this list in place and then passes it to the adapter with replaceItems, so
     * after the first move the adapter holds this instance.
     */
    private ArrayList<PhotoEditItem> items;
    private PhotoAdapter adapter;

    public ItemMoveCallback(PhotoAdapter adapter, ArrayList<PhotoEditItem> items) {
        this.adapter = adapter;
        this.items = items;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Colour 0 is transparent, which removes the shadow drawable set in onSelectedChanged.
        viewHolder.itemView.setBackgroundColor(0);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Both branches return the same flags: drag in all four directions, no swipe.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        } else {
            return makeMovementFlags(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPosition = from.getAdapterPosition();
        int toPosition = to.getAdapterPosition();

        // Keep the trailing "add photo" slot at the end
        if (TextUtils.isEmpty(items.get(adapter.getItemCount() - 1).getPhotoApplyPath())
                && toPosition == adapter.getItemCount() - 1 && toPosition > 0) {
            // A target on the last slot moves down by one while the last item has an empty path, e.g.
            // target 3 becomes 2 in a list of four.
            toPosition--;
        }

        // Swapping one step at a time shifts every item in between by one place: moving position 0
        // to 2 in [A,B,C,D] gives [B,A,C,D] and then [B,C,A,D].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                // The bound keeps i + 1 inside the list.
                if (i < items.size() - 1) {
                    java.util.Collections.swap(items, i, i + 1);
                } else {
                    break;
                }
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                // This stops the swap at index 0, so i - 1 never goes negative.
                if (i > 0) {
                    java.util.Collections.swap(items, i, i - 1);
                } else {
                    break;
                }
            }
        }
        adapter.replaceItems(items);
        // The notified target is the adjusted toPosition, so the animation matches the swaps made
        // on the list.
        adapter.notifyItemMoved(fromPosition, toPosition);
        // Returning true tells ItemTouchHelper that the move was applied.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state ItemTouchHelper passes a null holder, so the shadow is only set when a
        // drag begins.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            viewHolder.itemView.setBackgroundResource(R.drawable.ic_shadow);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
