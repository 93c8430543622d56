/*
 * Location search screen built on SearchActivity2, where each row wraps an ItemList.Item under its
 * name. createLocalCache fills the history list by searching on the current searchKey and
 * location, and typed queries run the same TravelSiteApi search through searchRemote into
 * setSearchResults. Choosing a row hides the keyboard and, after a short delay, returns the item
 * as JSON and finishes. When a submitted search fails or the free-text row is clicked,
 * addQueryItem builds an item with id "0" holding the typed text, so the caller receives the same
 * JSON shape it gets for a returned site.
 */
package club.cynotor.app.core.ui.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import club.cynotor.app.core.R;
import club.cynotor.app.core.api.TravelSiteApi;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.runtime.net.JsonResponseHandler;
import club.cynotor.app.core.runtime.net.RequestSender;
import club.cynotor.app.core.ui.base.SearchActivity2;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;
import club.cynotor.base.widget.decoration.DividerDecoration;

import java.util.ArrayList;

/**
 * Site search. Each row holds an ItemList.Item. Picking one returns it as JSON
 * under "query_suggest" with RESULT_OK.
 */
public class ActivityLocationSearch extends SearchActivity2 {
    private int selectedIndex = 0;

    @Override
    protected Callback createLocalCache(final int page) {
        // Results go to the history list for the requested page; a failure only shows the server
        // message.
        TravelSiteApi.searchTravelSitesAsync(searchKey, searchLat, searchLng, page, new RequestSender() {
            @Override
            public <T extends JsonResponseHandler> void onResult(int responseCode, String responseMessage, T response, Callback callback) {
                // Code 0 is the only success case; any other code shows responseMessage instead.
                if (responseCode == 0) {
                    ItemList resp = (ItemList) response;

                    ArrayList<SearchItem> list = new ArrayList<>();
                    for (ItemList.Item item : resp.items) {
                        list.add(new SearchItem(item.name, item));
                    }
                    setHistoryItems(list, page, false);
                } else {
                    showToast(responseMessage);
                }
            }
        });
        return null;
    }

    @Override
    protected Callback createSearchCache(final String key, final int page) {
        // pick is false here, so a failed live search adds the free-text row without selecting it.
        return searchRemote(key, page, false);
    }

    @Override
    protected void onItemClick(final SearchItem item) {
        // The keyboard is toggled only when it is showing, so the toggle hides it.
        if (ScreenUtils.isKeyboardShown(this)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, 2);
        }

        // The result is sent and the activity finished 200 ms after the keyboard toggle, not at
        // once.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // item.data must be an ItemList.Item or the cast fails. Typed-in entries carry one with
                // id "0".
                intent.putExtra("query_suggest", ItemList.Item.toJson((ItemList.Item) item.data).toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 200L);
    }

    @Override
    protected void onFreestyleClick(String key) {
        // Adds the typed text as a row and selects it immediately, finishing with that item.
        addQueryItem(key, true);
    }

    /**
     * pick decides what a failed request does: with pick true the fallback row from addQueryItem
     * is also selected, ending the screen. The Callback returned by the API call goes back to the
     * base class.
     */
    protected Callback searchRemote(final String key, final int page, final boolean pick) {
        return TravelSiteApi.searchTravelSitesAsync(key, searchLat, searchLng, page, new RequestSender() {
            @Override
            public <T extends JsonResponseHandler> void onResult(int responseCode, String responseMessage, T response, Callback callback) {
                if (responseCode == 0) {
                    ItemList resp = (ItemList) response;

                    ArrayList<SearchItem> list = new ArrayList<>();
                    for (ItemList.Item item : resp.items) {
                        list.add(new SearchItem(item.name, item));
                    }
                    // Each returned item becomes a row labelled with its name.
                    setSearchResults(key, list, page, true);
                } else {
                    showToast(responseMessage);
                    // Keeps the typed text available as a row even when the server search fails.
                    addQueryItem(key, pick);
                }
            }
        });
    }

    /**
     * Replaces the results with one row for key at page 0; typing "harbor" and failing leaves a
     * single row "harbor" whose item has id "0" and name "harbor".
     */
    protected void addQueryItem(String key, boolean pick) {
        ArrayList<SearchItem> results = new ArrayList<>();
        ItemList.Item suggestion = new ItemList.Item(null);
        suggestion.name = key;
        suggestion.id = "0";

        SearchItem searchItem = new SearchItem(key, suggestion);
        results.add(searchItem);

        setSearchResults(key, results, 0, false);

        // Selection runs through onItemClick, so the keyboard handling and 200 ms delay apply here
        // too.
        if (pick) {
            onItemClick(searchItem);
        }
    }

    @Override
    protected void onSearchSubmit(String key) {
        // Submitting selects a result only on failure; on success the results are shown and the
        // user still picks one.
        searchRemote(key, 0, true);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        Resources res = getResources();
        return new DividerDecoration(res.getColor(R.color.divider_location_search),
                res.getDimensionPixelSize(R.dimen.divider_location_search_height),
                res.getDimensionPixelSize(R.dimen.divider_location_search_left_margin),
                0);
    }

    @Override
    protected SearchAdapter createAdapter() {
        return new LocationSearchAdapter();
    }

    @Override
    protected void onClearHistory() {

    }

    @Override
    protected boolean hasClearHistory() {
        return false;
    }

    /**
     * Builds each row as a TextView: action rows get fixed labels, search items show their text,
     * and row types change only color and gravity.
     */
    private class LocationSearchAdapter extends SearchAdapter {
        @Override
        protected void bindActionItem(View view, int actionId) {
            switch (actionId) {
                case VIEW_TYPE_CLEAR_HISTORY:
                    ((TextView) view).setText("清除");
                    break;
                case VIEW_TYPE_LOAD_MORE:
                    ((TextView) view).setText("加载更多");
                    break;
            }
        }

        @Override
        protected void bindItem(View view, int position, SearchItem item) {
            ((TextView) view).setText(item.text);
        }

        @Override
        protected View inflateItemView(ViewGroup parent, int viewType) {
            // The cast requires cell_location_search to have a TextView as its root.
            TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_location_search, parent, false);
            switch (viewType) {
                // Free-text rows are grey and centered; load rows are blue; other types keep the
                // layout's style.
                case VIEW_TYPE_FREESTYLE_RESULT:
                    view.setTextColor(getResources().getColor(R.color.black_66));
                    view.setGravity(Gravity.CENTER);
                    break;
                case VIEW_TYPE_LOAD_RESULT:
                    view.setTextColor(getResources().getColor(R.color.main_blue));
                    break;
            }
            return view;
        }
    }
}
