/*
 * Abstract search screen in which an EditText drives a RecyclerView showing either history rows or
 * search results, chosen by the searching flag that SearchTextWatcher sets whenever the text is
 * non-empty. Subclasses start loads through createLocalCache for history pages and
 * createSearchCache for result pages. They push data back with setHistoryItems and
 * setSearchResults, which append the trailing action rows and notify the adapter only for the list
 * on screen. SearchAdapter reads the active list, tags each row with its SearchItem, and routes
 * clicks by item type to onItemClick, onFreestyleClick, onClearHistory or the next history page.
 */
package club.cynotor.app.core.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import club.cynotor.app.core.R;

import club.cynotor.base.callback.Callback;
import club.cynotor.base.util.LogUtils;
import club.cynotor.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchActivity2 extends ToolbarActivity implements View.OnClickListener {

    /**
     * A list row. Type 0 marks an ordinary entry, which a click sends to onItemClick; other types
     * are history or action rows.
     */
    public static class SearchItem {
        protected int type = 0;
        public final String text;
        public final Object data;

        /**
         * Constructor for action rows, which carry no text or data.
         */
        SearchItem(int type) {
            this.text = null;
            this.data = null;
            this.type = type;
        }

        public SearchItem(int type, String text, Object data) {
            this.type = type;
            this.text = text;
            this.data = data;
        }

        public SearchItem(String text, Object data) {
            this.text = text;
            this.data = data;
        }
    }

    protected LayoutInflater inflater;
    protected double searchLat;
    protected double searchLng;
    protected String labelLocation;

    protected abstract Callback createLocalCache(int page);

    /**
     * Keeps the current search callback keyed by keyword and page. A new one is created only when
     * none exists or either key differs, and the old one gets onDone first; keyword must be
     * non-null.
     */
    private void loadSearch(String keyword, final int page) {
        if (searchCache == null || cachePage != page || !keyword.equals(cacheKey)) {
            if (searchCache != null) {
                searchCache.onDone();
            }
            searchCache = createSearchCache(keyword, page);
            cacheKey = keyword;
            cachePage = page;
        }
    }

    protected abstract Callback createSearchCache(String keyword, int page);

    protected abstract void onItemClick(SearchItem item);

    protected abstract void onFreestyleClick(String keyword);

    protected final void setSearchResults(String keyword, List<SearchItem> results, int page, boolean hasMore) {
        // Results for an empty keyword or one that no longer matches the text are dropped, so late
        // replies for earlier input do not overwrite the list.
        if (!TextUtils.isEmpty(keyword) && keyword.equals(this.keyword)) {
            this.hasMore = hasMore;
            if (page == 0) {
                searchItems.clear();
                searchItems.addAll(results);

                // On page 0 the list is replaced and, when hasLoadMore allows, a footer carrying
                // the keyword is appended as the last row.
                if (hasLoadMore()) {
                    footerItem = new SearchItem(keyword, null);
                    // Clicking a VIEW_TYPE_LOAD_FREESTYLE row passes the keyword to
                    // onFreestyleClick.
                    footerItem.type = VIEW_TYPE_LOAD_FREESTYLE;
                    searchItems.add(footerItem);
                }

                if (searching) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                searchItems.addAll(results);
                if (searching) {
                    // Removing and re-adding moves the footer back to the end after the append:
                    // [a, b, footer] plus [c, d] becomes [a, b, footer, c, d], then [a, b, c, d,
                    // footer].
                    if (hasLoadMore()) {
                        searchItems.remove(footerItem);
                    }
                    if (hasLoadMore()) {
                        searchItems.add(footerItem);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * History is paged by position. Position 0 replaces the list and rebuilds the trailing
     * load-more and clear rows. Any other position is an append, accepted only when it equals the
     * count of real rows, i.e. the index just before those trailing rows; other positions are
     * ignored.
     */
    protected final void setHistoryItems(List<SearchItem> items, int position, boolean hasMore) {
        if (position == 0) {
            historyItems.clear();
            historyItems.addAll(items);
            extraItemCount = 0;

            if (hasMore) {
                loadMoreItem = new SearchItem(VIEW_TYPE_LOAD_MORE);
                historyItems.add(loadMoreItem);
                extraItemCount++;
            }
            if (hasClearHistory()) {
                clearItem = new SearchItem(VIEW_TYPE_CLEAR_HISTORY);
                historyItems.add(clearItem);
                extraItemCount++;
            }

            if (!searching) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // Example: 10 entries plus the load-more and clear rows give size 12 and
            // extraItemCount 2, so only position 10 is accepted, and the new items go in before
            // the load-more row.
            if (position == historyItems.size() - extraItemCount) {
                historyItems.addAll(position, items);
                // When the last page arrives, the load-more row is removed and the extra count
                // drops by one.
                if (!hasMore) {
                    historyItems.remove(loadMoreItem);
                    extraItemCount--;
                    if (!searching) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (!searching) {
                        adapter.notifyItemRangeInserted(position, items.size());
                    }
                }
            }
        }
    }

    protected abstract void onSearchSubmit(String keyword);

    /**
     * Ends and forgets the current search callback, so the next loadSearch always creates a new
     * one.
     */
    private void releaseResults() {
        if (searchCache != null) {
            searchCache.onDone();
        }
        searchCache = null;
    }

    @Override
    protected void onDestroy() {
        releaseResults();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Cancel first hides a visible keyboard; only a tap while the keyboard is hidden closes
        // the screen.
        if (id == R.id.bn_cancel) {
            if (ScreenUtils.isKeyboardShown(this)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                finish();
            }
        } else if (id == R.id.bn_clear) {
            // Clearing the text fires SearchTextWatcher, which switches the list back to history.
            editText.getText().clear();
        }
    }

    protected abstract SearchAdapter createAdapter();

    @Override
    protected boolean shouldShowToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, and readIntentExtras must
        // run before labelLocation is used.
        setContentView(R.layout.activity_search_base);

        readIntentExtras();
        inflater = LayoutInflater.from(getApplicationContext());
        recyclerView = (RecyclerView) findViewById(R.id.list_content);
        editText = (EditText) findViewById(R.id.edit_content);
        clearButton = findViewById(R.id.bn_clear);
        findViewById(R.id.bn_cancel).setOnClickListener(this);
        clearButton.setOnClickListener(this);
        boolean hasValue = editText.getText().length() > 0;
        clearButton.setVisibility(hasValue ? View.VISIBLE : View.INVISIBLE);
        // The adapter and clear button must exist before the watcher and setText below, because
        // setting labelLocation fires afterTextChanged, which uses both.
        adapter = createAdapter();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Starts loading the first history page; the returned callback is not kept.
        createLocalCache(0);

        RecyclerView.ItemDecoration decoration = createItemDecoration();
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }

        editText.addTextChangedListener(new SearchTextWatcher());
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchSubmit(keyword);
                }
                // Returning false leaves the IME to handle the action as usual. keyword stays null
                // until the first text change, so a search action before any edit passes null.
                return false;
            }
        });
        if (!TextUtils.isEmpty(labelLocation)) {
            editText.setText(labelLocation);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LogUtils.error("onScrolled:" + layoutManager.findLastVisibleItemPosition());
                // Loads the next result page once the last visible row is among the final four.
                // Example: 20 rows including the footer and a last visible index of 16 (> 15) call
                // loadSearch with page 19, the row count without the footer. The keyed check in
                // loadSearch keeps repeated scroll events from recreating the callback.
                if (searching && hasMore && layoutManager.findLastVisibleItemPosition() > (searchItems.size() - 5)) {
                    loadSearch(keyword, searchItems.size() - (searchItems.contains(footerItem) ? 1 : 0));
                }
            }
        });
    }

    private void readIntentExtras() {
        // A missing search_key becomes an empty string; label_location may stay null.
        searchKey = getIntent().getStringExtra("search_key");
        if (searchKey == null) {
            searchKey = "";
        }
        searchLat = getIntent().getDoubleExtra("search_lat", 0);
        searchLng = getIntent().getDoubleExtra("search_lng", 0);
        labelLocation = getIntent().getStringExtra("label_location");
    }

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    protected abstract void onClearHistory();

    protected boolean hasLoadMore() {
        return true;
    }

    protected boolean hasClearHistory() {
        return true;
    }

    /**
     * Row view types; subclasses inflate and bind their rows by them.
     */
    protected static final int VIEW_TYPE_ROW_HISTORY = 16;
    protected static final int VIEW_TYPE_LOAD_MORE = 28;
    protected static final int VIEW_TYPE_CLEAR_HISTORY = 27;
    protected static final int VIEW_TYPE_NORMAL_RESULT = 13;
    protected static final int VIEW_TYPE_FREESTYLE_RESULT = 14;
    protected static final int VIEW_TYPE_LOAD_RESULT = 15;
    protected static final int VIEW_TYPE_LOAD_FREESTYLE = 29;

    public abstract class SearchAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        protected SearchAdapter() {
        }

        @Override
        public final SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row view gets the adapter as its click listener, and onBindViewHolder stores
            // the row's SearchItem in the view's tag for onClick.
            final View view = inflateItemView(parent, viewType);
            SearchViewHolder holder = new SearchViewHolder(view, viewType);
            view.setOnClickListener(this);
            return holder;
        }

        protected abstract void bindActionItem(View v, int type);

        protected abstract void bindItem(View v, int viewType, SearchItem item);

        public final void onBindViewHolder(SearchViewHolder holder, int position) {
            SearchItem item;
            if (searching) {
                item = searchItems.get(position);
                holder.itemView.setTag(item);
            } else {
                item = historyItems.get(position);
                holder.itemView.setTag(item);
                // In history mode, rows whose type is neither 0 nor VIEW_TYPE_ROW_HISTORY are
                // action rows such as load-more and clear, bound through bindActionItem instead of
                // bindItem.
                if (item.type != 0 && VIEW_TYPE_ROW_HISTORY != item.type) {
                    bindActionItem(holder.itemView, item.type);
                    return;
                }
            }
            // bindItem receives the view type fixed when the holder was created.
            bindItem(holder.itemView, holder.viewType, item);
        }

        protected abstract View inflateItemView(ViewGroup parent, int type);

        @Override
        public int getItemCount() {
            return searching ? searchItems.size() : historyItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (searching) {
                // With hasLoadMore, the last result row gets VIEW_TYPE_LOAD_RESULT, matching the
                // footer that setSearchResults keeps at the end.
                return position == searchItems.size() - 1 && hasLoadMore() ? VIEW_TYPE_LOAD_RESULT
                        : VIEW_TYPE_NORMAL_RESULT;
            } else {
                SearchItem item = historyItems.get(position);
                if (VIEW_TYPE_ROW_HISTORY == item.type) {
                    return item.type;
                }
                // Any other non-zero type, including the load-more and clear rows, maps to
                // VIEW_TYPE_FREESTYLE_RESULT.
                return item.type == 0 ? VIEW_TYPE_NORMAL_RESULT : VIEW_TYPE_FREESTYLE_RESULT;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The adapter extends the raw RecyclerView.Adapter, so this override casts the holder
            // and forwards to the typed overload above.
            onBindViewHolder((SearchViewHolder) holder, position);
        }

        @Override
        public final void onClick(View view) {
            SearchItem item = (SearchItem) view.getTag();
            // Types above 0 are action rows. VIEW_TYPE_ROW_HISTORY falls to the default case, so a
            // tap on the history row itself does nothing here.
            if (item.type > 0) {
                switch (item.type) {
                    case VIEW_TYPE_CLEAR_HISTORY:
                        onClearHistory();
                        break;
                    case VIEW_TYPE_LOAD_MORE:
                        // The next history page starts at the real row count. With 10 entries and
                        // 2 trailing rows this is 10, the position that setHistoryItems then
                        // accepts.
                        int page = historyItems.size() - extraItemCount;
                        createLocalCache(page);
                        break;
                    case VIEW_TYPE_LOAD_FREESTYLE:
                        onFreestyleClick(item.text);
                        break;
                    default:
                        break;
                }
            } else {
                onItemClick(item);
            }
        }
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text shows results and requests page 0. Empty text releases the search
            // callback and returns to history.
            keyword = s.toString();
            SearchActivity2.this.searching = keyword.length() > 0;
            if (!searching) {
                clearButton.setVisibility(View.INVISIBLE);
                releaseResults();
                adapter.notifyDataSetChanged();
            } else {
                clearButton.setVisibility(View.VISIBLE);
                loadSearch(keyword, 0);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private EditText editText;
    private View clearButton;
    private SearchAdapter adapter;
    private SearchItem loadMoreItem;
    private SearchItem clearItem;
    private SearchItem footerItem;
    protected String searchKey = "";
    private boolean searching = false;
    private ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
    private ArrayList<SearchItem> historyItems = new ArrayList<SearchItem>();
    private String keyword = null;
    /**
     * Number of trailing action rows (load-more and clear) in historyItems, from 0 to 2,
     * subtracted to get the real row count.
     */
    private int extraItemCount = 0;
    /**
     * searchCache, cacheKey and cachePage form the key check used by loadSearch.
     */
    private Callback searchCache = null;
    private String cacheKey = null;
    private int cachePage = 0;
    /**
     * Set by the latest accepted setSearchResults call; it gates paging in the scroll listener.
     */
    private boolean hasMore = false;

    private class SearchViewHolder extends RecyclerView.ViewHolder {
        private int viewType;

        public SearchViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
        }
    }
}
