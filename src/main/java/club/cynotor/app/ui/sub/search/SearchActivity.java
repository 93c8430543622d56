/*
 * Search screen for travel sites built on ActivitySearchTextContent. With no query it shows the
 * stored history. While typing it queries TravelSiteApi for up to 20 site names. Submitting or
 * choosing an entry opens SearchResultActivity and records the term. History lives in memory in
 * history and persists as one comma-joined string in the default preferences; loadHistory replaces
 * the list from storage and saveHistory writes it back.
 */
package club.cynotor.app.ui.sub.search;

import android.content.Intent;
import android.text.TextUtils;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.TravelSiteApi;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.ui.base.ActivitySearchTextContent;
import club.cynotor.app.core.ui.base.SearchActivity2;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ThreadUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

public class SearchActivity extends ActivitySearchTextContent {

    /**
     * Preference key holding the comma-joined history.
     */
    final String historyKey = "search_history";

    /**
     * History terms in the order they were first recorded.
     */
    ArrayList<String> history = new ArrayList<String>();

    @Override
    protected boolean hasClearHistory() {
        return false;
    }

    /**
     * Returns null; history reaches the screen later through setHistoryItems. The post runs after
     * 200 ms and reloads the list from preferences each time.
     */
    @Override
    protected Callback createLocalCache(final int page) {

        super.createLocalCache(page);

        ThreadUtils.postDelayed(200, new Runnable() {
            @Override
            public void run() {
                loadHistory();

                // With an empty history no history items are set.
                if (history.size() > 0) {
                    ArrayList<SearchActivity2.SearchItem> cache = new ArrayList<SearchActivity2.SearchItem>();
                    // The whole list is packed into one history row item with empty text.
                    cache.add(new SearchActivity2.SearchItem(VIEW_TYPE_ROW_HISTORY, "", history));
                    setHistoryItems(cache, page, false);
                }
            }
        });
        return null;
    }

    @Override
    protected Callback createSearchCache(final String searchKey, final int page) {
        super.createSearchCache(searchKey, page);

        // searchLat and searchLng are inherited from the base class. The page number is passed
        // through unchanged.
        TravelSiteApi.searchTravelSites(searchKey, searchLat, searchLng, page, new ApiCallbacks.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    ItemList ret = new ItemList(response.getJson());
                    // A reply with zero items makes no call to setSearchResults.
                    if (ret.items.size() > 0) {
                        int amount = ret.items.size();
                        // Caps the rows shown; for example 35 sites give 20 rows.
                        if (amount > 20) amount = 20;

                        ArrayList<SearchActivity2.SearchItem> results = new ArrayList<SearchActivity2.SearchItem>();
                        for (int i = 0; i < amount; i++) {
                            // Only each site's name is kept as the row text.
                            results.add(new SearchActivity2.SearchItem(ret.items.get(i).name, null));
                        }
                        setSearchResults(searchKey, results, page, true);
                    }
                }
            }
        });

        return null;
    }

    @Override
    protected void onSearchSubmit(String searchKey) {
        super.onSearchSubmit(searchKey);
        // Empty submissions are ignored. recordHistory still runs after openResult, because finish
        // only schedules the activity's end.
        if (!TextUtils.isEmpty(searchKey)) {
            openResult(searchKey);
            recordHistory(searchKey);
        }
    }

    @Override
    protected boolean hasLoadMore() {
        return false;
    }

    @Override
    protected void onItemClick(SearchActivity2.SearchItem item) {
        if (!TextUtils.isEmpty(item.text)) {
            openResult(item.text);
            recordHistory(item.text);
        }
    }

    @Override
    protected void onHistoryAction(boolean clear, int index) {
        // A clear request asks for confirmation. Otherwise the tapped entry is opened without
        // being recorded again, since it is already in history.
        super.onHistoryAction(clear, index);
        if (clear) {
            createDialogBuilder(this).title(getString(R.string.delete_search_history_tip)).positiveText(R.string.confirm).negativeText(R.string.cancel).
                    onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction action) {
                            if (DialogAction.POSITIVE == action) {
                                history.clear();
                                // Clears the list in memory, on screen and in storage;
                                // saveHistory removes the key once the list is empty.
                                setHistoryItems(new ArrayList<SearchActivity2.SearchItem>(), 0, false);
                                saveHistory();
                                dialog.dismiss();

                            } else if (DialogAction.NEGATIVE == action) {
                                dialog.dismiss();
                            }
                        }
                    }).show();
        } else {
            // Index is taken as a position in history as it currently stands in memory.
            openResult(history.get(index));
        }
    }

    private void openResult(String searchKey) {
        // The term travels under "search_key", the extra SearchResultActivity reads.
        startActivity(new Intent(club.cynotor.base.AppContext.getContext(), SearchResultActivity.class).putExtra("search_key", searchKey));
        // Closing this screen means going back from results skips the search page.
        finish();
    }

    /**
     * Duplicates are detected case-insensitively, so "Paris" after "paris" is not stored. New
     * terms are appended and saved immediately.
     */
    private void recordHistory(String searchResult) {
        boolean newRecord = true;
        for (int i = 0; i < history.size(); i++) {
            if (searchResult.equalsIgnoreCase(history.get(i))) {
                newRecord = false;
                break;
            }
        }
        if (newRecord) {
            history.add(searchResult);
            saveHistory();
        }
    }

    /**
     * Rebuilds the list from the stored string; for example "lake,hill" yields [lake, hill]. A
     * missing key yields an empty list.
     */
    protected void loadHistory() {
        history.clear();
        String pref = AppContext.getDefaultPreference().getString(historyKey, "");
        if (!TextUtils.isEmpty(pref)) {
            // String.split drops trailing empty strings, so "a," yields just [a].
            String[] array = pref.split(",");
            if (array != null) {
                for (String item : array) {
                    history.add(item);
                }
            }
        }
    }

    /**
     * Joins the list with commas, so [lake, hill] is stored as "lake,hill". An empty list removes
     * the key instead of storing an empty string.
     */
    protected void saveHistory() {
        StringBuilder builder = new StringBuilder();
        int amount = history.size();
        for (int i = 0; i < amount; i++) {
            builder.append(history.get(i));
            if (i < amount - 1) {
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            AppContext.getDefaultPreference().putString(historyKey, builder.toString());
        } else {
            AppContext.getDefaultPreference().remove(historyKey);
        }
    }
}
