package club.cynotor.app.content_creator.video.music;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 *
 * Receives callback when the user needs more data. Makes sure to handle
 * multiple calls triggered by fast scrolling.
 *
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /** True if we are still waiting for the last set of data to load. */
    private boolean loading = false;

    /**
     * Total item count recorded when the last load was requested or completed. While loading, any change to the
     * total is taken as the response having arrived.
     */
    private int previousTotalItemCount = 0;

    public abstract void onLoadMore(); // Request more data.

    /**
     * Lets the owner set or clear the wait flag directly. Otherwise the flag clears only when the
     * item count changes.
     */
    public void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int totalItemCount = linearLayoutManager.getItemCount();
        int firstItemCount = recyclerView.getChildCount();
        int pastItemCount = linearLayoutManager.findFirstVisibleItemPosition();

        //Are we waiting for a response?
        if(loading) {
            //Did we receive a response?
            if(totalItemCount != previousTotalItemCount) {
                loading = false;
                previousTotalItemCount = totalItemCount;
            }
        }

        // Loads more once the items from the first visible one onward fit within the attached
        // children. Example: 50 items, 10 children, first visible 40 gives 40 <= 40, so it fires.
        if(loading == false && ((totalItemCount - firstItemCount) <= pastItemCount)) {
            //we need more items !
            onLoadMore();
            //and prevent this listener from doing it again with the same totalItemCount
            //until we receive new items.
            loading = true;
            previousTotalItemCount = totalItemCount;
        }

    }
}
