/*
 * Shows a user's personal center: a header cell with the profile and follow counts above a paged
 * list of that user's footprint items, laid out by a Tangram page built from the
 * personal_center.json asset. onCreate reads the user id from the intent extras or the uid query
 * of the intent URI, wires the RecyclerView and loaders, and fetches counts. When the engine loads
 * the card with id personal, the user info is fetched first, then the counts, and both are packed
 * into one header cell. The paged card is filled through FootDataHelper from dataOffset.
 * Pull-to-refresh and a NotifyTag event both reset the offset and reload the asset.
 */
package club.cynotor.app.ui.sub.personal;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.UserApi;
import club.cynotor.app.core.api.UserFriendsApi;
import club.cynotor.app.core.runtime.event.NotifyTag;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.tangram.TangramPageLoader;
import club.cynotor.app.travel.foot.FootDataHelper;
import club.cynotor.app.ui.main.home.FooterView;
import club.cynotor.app.ui.main.home.HomeItemView;
import club.cynotor.base.log.DebugLog;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.ScreenUtils;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.AsyncLoader;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心
 */

public class PersonalCenter extends ToolbarActivity {

    /**
     * User whose page is shown; it stays 0 unless the intent supplies a uid. It is passed to the
     * user, count and footprint requests.
     */
    long userId = 0;
    int pageSize = 20;
    /**
     * Number of footprint items already appended. It is the offset of the next page and is reset
     * to 0 before each reload of the asset.
     */
    int dataOffset = 0;
    /**
     * fansCount holds "fans_cnt" and followCount holds "follow_cnt". Both start from the
     * extras and are overwritten when the count request succeeds.
     */
    int fansCount = 0;
    int followCount = 0;
    /**
     * Set only in the extras branch of onCreate, when uid equals the logged-in user's id. It
     * selects the account's local user data and the SelfCenterHeader cell.
     */
    boolean isSelf = false;
    private String userName;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * scrollY sums the RecyclerView's dy deltas, scrollThreshold is half the screen width set in
     * onCreate, and titleAlpha is the last toolbar alpha applied.
     */
    private int scrollY = 0;
    private int scrollThreshold = 0;
    private float titleAlpha = 0;

    private TangramPageLoader cardAdapter = new TangramPageLoader();

    /**
     * When code is 0, reports the current counts to callback as a JSON object with follow_cnt and
     * fans_cnt; otherwise it passes null. With a null callback nothing is built, which is how
     * onCreate's loadCounts(null) only refreshes the fields.
     */
    private void dispatchCounts(final int code, CountsCallback callback) {
        JSONObject countsInfo = null;
        if (null != callback) {
            if (code == 0) {
                countsInfo = new JSONObject();
                try {
                    countsInfo.put("follow_cnt", followCount);
                    countsInfo.put("fans_cnt", fansCount);
                } catch (Throwable tx) {
                    tx.printStackTrace();
                }
            }

            callback.onCountsResult(code, countsInfo);
        }
    }

    /**
     * Delivers a result code and a user JSON object to callback. The logged-in user is answered at
     * once from the account with code 0. Anyone else is requested from UserApi, and the item
     * object of a successful reply is passed on; on failure null is passed with the reply's code.
     */
    private void loadUserInfo(final UserInfoCallback callback) {
        // When the pull-to-refresh spinner is already running, the extra loading indicator is
        // skipped; the header loader calls hideLoading once the user info arrives.
        if (!swipeRefreshLayout.isRefreshing()) {
            showLoading();
        }

        if (isSelf) {
            if (callback != null) {
                callback.onUserInfoResult(0, AppContext.getAccount().getUser().toJson());
            }
        } else {

            UserApi.getUser(userId, new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    JSONObject jsonData = null;
                    if (response.isSuccess()) {
                        jsonData = response.getJson().optJSONObject("item");
                    }

                    if (callback != null) {
                        callback.onUserInfoResult(response.getCode(), jsonData);
                    }
                }
            });
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_personal_view);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With a 1080 px wide screen (scrollThreshold 540) and dpToPx(28) returning 84 px,
                // scrollY 354 gives distance 270 and alpha 0.5. Anything up to 84 gives 0, and
                // anything from 624 up is clamped to 1.
                scrollY += dy;

                float distance = Math.max(0, scrollY * 1.f - ScreenUtils.dpToPx(28));
                float alpha = distance / scrollThreshold;
                alpha = alpha > 1 ? 1 : (alpha < 0 ? 0 : alpha);

                if (PersonalCenter.this.titleAlpha != alpha) {
                    PersonalCenter.this.titleAlpha = alpha;
                }

                //设置toolbar 透明度
                getToolbar().setAlpha(PersonalCenter.this.titleAlpha);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_swipe_refresh);

        swipeRefreshLayout.setColorSchemeResources(R.color.bn_blue_normal);
        cardAdapter.bindRecyclerView(recyclerView);

        // The type values written into the cell JSON below resolve to these registered classes:
        // one of the two headers for the personal card, and HomeItemView for each footprint.
        cardAdapter.registerCell(OtherUserCenterHeader.sItemType, OtherUserCenterHeader.class);
        cardAdapter.registerCell(HomeItemView.sItemType, HomeItemView.class);
        cardAdapter.registerCell(SelfCenterHeader.sItemType, SelfCenterHeader.class);
        cardAdapter.registerCell(FooterView.sItemType, FooterView.class);

        cardAdapter.initEngine();

        cardAdapter.addCardLoadSupport(new CardLoadSupport(new AsyncLoader() {
            @Override
            public void loadData(final Card card, final AsyncLoader.LoadedCallback callback) {

                //加载用户信息数据
                if (card.id.equalsIgnoreCase("personal")) {

                    loadUserInfo(new UserInfoCallback() {
                        @Override
                        public void onUserInfoResult(int code, final JSONObject userInfo) {

                            hideLoading();
                            if (code == 0 && userInfo != null) {
                                userName = userInfo.optString("user_name");
                                setTitle(userName);

                                // Counts are fetched after the user info so the header cell is
                                // built once with both. If the counts request fails, the header is
                                // still built without fans_friends, and its counts keep their
                                // previous values, which are 0 for a new view. The header class
                                // follows isSelf.
                                loadCounts(new CountsCallback() {

                                    @Override
                                    public void onCountsResult(int code, JSONObject countsInfo) {
                                        JSONObject cellData = new JSONObject();
                                        if (code == 0) {
                                            try {
                                                cellData.put("fans_friends", countsInfo);

                                            } catch(Throwable tx) {

                                            }
                                        }
                                        try {
                                            //自己或他人的个人中心
                                            cellData.put("type", isSelf ? SelfCenterHeader.sItemType : OtherUserCenterHeader.sItemType);
                                            cellData.put("user_info", userInfo);
                                            JSONArray jsonArray = new JSONArray();
                                            jsonArray.put(cellData);
                                            cardAdapter.loadCells(jsonArray, card, callback);
                                        } catch (Throwable tx) {
                                            tx.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                showToast("获取用户信息失败! err : " + code);
                                // fail(false) ends this card's load with no header cell; the toast
                                // shows the result code.
                                callback.fail(false);
                            }
                        }
                    });
                }
            }
        }, new AsyncPageLoader() {

            @Override
            public void loadData(int page, final Card card, final AsyncPageLoader.LoadedCallback callback) {

                // The page number is not used: the position comes from dataOffset, and pageSize 20
                // is the number of items requested.
                FootDataHelper.getTravelFoot(pageSize, dataOffset, userId, "view_user", null, new FootDataHelper.FootCallback() {
                    @Override
                    public void onFootLoaded(int errCode, JSONArray data) {

                        // Any page reply, success or failure, stops a running pull-to-refresh
                        // spinner.
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false); //Stop spinny
                        }
                        if (errCode == 0 && data != null) {
                            for (int i = 0; i < data.length(); i ++) {
                                try {
                                    JSONObject jsonObject = data.optJSONObject(i);
                                    // Each footprint object is tagged with HomeItemView's type so
                                    // the engine renders it with that registered view.
                                    jsonObject.put("type", HomeItemView.sItemType);
                                } catch (Throwable tx) {
                                    tx.printStackTrace();
                                }
                            }

                            dataOffset += data.length();

                            boolean hasMore = false;
                            // hasMore is true only for a full page. 20 items returned means
                            // another page is requested, while 13 means the list ends with
                            // dataOffset at the total shown.
                            if (pageSize == data.length()) hasMore = true;

                            cardAdapter.appendPage(data, hasMore, card, callback);
                        } else {
                            DebugLog.error("Home", "加载数据失败 errCode :" + errCode);
                            cardAdapter.notifyPageLoaded(false, card, callback);
                        }
                    }
                });

            }
        }));

        // Refresh and onMessageEvent both reset dataOffset before reloading, so the footprint list
        // starts again from its first item.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                dataOffset = 0;
                cardAdapter.loadAssetData("personal_center.json");
            }
        });
        cardAdapter.loadAssetData("personal_center.json");
    }

    @Override
    protected boolean isContentOverlapToolbar() {
        return true;
    }

    @Override
    protected boolean shouldShowToolbar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_activity_personalcenter);

        //先根据不同的   id 来区分不同的浏览记录

        Bundle bundle = getIntent().getExtras();
        Uri uri = getIntent().getData();

        // Extras take precedence over the URI. From the extras, fansCount reads friends_count and
        // followCount reads follower_count, and missing keys give 0.
        if (bundle != null) {
            userId = bundle.getLong("uid");
            fansCount = bundle.getInt("friends_count");
            followCount = bundle.getInt("follower_count");

            isSelf = userId == AppContext.getUserId();
        } else if(uri != null) {
            String uid = uri.getQueryParameter("uid");
            if (uid != null) {
                userId = Long.parseLong(uid);
            }
        }


        setTitle("");

        setupRecyclerView();

        // Refreshes fansCount and followCount with no callback; the personal card fetches them
        // again for its header.
        loadCounts(null);

        EventBus.getDefault().register(this);

        this.getToolbar().setAlpha(0);

        // Scroll distance, beyond the first 28 dp, over which the toolbar fades from alpha 0 to 1.
        scrollThreshold = ScreenUtils.getScreenWidth()/2;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so events stop reaching the activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any NotifyTag event reloads the whole page, starting again from the first footprint.
     */
    @Subscribe
    public void onMessageEvent(NotifyTag notifyTag) {
        dataOffset = 0;
        cardAdapter.loadAssetData("personal_center.json");
    }

    /**
     * A successful reply stores follow_cnt and fans_cnt into the fields; on failure the fields
     * keep their values. The reply's code is then forwarded in both cases, and dispatchCounts
     * treats code 0 as success.
     */
    protected void loadCounts(final CountsCallback callback) {

        UserFriendsApi.getFansCount(userId, new ApiCallbacks.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if (response.isSuccess()) {
                    followCount = response.getJson().optInt("follow_cnt");
                    fansCount = response.getJson().optInt("fans_cnt");
                }

                dispatchCounts(response.getCode(), callback);
            }
        });
    }

    interface UserInfoCallback {
        void onUserInfoResult(int code, JSONObject userInfo);
    }

    interface CountsCallback {
        void onCountsResult(int code, JSONObject counts);
    }
}
