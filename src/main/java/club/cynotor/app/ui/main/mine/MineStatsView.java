/*
 * Shows the signed-in user's follow, follower and post counts in a list cell and opens the
 * matching screen when one of the three blocks is tapped. On bind it registers with the default
 * EventBus and calls loadData, which sends two requests and calls back after each one; showData
 * then writes the three cached counts. A NotifyEvent clears mbLoadedData and reloads, while unbind
 * clears the flag and unregisters, so registration stays paired with each bind. Counts start at 0
 * and keep their last values when a request fails.
 */
package club.cynotor.app.ui.main.mine;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.TravelFootApi;
import club.cynotor.app.core.api.UserFriendsApi;
import club.cynotor.app.core.runtime.event.NotifyEvent;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.ui.sub.personal.PersonalCenter;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MineStatsView extends LinearLayout implements View.OnClickListener, ITangramViewLifeCycle {

    public static final int sItemType = 100003;

    TextView mTVPublishCount;
    TextView mTvFollow;
    TextView mTvFollower;
    /**
     * Counts cached across callbacks; a failed response leaves the previous value in place.
     */
    int mFansCount = 0;
    int mFollowCount = 0;
    int mPublishCount = 0;

    /**
     * Set once both requests have been sent, not when they finish; a second loadData while they
     * are in flight calls back at once with the current counts.
     */
    boolean mbLoadedData = false;

    public MineStatsView(Context context) {
        this(context, null);
    }

    public MineStatsView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MineStatsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.mine_content_item, this);

        mTVPublishCount = ((TextView) findViewById(R.id.tv_publish));
        mTvFollow = ((TextView) findViewById(R.id.tv_follow));
        mTvFollower = ((TextView) findViewById(R.id.tv_follower));

        // Listeners go on the three container ids, and onClick switches on those same ids.
        findViewById(R.id.ll_follow).setOnClickListener(this);
        findViewById(R.id.ll_follower).setOnClickListener(this);
        findViewById(R.id.ll_publish).setOnClickListener(this);
    }

    @Override
    public void cellInited(BaseCell cell) {

    }

    // The callback fires once per finished request, so it may run twice per load.
    protected void loadData(final DataLoadCallback callback) {
        // First call sends both requests; for example a bind gives two callbacks and two showData
        // calls, the first with only one of the two responses applied.
        if (!mbLoadedData) {
            UserFriendsApi.getFansCount(AppContext.getUserId(), new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (response.isSuccess()) {
                        // "follow_cnt" goes to mFollowCount and "fans_cnt" to mFansCount.
                        // showData and onClick rely on this pairing. optInt gives 0 when a key is
                        // absent.
                        mFollowCount = response.getJson().optInt("follow_cnt");
                        mFansCount = response.getJson().optInt("fans_cnt");
                    }

                    // Called whether or not the request succeeded, so the view still redraws after
                    // a failure.
                    callback.onDataReady();
                }
            });

            TravelFootApi.getUserPostCount(AppContext.getUserId(), new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (response.isSuccess()) {
                        // The post count comes from the "item" key, 0 when absent.
                        mPublishCount = response.getJson().optInt("item");
                    }
                    callback.onDataReady();
                }
            });

            mbLoadedData = true;
        } else {
            callback.onDataReady();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_follow:
                // Tab 0 opens with the follow count, tab 1 with the fans count.
                startFriendAcitvity(0, mFollowCount);
                break;
            case R.id.ll_follower:
                startFriendAcitvity(1, mFansCount);
                break;
            case R.id.ll_publish:
                // Only this block checks login; when signed out it opens the auth screen instead.
                if (AppContext.getAccount().isLoggedIn()) {
                    Context context = club.cynotor.base.AppContext.getContext();
                    // The application context is not an Activity. Starting an activity
                    // from such a context needs FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(new Intent(context, PersonalCenter.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("uid", AppContext.getUserId()));
                } else {
                    Context context = club.cynotor.base.AppContext.getContext();
                    Intent intent = Navigator.getAuthIntent(context);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Delivered only while registered, that is between postBindView and postUnBindView.
     */
    @Subscribe
    public void onMessageEvent(NotifyEvent event) {
        // Clearing the flag forces both requests to be sent again.
        mbLoadedData = false;
        loadData(new DataLoadCallback() {
            @Override
            public void onDataReady() {
                showData();
            }
        });
    }

    @Override
    public void postBindView(BaseCell cell) {
        // Registered on each bind and unregistered in postUnBindView; EventBus rejects a second
        // registration of the same subscriber, so the two must stay paired.
        EventBus.getDefault().register(this);

        loadData(new DataLoadCallback() {
            @Override
            public void onDataReady() {
                showData();
            }
        });
    }

    @Override
    public void postUnBindView(BaseCell cell) {
        // Reset so the next bind fetches fresh counts instead of reusing these.
        mbLoadedData = false;

        EventBus.getDefault().unregister(this);
    }

    protected void showData() {
        mTvFollow.setText(String.valueOf(mFollowCount));
        mTvFollower.setText(String.valueOf(mFansCount));
        mTVPublishCount.setText(String.valueOf(mPublishCount));
    }

    protected void	startFriendAcitvity(int tabIndex, int followCount) {
		// Opens on the top activity; tabIndex picks the tab and followCount is passed along
		// unchanged.
		Navigator.openFriendsList(ToolbarActivity.getTopActivity(), -1L, tabIndex, followCount);
    }

    /**
     * Implemented inline by both loadData callers, and each implementation just calls showData.
     */
    interface DataLoadCallback {

        void        onDataReady();

    }

}
