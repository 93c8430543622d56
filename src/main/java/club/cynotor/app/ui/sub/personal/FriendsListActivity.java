/*
 * Shows a user's following list, followers, or new followers as Tangram cards, chosen by listType.
 * The type and uid come from intent extras or, if there are none, from the path of the intent's
 * data URI. For each page the async loader fetches the relationship list, makes a second request
 * for the base info of those uids, merges it into each item, tags each item with a cell type and
 * appends it. The shared offset is advanced by each appended page and reset to 0 on
 * pull-to-refresh. For the signed-in user's following list, ReadFlag events on the EventBus adjust
 * the count shown in the title.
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
import club.cynotor.app.core.runtime.event.ReadFlag;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.tangram.TangramPageLoader;
import club.cynotor.app.ui.main.home.FooterView;
import club.cynotor.base.net.ApiCallbacks.ResponseCallback;
import club.cynotor.base.net.Response;
import club.cynotor.base.util.DebugAssert;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsListActivity extends ToolbarActivity {
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    private TangramPageLoader cardSupport = new TangramPageLoader();
    /**
     * A page asks for up to 10000 items, so a list smaller than that arrives in a single page and
     * hasMore ends up false.
     */
    int pageSize = 10000;
    /**
     * Start index for the next request. appendCards advances it by the number of items added, and
     * onRefresh sets it back to 0.
     */
    int offset = 0;
    long uid=0;

    /**
     * 0 is following, 1 is followers, 2 is new followers, and -1 is set for a URI path that
     * matches none of these.
     */
    private int listType = 0;
    /**
     * Count shown in the following and followers titles. When it is 0, the title variant without a
     * number is used.
     */
    private  int count=0;

    /**
     * On success the "items" array goes on to loadUserInfo, which makes a second request. On
     * failure the callback receives the response code with a null array.
     */
    protected void fetchFollowing(final ListResultCallback callback){
        UserFriendsApi.getFriends(uid, offset, pageSize , new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isSuccess()){
                    JSONArray array=response.getJson().optJSONArray("items");
                    loadUserInfo(array,callback);
                }else{
                    if(callback!=null){
                        callback.onResult(response.getCode(),null);
                    }

                }
            }
        });
    }

    /**
     * Builds a comma-separated uid list. For example, items with uids 5 and 9 give "5,9", and an
     * empty array gives "".
     */
    private String joinUids(JSONArray arr){
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<arr.length();i++){
            JSONObject o=arr.optJSONObject(i);
            sb.append(o.optLong("uid"));
            sb.append(",");
        }
        // Removes the trailing comma. An empty builder is left as it is.
        if(sb.length()>0) {
            sb = sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * Fills in the user details for one page, changing the given array in place. Each item whose
     * uid appears in the response gains a "user_info" object. Items without a match are left
     * unchanged and still passed on.
     */
    protected void loadUserInfo(final JSONArray array, final ListResultCallback callback){
        if(array!=null){
            UserApi.getUsersBaseInfo(joinUids(array),new ResponseCallback(){
                @Override
                public void onResponse(Response response) {
                    if(response.isSuccess()){
                        JSONObject data=response.getJson().optJSONObject("items");
                        for(int i=0;i<array.length();i++){
                            // The response object is keyed by uid as a decimal string, so uid 42
                            // is looked up under "42".
                            JSONObject userInfo=data.optJSONObject(String.valueOf(array.optJSONObject(i).optLong("uid")));
                            if(userInfo!=null){
                                try {
                                    array.optJSONObject(i).put("user_info",userInfo);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }

                        }
                        if(callback!=null){
                            callback.onResult(response.getCode(),array);
                        }

                    }else if(callback!=null){
                        callback.onResult(response.getCode(),null);
                    }
                }
            });
        }else{
            // With a null array, only the debug assertion runs and the callback is not invoked.
            DebugAssert.assertFalse(true);
        }

    }

    /**
     * Every item gets the "type" of the cell it should render as: FollowerItemView2 for new
     * followers, FollowerItemView otherwise.
     */
    protected void appendCards(JSONArray array, Card parent, AsyncPageLoader.LoadedCallback callback){
        int cellType=2==listType?FollowerItemView2.sItemType:FollowerItemView.sItemType;
        for(int i=0;i<array.length();i++){
            try {
                array.optJSONObject(i).put("type",cellType);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

        }
        offset+=array.length();
        // A full page means there may be more. For example, 10000 items give hasMore true, while
        // 37 give false and end paging.
        boolean hasMore=pageSize ==array.length()?true:false;
        cardSupport.appendPage(array,hasMore,parent,callback);

    }

    /**
     * Sends the same getFans request as fetchNewFollowers, with the current uid, offset and
     * pageSize.
     */
    protected void fetchFollowers(final ListResultCallback callback){
        UserFriendsApi.getFans(uid, offset, pageSize, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isSuccess()){
                    JSONArray array=response.getJson().optJSONArray("items");
                    loadUserInfo(array,callback);
                }else{
                    if(callback!=null){
                        callback.onResult(response.getCode(),null);
                    }

                }
            }
        });
    }

    /**
     * Following and followers titles include the count when it is non-zero. The new-followers
     * title never shows a count.
     */
    protected void updateTitle(){
        if(listType==0){
            setTitle(count==0?getString(R.string.friends_list_title_2):String.format(getString(R.string.friends_list_title),count));
        }else if(1==listType){
            setTitle(count==0?getString(R.string.fans_list_title_2):String.format(getString(R.string.fans_list_title),count));
        }else if(2==listType){
            setTitle(getString(R.string.new_follower_title));
        }

    }

    protected void fetchNewFollowers(final ListResultCallback callback){
        UserFriendsApi.getFans(uid, offset, pageSize, new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                if(response.isSuccess()){
                    JSONArray array=response.getJson().optJSONArray("items");
                    loadUserInfo(array,callback);
                }else{
                    if(callback!=null){
                        callback.onResult(response.getCode(),null);
                    }

                }
            }
        });
    }

    protected void initView(){
        updateTitle();
        refreshLayout=findViewById(R.id.layout_swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.bn_blue_normal);
        recyclerView=findViewById(R.id.main_view);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting offset makes reloading the asset layout request items from the start
                // again.
                offset=0;
                cardSupport.loadAssetData("friends_list.json");

            }
        });

        cardSupport.bindRecyclerView(recyclerView);
        // Registers the two item cells that appendCards assigns, plus the footer cell.
        cardSupport.registerCell(FollowerItemView.sItemType, FollowerItemView.class);
        cardSupport.registerCell(FollowerItemView2.sItemType, FollowerItemView2.class);
        cardSupport.registerCell(FooterView.sItemType, FooterView.class);
        cardSupport.initEngine();
        cardSupport.addCardLoadSupport(new CardLoadSupport(null, new AsyncPageLoader() {
            @Override
            public void loadData(int page, final Card parent, final LoadedCallback callback) {
                // The refresh spinner is shown only for the first page. Each branch hides it when
                // its result arrives.
                if(1==page){
                    showRefreshing();
                }
                if(listType==0){
                    fetchFollowing(new ListResultCallback() {
                        @Override
                        public void onResult(int code, JSONArray arr) {
                            hideRefreshing();
                            // Code 0 is handled as success and the page is appended. Any other
                            // code reports a failed page load to the loader instead.
                            if(code==0){
                                appendCards(arr,parent,callback);
                            }else{
                                cardSupport.notifyPageLoaded(false,parent,callback);
                            }
                        }
                    });
                }else if(1==listType){
                    fetchFollowers(new ListResultCallback() {
                        @Override
                        public void onResult(int code, JSONArray arr) {
                            hideRefreshing();
                            if(code==0){
                                appendCards(arr,parent,callback);
                            }else{
                                cardSupport.notifyPageLoaded(false,parent,callback);
                            }
                        }
                    });
                }else if(2==listType){
                    fetchNewFollowers(new ListResultCallback() {
                        @Override
                        public void onResult(int code, JSONArray arr) {
                            hideRefreshing();
                            if(code==0){
                                // The new-followers items are copied one by one into a fresh array
                                // before being appended.
                                JSONArray array=new JSONArray();
                                for(int i=0;i<arr.length();i++){
                                    array.put(arr.opt(i));
                                }
                                appendCards(array,parent,callback);
                            }else{
                                cardSupport.notifyPageLoaded(false,parent,callback);
                            }
                        }
                    });
                }


            }
        }));


        cardSupport.loadAssetData("friends_list.json");
    }

    private void showRefreshing(){
        // Both helpers change the spinner only when its state actually differs.
        if(!refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(true);
        }

    }

    private void  hideRefreshing(){
        if(refreshLayout.isRefreshing()){
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivty_friendslist);
        // Registered here and unregistered in onDestroy, so ReadFlag events arrive while the
        // screen exists.
        EventBus.getDefault().register(this);

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null){
            // When extras are present, a missing "type" gives 0 (following) and a missing "uid"
            // defaults to the signed-in user.
            listType=bundle.getInt("type");
            count=bundle.getInt("count",0);
            uid=bundle.getLong("uid", AppContext.getUserId());
            initView();
        }else{
            Uri uri=getIntent().getData();
            if(uri!=null){
                String path=uri.getPath();
                // "new_followers" is checked before "followers" because it also contains
                // "followers" and would otherwise be read as type 1.
                if(path.contains("new_followers")){
                    listType=2;
                }else if(path.contains("followers")){
                    listType=1;
                }else if(path.contains("following")){
                    listType=0;
                }else{
                    listType=-1;
                }

                // For an unrecognised path, initView is not called and the list is never set up.
                if(listType!=-1){
                    uid=AppContext.getUserId();
                    initView();
                }
            }else{
                // With neither extras nor a data URI there is nothing to show, so the screen
                // closes.
                finish();
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * code is the response code, and array is null whenever the list or user-info request failed.
     */
    interface ListResultCallback {
        void onResult(int code,JSONArray array);
    }

    @Subscribe
    public void onMessageEvent(ReadFlag read) {
        // Only the signed-in user's following list reacts. A follow adds one to the title count
        // and an unfollow removes one.
        if(listType!=0||uid!=AppContext.getUserId()) return;
        if(read.followed){
            count++;
        }else{
            count--;
        }
        updateTitle();
    }
}
