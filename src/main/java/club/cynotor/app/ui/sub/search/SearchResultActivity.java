/*
 * Shows search results for the term passed under "search_key" as Tangram cards. onCreate reads the
 * term, sets it as title, shows loading and calls setupCards. setupCards binds the recycler view,
 * registers cell types, installs an AsyncPageLoader and loads the home.json layout from assets.
 * The loader fetches pages through FootDataHelper.getTravelFoot, using loadedCount as the offset.
 * loadedCount also decides whether the no-results view appears.
 */
package club.cynotor.app.ui.sub.search;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.tangram.TangramPageLoader;
import club.cynotor.app.travel.foot.FootDataHelper;
import club.cynotor.app.ui.main.home.HomeItemView;
import club.cynotor.app.ui.sub.personal.OtherUserCenterHeader;
import club.cynotor.base.log.DebugLog;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;

import org.json.JSONArray;

public class SearchResultActivity extends ToolbarActivity {

    String searchKey;
    View noResultsView;

    /**
     * Also the threshold for hasMore: only a full page suggests another one exists.
     */
    int pageSize = 20;  // 页面大小
    /**
     * Items appended so far, sent as the offset of the next request.
     */
    int loadedCount = 0;

    private TangramPageLoader cardAdapter = new TangramPageLoader();

    private void setupCards() {
        // Hidden until a first page comes back empty.
        noResultsView=findViewById(R.id.no_results);
        noResultsView.setVisibility(View.GONE);

        cardAdapter.bindRecyclerView((RecyclerView) findViewById(R.id.main_view));
        // Both cell types must be registered before the engine builds cells from the loaded data.
        cardAdapter.registerCell(OtherUserCenterHeader.sItemType, OtherUserCenterHeader.class);
        cardAdapter.registerCell(HomeItemView.sItemType, HomeItemView.class);

        cardAdapter.initEngine();

        AsyncPageLoader myAsyncPageLoader = new AsyncPageLoader() {
            @Override
            public void loadData(int page, final Card card, final LoadedCallback callback) {
                Log.e("Loadpage", card.load + " , page :" + page);
                // Requests pageSize items starting at loadedCount for the current user, tagged
                // "search" with the term.
                FootDataHelper.getTravelFoot(pageSize, loadedCount, AppContext.getUserId(), "search", searchKey, new FootDataHelper.FootCallback() {
                    @Override
                    public void onFootLoaded(int errCode, JSONArray array) {
                        // Loading is hidden on every reply, whether it succeeded or failed.
                        hideLoading();
                        if (errCode == 0) {//成功
                            if (array != null && array.length() > 0) {
                                for (int index = 0; index < array.length(); index++) {
                                    try {
                                        // Each item is forced to HomeItemView's type so it renders
                                        // with that cell. A failed put is printed and the item is
                                        // left as it came.
                                        array.optJSONObject(index).put("type", HomeItemView.sItemType); // 设置类型
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }

                                loadedCount = loadedCount + array.length();// 更新已加载数据个数
                                // A full page means more may follow. For example 20 items give
                                // hasMore true, while 13 items give false and stop paging.
                                boolean hasMore = (pageSize == array.length());
                                cardAdapter.appendPage(array, hasMore, card, callback);
                            } else {
                                cardAdapter.notifyPageLoaded(false, card, callback);
                                // An empty page with nothing loaded shows the no-results view; an
                                // empty later page just ends paging.
                                if (loadedCount == 0) {
                                    noResultsView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {//失败
                            DebugLog.error("Home", "加载数据失败 errCode :" + errCode);
                            ToolbarActivity.showToastShort(getString(R.string.load_data_failed));
                            // A failure reports no more pages, so paging stops after the toast.
                            cardAdapter.notifyPageLoaded(false, card, callback);
                        }
                    }
                });
            }
        };

        CardLoadSupport cardLoadSupport = new CardLoadSupport(null, myAsyncPageLoader);
        cardAdapter.addCardLoadSupport(cardLoadSupport);
        cardAdapter.initEngine();
        // Loads the card layout from assets; its async card triggers loadData.
        cardAdapter.loadAssetData("home.json");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result);

        // Without extras searchKey stays null, and the title and request use null.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            searchKey = args.getString("search_key");
        }
        setTitle(searchKey);
        // setContentView has already run, so setupCards can find its views.
        showLoading();
        setupCards();
    }

}
