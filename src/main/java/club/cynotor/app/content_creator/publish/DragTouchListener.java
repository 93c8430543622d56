/*
 * Starts a drag on a photo item when the user long-presses it, while taps and scrolling still
 * reach the list as usual. Both touch callbacks feed every event into one gesture detector, and
 * its long-press handler finds the child under the finger and hands that child's holder to the
 * ItemTouchHelper. ItemMoveCallback turns off the helper's own long-press drag, so this listener
 * is the path that starts drags.
 */
package club.cynotor.app.content_creator.publish;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import club.cynotor.app.content_creator.publish.adapter.PhotoAdapter;

/**
 * @description: 长按拖动图片
 */
public class DragTouchListener implements RecyclerView.OnItemTouchListener {
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    private GestureDetectorCompat gestureDetector;

    public DragTouchListener(RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        this.recyclerView = recyclerView;
        this.itemTouchHelper = itemTouchHelper;
        // The detector is built once and keeps gesture state across calls, so the same instance
        // must see the whole event stream.
        gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new LongPressDragGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        // Returning false never claims the stream, so child clicks and RecyclerView scrolling keep
        // working while the detector watches for a long press.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    private class LongPressDragGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A press between items finds no child, and nothing happens.
            View targetView = recyclerView.findChildViewUnder(e.getX(), e.getY());

            if (targetView != null) {
                // The cast expects every child to be a PhotoViewHolder, so this listener only fits
                // lists backed by PhotoAdapter.
                PhotoAdapter.PhotoViewHolder holder = (PhotoAdapter.PhotoViewHolder) recyclerView.getChildViewHolder(
                        targetView);
                // The trailing "add photo" slot (empty path) cannot be dragged
                if (holder.getLayoutPosition() < recyclerView.getChildCount() - 1 || !TextUtils.isEmpty(
                        holder.getItem().getPhotoApplyPath())) {
                    // The test compares against the visible child count, not the adapter count:
                    // with four visible children, positions 0 to 2 always drag, and position 3
                    // drags only when it has a photo path.
                    itemTouchHelper.startDrag(holder);
                }
            }
        }
    }
}
