/*
 * Concrete search screen built on SearchActivity2 that shows results and history as plain text
 * rows and answers item and freestyle clicks with a toast. It supplies no search or history
 * callbacks, so the only list it fills itself is the history reset in onClearHistory.
 * ContentAdapter inflates a location-style cell for result and action rows and a history layout
 * for the history row. setupHistoryView lays that row's tags out in a TagFlowLayout, and taps on
 * the tags and on the clear icon go to the empty onHistoryAction hook.
 */
package club.cynotor.app.core.ui.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.core.R;

import club.cynotor.base.callback.Callback;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.widget.decoration.DividerDecoration;

import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;

public class ActivitySearchTextContent extends SearchActivity2 {
    @Override
    protected Callback createLocalCache(int page) {
        // Returning null leaves searchCache null, so each loadSearch call takes its recreate
        // branch again and no results reach setSearchResults from here.
        return null;
    }

    @Override
    protected Callback createSearchCache(String keyword, int page) {
        return null;
    }

    /**
     * Binds one history row (VIEW_TYPE_ROW_HISTORY). historyItem.data must be an ArrayList<String>, or the
     * cast below throws ClassCastException.
     */
    protected void setupHistoryView(View root, SearchItem historyItem) {
        root.findViewById(R.id.iv_clear_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A clear tap passes position 0, which does not stand for any tag index.
                onHistoryAction(true, 0);
            }
        });
        final TagFlowLayout flowLayout = (TagFlowLayout) root.findViewById(R.id.id_flowlayout);
        ArrayList<String> list = (ArrayList<String>) historyItem.data;
        flowLayout.setAdapter(new TagAdapter<String>(list) {
            @Override
            public View getView(FlowLayout parent, int position, String t) {
                // The tag is inflated against flowLayout without attaching it, so the view gets
                // layout params from that parent, and the cast below relies on them.
                TextView tv = (TextView) inflater.inflate(R.layout.flow_item, flowLayout, false);
                tv.setText(t);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                // Only the right and bottom margins are set, giving a 10dp gap to the next tag in
                // a row and to the row below.
                mlp.setMargins(0, 0, ScreenUtils.dpToPx(10.0F), ScreenUtils.dpToPx(10.0F));
                tv.setLayoutParams(mlp);
                return tv;
            }
        });
        flowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                onHistoryAction(false, position);
                return true;
            }
        });
    }

    /**
     * Empty hook for history row actions: clear is true for the clear icon, otherwise position is
     * the tapped tag's index in the history list.
     */
    protected void onHistoryAction(boolean clear, int position) {

    }

    @Override
    protected void onItemClick(SearchItem item) {
        showToast("item " + item.text);
    }

    @Override
    protected void onFreestyleClick(String keyword) {
        showToast("freestyle:" + keyword);
    }

    @Override
    protected void onSearchSubmit(String keyword) {
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerDecoration(getResources().getColor(R.color.color_e5e5e5),
                ScreenUtils.dpToPx(1.0F), ScreenUtils.dpToPx(15.0F), 0);
    }

    @Override
    protected SearchAdapter createAdapter() {
        return new ContentAdapter();
    }

    @Override
    protected void onClearHistory() {
        // Resetting with an empty list at position 0 leaves only the trailing clear row, because
        // hasClearHistory defaults to true, so extraItemCount becomes 1.
        setHistoryItems(new ArrayList<SearchItem>(), 0, false);
    }

    private class ContentAdapter extends SearchAdapter {

        @Override
        protected View inflateItemView(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_location_search, parent, false);
            // Result rows share the location cell with a selector background. For a history row,
            // the first inflation is discarded and the history layout is used instead.
            switch (type) {
                case VIEW_TYPE_NORMAL_RESULT:
                case VIEW_TYPE_FREESTYLE_RESULT:
                case VIEW_TYPE_LOAD_RESULT:
                    view.setBackgroundResource(R.drawable.selector_common_list_bg);
                    break;
                case VIEW_TYPE_ROW_HISTORY:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_history_search, parent, false);
                    break;
                default:
                    break;
            }
            return view;
        }

        @Override
        protected void bindActionItem(View v, int type) {
            switch (type) {
                case VIEW_TYPE_CLEAR_HISTORY:
                    // Action rows reach here only in history mode. getItemViewType gives them
                    // VIEW_TYPE_FREESTYLE_RESULT, so they were inflated as the location cell, and
                    // this cast needs that cell to be a TextView.
                    TextView tv = (TextView) v;
                    tv.setText("clear");
                    break;
                case VIEW_TYPE_LOAD_MORE:
                    tv = (TextView) v;
                    tv.setText("loadMore");
                    break;
                default:
            }
        }

        @Override
        protected void bindItem(View v, int viewType, SearchItem item) {
            // Every type but the history row is a plain TextView bound to item.text.
            if (VIEW_TYPE_ROW_HISTORY == viewType) {
                setupHistoryView(v, item);
            } else {
                ((TextView) v).setText(item.text);
            }
        }
    }
}
