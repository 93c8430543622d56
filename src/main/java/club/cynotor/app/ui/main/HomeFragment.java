/*
 * Shows the home feed of recommended travel footprints in a Tangram page built from the
 * "home.json" asset. Pages arrive through cardLoadSupport's async loader, which asks
 * FootDataHelper for 20 items starting at offset, tags each item with HomeItemView's type and
 * appends it to the card. Pull-to-refresh and a successful publish go through refreshFeed, which
 * refetches the first 20 and replaces the "home_data" card. Each non-empty load is written to the
 * default preferences together with the seen ids. initViews reads both back, so a failed first
 * page can show the last items and a refresh can count items not seen before. offset, seenIds and
 * footprints are shared by both load paths.
 */
package club.cynotor.app.ui.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.tangram.TangramPageLoader;
import club.cynotor.app.travel.foot.FootDataHelper;
import club.cynotor.app.ui.main.home.FooterView;
import club.cynotor.app.ui.main.home.HomeItemView;
import club.cynotor.app.ui.main.home.LoadingMoreView;
import club.cynotor.app.ui.main.home.PublishItem;
import club.cynotor.app.ui.sub.search.SearchActivity;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ScreenUtils;
import club.cynotor.base.util.ThreadUtils;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends  BaseTabFragment implements
        SwipeRefreshLayout.OnRefreshListener, Toolbar.OnMenuItemClickListener,
        PublishItem.RepublishListener {

    /**
     * Owns the Tangram engine. initViews binds it to the list, registers the cells and starts the
     * first load.
     */
    private TangramPageLoader cardAdapter = new TangramPageLoader();
    /**
     * Set once the async loader has appended a non-empty page. Until then, refreshFeed reloads the
     * whole asset instead of replacing the data card.
     */
    private boolean hasLoaded=false;


    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView refreshCountView;
    private PublishItem publishItem;

    /**
     * Count of feed items already shown, sent as the start of the next request. For example, after
     * two full pages it is 40, so the third request starts at 40.
     */
    private int offset = 0;

    /**
     * Ids of every item loaded so far, including those restored from preferences. Items whose id
     * is not in this set count as new on a refresh.
     */
    private HashSet<Integer> seenIds = new HashSet<>();
    /**
     * Items since the last first-page load, in order. The whole list is rewritten to preferences
     * on each save.
     */
    private ArrayList<JSONObject> footprints = new ArrayList<>();
    /**
     * Feed restored at start-up, used only when the first page fails to load.
     */
    private JSONArray cachedFootprints;

    private CardLoadSupport cardLoadSupport = new CardLoadSupport(null, new AsyncPageLoader() {
        @Override
        public void loadData(final int page, final Card card, final LoadedCallback callback) {
            DebugLog.debug("FragmentHome", card.load + " , page :" + page);
            // Page 1 shows the refresh spinner unless a swipe has already started it. Later pages
            // show the loading footer instead.
            if (1 == page && !refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(true);
            } else if (page > 1) {
                setFooterLoading(true);
            }
            FootDataHelper.getTravelFoot(20, offset,AppContext.getUserId(), "recommend", null, new FootDataHelper.FootCallback() {
                @Override
                public void onFootLoaded(int errCode, final JSONArray items) {

                    // The spinner and footer are cleared before the result is checked, so they
                    // stop on success and on failure alike.
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                    }

                    if (page > 1) {
                        setFooterLoading(false);
                    }

                    if (0 == errCode) {
                        boolean hasMore = false;
                        if (items != null && items.length() > 0) {
                            // offset 0 means this is the first page. New items are counted before
                            // saveFootprints adds their ids to seenIds, otherwise none would count
                            // as new. The restored footprints are cleared so this page replaces
                            // them.
                            if(offset == 0){
                                countNewItems(items);
                                footprints.clear();
                            }
                            hasLoaded = true;
                            recyclerView.setVisibility(View.VISIBLE);
                            for(int index =0;index<items.length();index++){
                                try {
                                    items.optJSONObject(index).put("type", HomeItemView.sItemType);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            saveFootprints(items);
                            offset += items.length();
                            // Only a full page of 20 reports more. For example, a reply of 13
                            // items passes hasMore false.
                            hasMore = 20 == items.length();
                            cardAdapter.appendPage(items, hasMore, card, callback);
                        } else {
                            // A successful but empty reply still completes the card's load through
                            // notifyPageLoaded.
                            cardAdapter.notifyPageLoaded(false, card, callback);
                        }
                    } else {
                        DebugLog.error("FragmentHome", "加载数据失败 errCode :" + errCode);
                        boolean hasUseCache = false;
                        ToolbarActivity.showToastShort(club.cynotor.base.AppContext.getContext().getString(R.string.load_data_failed));
                        if (1 == page) {
                            // Fall back to the last seen footprints when the first page fails
                            if(cachedFootprints!=null && cachedFootprints.length() > 0){
                                hasUseCache = true;
                                // hasMore is true, so scrolling asks for another page, which
                                // requests from after the cached items.
                                offset = cachedFootprints.length();
                                cardAdapter.appendPage(cachedFootprints, true, card, callback);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Unless the cached items were appended, the card's load is completed
                        // through notifyPageLoaded, so every failure path reports back to the
                        // loader.
                        if (!hasUseCache) {
                            cardAdapter.notifyPageLoaded(false, card, callback);
                        }
                    }
                }
            });
        }
    });

    /**
     * Appends the items and their ids to the shared state, then writes the full footprint list to
     * "last_seen_travel_foots" and the ids to "has_seen_travel_foot_ids". Items that are not JSON
     * objects are skipped. A missing id is stored as 0, which is optInt's default.
     */
    private void saveFootprints(JSONArray items) {
        if (items != null && items.length() > 0) {
            int length = items.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = items.optJSONObject(i);
                if (json != null) {
                    footprints.add(json);
                    seenIds.add(json.optInt("id"));
                }
            }

            JSONArray array = new JSONArray();
            for (JSONObject item : footprints) {
                if (item != null) {
                    array.put(item);
                }
            }

            AppContext.getDefaultPreference().putString("last_seen_travel_foots", array.toString());

            StringBuilder ids = new StringBuilder();
            for (Integer id : seenIds) {
                ids.append(id + ",");
            }

            // Drops the trailing comma. For example, ids 5 and 9 build "5,9," and are stored as
            // "5,9". The order follows HashSet iteration.
            String json = ids.toString().substring(0, ids.toString().lastIndexOf(","));
            AppContext.getDefaultPreference().putString("has_seen_travel_foot_ids", json);
        }
    }

    /**
     * Does nothing for a count of 0. Otherwise it sets the text, slides the label down 66dp over
     * 300 ms, waits one second and slides it back over 300 ms.
     */
    private void showRefreshCount(int count) {
        if (count > 0) {
            refreshCountView.setText(club.cynotor.base.AppContext.getContext().getString(R.string.main_refresh_news_count, count));
            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, ScreenUtils.dpToPx(66.0F));
            animator.setTarget(refreshCountView);
            animator.setDuration(300L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    refreshCountView.setTranslationY((Float) animation.getAnimatedValue());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ValueAnimator animator = ValueAnimator.ofFloat(ScreenUtils.dpToPx(66.0F), 0.0F);
                            animator.setTarget(refreshCountView);
                            animator.setDuration(300L);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    refreshCountView.setTranslationY((Float) animation.getAnimatedValue());
                                }
                            });
                            animator.start();
                        }
                    }, 1000L);
                }
            });
            animator.start();
        }
    }

    /**
     * Counts the items whose id is not in seenIds. For example, ids 1, 2 and 3 with seenIds {2}
     * give 2.
     */
    private void countNewItems(JSONArray items) {
        int newItems = 0;

        int length = items.length();
        for(int i = 0; i < length; i++){
            JSONObject json = items.optJSONObject(i);
            int id = json.optInt("id");
            if(!seenIds.contains(id)){
                newItems++;
            }
        }

        showRefreshCount(newItems);
    }

    /**
     * Before any successful page, it resets offset and reloads the asset, so the async loader
     * fetches page 1 again. Afterwards it fetches the first 20 directly and swaps them into the
     * "home_data" card, leaving the list as it is on failure.
     */
    private void refreshFeed(){
        if (!hasLoaded) {
            offset = 0;
            cardAdapter.loadAssetData("home.json");
        } else {
            FootDataHelper.getTravelFoot(20, 0,AppContext.getUserId(), "recommend", null, new FootDataHelper.FootCallback() {
                @Override
                public void onFootLoaded(int errCode, final JSONArray items) {

                    if(refreshLayout.isRefreshing()){
                        refreshLayout.setRefreshing(false);
                    }

                    if (0 == errCode && items != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        for(int index =0;index<items.length();index++){
                            try {
                                items.optJSONObject(index).put("type", HomeItemView.sItemType);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        // As in the loader, new items are counted before saving marks them seen,
                        // and the old footprints are cleared so the saved list restarts from this
                        // page.
                        countNewItems(items);
                        footprints.clear();
                        saveFootprints(items);
                        // The next async page continues after the items just shown. When a full 20
                        // arrive, the last item is flagged with hasMore.
                        offset = items.length();
                        if (20 == offset) {
                            try {
                                items.optJSONObject(offset - 1).put("hasMore", true);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        cardAdapter.replaceCard("home_data", items);
                    } else {
                        DebugLog.error("FragmentHome", "加载数据失败 errCode :" + errCode);
                        ToolbarActivity.showToastShort(club.cynotor.base.AppContext.getContext().getString(R.string.load_data_failed));
                    }
                }
            });
        }
    }

    /**
     * Must run before the first load. The saved feed and seen ids are restored first. The cells
     * and the load support are registered before initEngine, and loadAssetData then starts the
     * first async page.
     */
    protected void initViews(View view) {

        restoreSeenFootprints();

        Toolbar navigation = (Toolbar) view.findViewById(R.id.navigation);
        navigation.inflateMenu(R.menu.main_home_search);
        navigation.setOnMenuItemClickListener(this);

        refreshCountView = (TextView) view.findViewById(R.id.tv_refresh_count);

        publishItem = (PublishItem) view.findViewById(R.id.publish_item);
        publishItem.setOnRepublishClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.layout_swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.bn_blue_normal);

        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.main_view);
        cardAdapter.bindRecyclerView(recyclerView);

        cardAdapter.registerCell(HomeItemView.sItemType, HomeItemView.class);
        cardAdapter.registerCell(FooterView.sItemType, FooterView.class);
        cardAdapter.registerCell(LoadingMoreView.sItemType, LoadingMoreView.class);

        cardAdapter.addCardLoadSupport(cardLoadSupport);

        cardAdapter.initEngine();

        cardAdapter.loadAssetData("home.json");
    }

    /**
     * Malformed saved JSON is logged and leaves cachedFootprints null, so a failed first page
     * hides the list. The restored items also seed footprints until the first successful page
     * clears them.
     */
    private void restoreSeenFootprints() {
        String json = AppContext.getDefaultPreference().getString("last_seen_travel_foots", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                cachedFootprints = new JSONArray(json);
                if(cachedFootprints.length() > 0) {
                    int length = cachedFootprints.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = cachedFootprints.optJSONObject(i);
                        if (item != null) {
                            footprints.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String seenItem = AppContext.getDefaultPreference().getString("has_seen_travel_foot_ids", "");

        // An empty stored string splits into one empty entry, which the isEmpty check skips.
        String[] ids = seenItem.split(",");
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                seenIds.add(Integer.parseInt(id));
            }
        }
    }

    @Override
    public void onRefresh() {
        refreshFeed();
    }

    /**
     * A successful publish hides the publish row and refreshes the feed. A failure shows the
     * response message on that row.
     */
    public void onPublishResult(Response response) {
        if(response.isSuccess()){
            publishItem.hide();
            refreshFeed();
        } else {
            publishItem.showPublishFailed(response.getMessage());
        }
    }

    /**
     * Swaps the "footer_logon" card between the loading asset and the normal footer asset.
     */
    protected void setFooterLoading(boolean isLoading) {
        if (isLoading) {
            cardAdapter.replaceCardFromAsset("footer_logon", "home_more_loading.json");
        } else {
            cardAdapter.replaceCardFromAsset("footer_logon", "footer_logon.json");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vg_tab_home, container, false);

        initViews(view);

        return view;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent = new Intent(club.cynotor.base.AppContext.getContext(), SearchActivity.class);
        startActivity(intent);
        return true;
    }

    public void setPublishProgress(int progress) {
        publishItem.showPublishing(progress);
    }

    public void setPublishTip(String photoUrl) {
        publishItem.loadPhoto(photoUrl);
    }

    /**
     * Relies on the host activity being ActivityMain.
     */
    @Override
    public void onRepublish() {
        ((ActivityMain) getActivity()).retryPublish();
    }

    public void scrollToTop() {
        // Skips the call while a smooth scroll is already running.
        if ( ! recyclerView.getLayoutManager().isSmoothScrolling()) {
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
