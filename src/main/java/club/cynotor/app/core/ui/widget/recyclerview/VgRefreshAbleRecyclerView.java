/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and drives paged loading through the Loader that a
 * DataSource2 supplies. setDataSource has to run before any refresh, load-more or observer
 * callback, because it wires up the loader, adapter and layout manager that those paths
 * dereference. Scroll events start loadMore or loadPrevious near the list ends, and a pull starts
 * refresh. Each of these passes this view as the callback, so completions arrive in onLoaded.
 * Loader change notifications come through the ObservableListener methods and are forwarded to the
 * adapter, which adds a footer row after the data items.
 */
package club.cynotor.app.core.ui.widget.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.Toast;

import club.cynotor.app.core.R;
import club.cynotor.base.net.Response;
import club.cynotor.base.observable.Loader;
import club.cynotor.base.observable.Observable;

public class VgRefreshAbleRecyclerView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener, Observable.ObservableListener, Loader.LoadedCallback {
    /**
     * Adds backward paging to DataSource2. canLoadPrevious detects this type with instanceof, and
     * the scroll listener asks it for earlier items when the list nears its top.
     */
    public interface DataSource<T> extends DataSource2<T> {
        boolean hasPrevious();

        void loadPrevious(Loader.LoadedCallback loadedCallback);
    }

    /**
     * Supplies the loader and adapter that setDataSource wires together, and shows or hides a
     * loading indicator around the first cacheable load and in onLoaded.
     */
    public interface DataSource2<T> {
        void showLoading();

        void hideLoading();

        Loader<T> getLoader();

        BaseContentAdapter getAdapter();


    }

    /**
     * Holds the footer row's logo and spinner views. The rotation is built once per holder and
     * reused each time the row is rebound.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        private View logoView;
        private View loadingView;
        private RotateAnimation rotateAnimation;

        public FooterViewHolder(View itemView) {
            super(itemView);
            logoView = itemView.findViewById(R.id.logo_list_tail);
            loadingView = itemView.findViewById(R.id.img_loading);
            // Turns a full circle around the view's centre (pivot 0.5, 0.5 relative to itself)
            // once per 1000 ms at constant speed, restarting endlessly.
            rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setDuration(1000);
        }

        /**
         * Picks one of three footer states. With no data both views are hidden, with more pages to
         * come the spinning loader shows, and at the end of the list the logo shows; for example
         * hasData true and hasMore false shows only the logo.
         */
        public void setLoadingState(boolean hasMore, boolean hasData) {
            if (!hasData) {
                loadingView.setVisibility(INVISIBLE);
                logoView.setVisibility(INVISIBLE);
            } else if (hasMore) {
                // Clears any earlier animation before attaching the rotation again, so a rebind
                // starts from a fresh state.
                loadingView.clearAnimation();
                logoView.setVisibility(INVISIBLE);
                loadingView.setVisibility(VISIBLE);
                loadingView.setAnimation(rotateAnimation);

            } else {
                logoView.setVisibility(VISIBLE);
                loadingView.setVisibility(INVISIBLE);
                loadingView.clearAnimation();
            }
        }
    }

    /**
     * Subclasses supply data rows through the abstract hooks while this class owns the extra
     * footer row; the framework overrides are final, so subclasses cannot change how the footer is
     * placed.
     */
    public static abstract class BaseContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        // view type of the footer row that follows the data items
        private static final int ITEM_VIEW_TYPE_LIST_TAIL = 10001;
        /**
         * Set by setDataSource and read when the footer is bound, so setDataSource must run before
         * the first bind.
         */
        private Loader loader;


        protected abstract int getDataCount();


        protected abstract int getDataItemViewType(int position);

        protected abstract RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType);

        protected abstract void bindDataViewHolder(RecyclerView.ViewHolder parent, int position);


        protected boolean hasData() {
            return getDataCount() > 0;
        }


        @Override
        public final int getItemCount() {
            int count = getDataCount();
            // One extra position holds the footer, so an empty data set still yields one row; with
            // 3 data items the count is 4 and the footer sits at position 3.
            return 1 + count;
        }


        @Override
        public final int getItemViewType(int position) {
            // The footer is the position equal to the data count, and every smaller position is
            // passed to the subclass.
            return position == getDataCount() ? ITEM_VIEW_TYPE_LIST_TAIL : getDataItemViewType(position);
        }


        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Chooses by holder class rather than by position, so a subclass must not return a
            // FooterViewHolder for its own rows.
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder fh = (FooterViewHolder) holder;
                fh.setLoadingState(loader.hasMore(), hasData());
            } else {
                bindDataViewHolder(holder, position);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == ITEM_VIEW_TYPE_LIST_TAIL) {
                // Inflates with attachToRoot false because RecyclerView adds the view itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_content_list_tail_logo_or_loading_more, parent, false);
                holder = new FooterViewHolder(view);
            } else {
                holder = createDataViewHolder(parent, viewType);
            }
            return holder;
        }
    }

    protected RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager layoutManager;


    private boolean refreshAble = true;
    private Loader pagedLoader;
    /**
     * How many positions from either end of the list trigger a further load while scrolling; it is
     * public so callers can tune it.
     */
    public int preloadCount = 5;
    private DataSource2 dataSource;
    /**
     * These two flags keep a second load-more or refresh from starting while one is pending, and
     * onLoaded clears both.
     */
    private boolean loadingMore = false;
    private boolean refreshing = false;
    private BaseContentAdapter adapter;

    public VgRefreshAbleRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public VgRefreshAbleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VgRefreshAbleRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VgRefreshAbleRecyclerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        // Inflates the layout into this FrameLayout and then looks up the list and refresh views
        // by id, so the layout must contain both.
        LayoutInflater.from(context).inflate(R.layout.vg_refresh_recycler_view, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.list_content);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sw_refresh_layout);

        swipeRefreshLayout.setColorSchemeResources(R.color.bn_blue_normal);
    }







    private boolean canLoadPrevious() {
        // True only for a DataSource, not a bare DataSource2, that reports earlier items are
        // available.
        return dataSource instanceof DataSource && ((DataSource) dataSource).hasPrevious();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onChanged(Observable observable) {

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInserted(Observable observable, int position) {
        adapter.notifyItemInserted(position);
    }

    @Override
    public void onRangeChanged(Observable observable, int positionStart, int itemCount) {
        adapter.notifyItemRangeInserted(positionStart, itemCount);
    }

    @Override
    public void onLoaded(Loader pagedLoader, boolean loadedMore, Response response) {
        // Both flags are cleared whatever kind of load finished, so a single completion reopens
        // both refresh and load-more.
        loadingMore = false;
        refreshing = false;
        dataSource.hideLoading();
        // A failed response is shown as a short toast with its message, and the flags and loading
        // view are reset either way.
        if (!response.isSuccess()) {
            Toast.makeText(getContext(), response.getMessage(), Toast.LENGTH_SHORT).show();
        }
        if (!loadedMore) {
            // After a load that was not a load-more, pull-to-refresh stays off while earlier items can still be
            // loaded. Otherwise it follows refreshAble.
            if (canLoadPrevious()) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                swipeRefreshLayout.setEnabled(refreshAble);
            }
            // The refresh spinner is stopped only here, after a load that was not a load-more.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void loadMore() {
        // Returns early while a load-more is pending, so repeated scroll events near the end start
        // at most one request until onLoaded.
        if (loadingMore) {
            return;
        } else {
            loadingMore = true;
            pagedLoader.loadMore(this);
        }
    }

    @Override
    public void onMoved(Observable observable, int position) {
        adapter.notifyItemChanged(position);
    }


    protected void refresh() {
        // Same guard as loadMore: a pull during a pending refresh starts nothing new.
        if (refreshing) {
            return;
        } else {
            refreshing = true;
            pagedLoader.refresh(this);
        }
    }

    @Override
    public void onRemoved(Observable observable, int position) {
        adapter.notifyItemRemoved(position);
    }


    @Override
    public void onItemChanged(Observable observable, int count) {
        // Treats the last count items as new; with 20 items and count 5, positions 15 to 19 are
        // reported as inserted.
        int start = observable.getItems().size() - count;
        adapter.notifyItemRangeInserted(start, count);

    }


    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Registers this view as the loader's observer, hands the loader to the adapter for the
     * footer, and installs a fresh layout manager and scroll listener before setting the adapter.
     */
    public void setDataSource(DataSource2 dataSource) {
        this.dataSource = dataSource;
        pagedLoader = dataSource.getLoader();
        pagedLoader.addObserver(this);
        adapter = dataSource.getAdapter();
        adapter.loader = this.pagedLoader;
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // loads the next page near the end of the list and earlier items near its top
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (pagedLoader.hasMore()) {

                    int lastVisibleItemPosition = layoutManager
                            .findLastVisibleItemPosition();


                    // With 20 items and preloadCount 5, a last visible position above 15 requests
                    // the next page; the footer at position 20 also counts as visible.
                    if (lastVisibleItemPosition > pagedLoader.getItems().size() - preloadCount) {
                        loadMore();
                    }
                }

                if (canLoadPrevious()) {


                    int firstVisibleItem = layoutManager
                            .findFirstVisibleItemPosition();
                    // Earlier items are requested whenever one of the first preloadCount positions
                    // is visible.
                    if (firstVisibleItem < preloadCount) {
                        ((DataSource) dataSource).loadPrevious(VgRefreshAbleRecyclerView.this);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Only a cacheable loader gets an initial load here, with the loading indicator shown
        // until onLoaded hides it; the loader is called directly, so the refreshing flag stays
        // false during this load.
        if (pagedLoader.isCacheable()) {
            dataSource.showLoading();
            pagedLoader.refresh(this);
        }

    }

    public void setRefreshAble(boolean refreshAble) {
        this.refreshAble = refreshAble;
        // Disabling takes effect at once, while enabling is applied by the next onLoaded that is
        // not a load-more and finds no earlier items.
        if (!refreshAble) {
            swipeRefreshLayout.setEnabled(refreshAble);
        }
    }


}
