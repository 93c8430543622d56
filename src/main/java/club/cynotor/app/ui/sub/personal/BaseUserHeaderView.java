/*
 * Renders the header at the top of a personal center page and handles its follow button and count
 * links. Subclasses inflate their own layout in initUI and assign the protected views. The Tangram
 * engine then calls postBindView, which reads user_info and fans_friends from the cell, fills the
 * texts and image, and resolves the follow state. That state lives in mFollowStatus and is shared
 * by getFollowState, setFollowStatus and the follow button branch of onClick. That branch sends a
 * follow or an unfollow request depending on the state.
 */
package club.cynotor.app.ui.sub.personal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.api.UserFriendsApi;
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

import org.json.JSONObject;

/**
 * 个人中心用户信息头部 view
 */
public abstract class  BaseUserHeaderView extends LinearLayout implements View.OnClickListener, ITangramViewLifeCycle {

    protected Context mContext;

    protected  TextView mTvUserName;
    protected SimpleDraweeView mUserAvater;
    protected TextView mTvUserDesc;
    protected  TextView mTvFollow;
    protected TextView mTvFollower;

    protected Button mBtnFollower;


    // 如果是自己，就显示id
    protected TextView mUserId;

    /**
     * While this is null, postBindView parses the cell params again; postUnBindView sets it back
     * to null.
     */
    public User mUserInfo = null;

    int mFansCount = 0;
    int mFollowCount = 0;
    /**
     * -1 means the state has not been fetched yet; 0, 1 and 2 are the values setFollowStatus can
     * draw. Follow is offered for -1 and 0, unfollow for 1 and 2.
     */
    int mFollowStatus = -1;

    /**
     * initUI is called from each constructor, so a subclass's implementation runs before that
     * subclass's own field initializers and constructor body.
     */
    public BaseUserHeaderView(Context context) {
        super(context);
        initUI(context);
    }

    public BaseUserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public BaseUserHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    protected abstract void initUI(Context context);

    /**
     * Asks the server only while the state is still -1 and reads item.status from the reply;
     * otherwise it redraws from the cached value. setFollowStatus runs after a failed request too,
     * so the button then shows the not-yet-followed look with the state still -1, and the next
     * bind asks again.
     */
    private void getFollowState() {
        if (-1 == mFollowStatus) {
            UserFriendsApi.getFriend(mUserInfo.uid, new ApiCallbacks.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    if (response.isSuccess()) {
                        mFollowStatus = response.getJson().optJSONObject("item").optInt("status");
                    }
                    setFollowStatus();
                }
            });
        } else {
            setFollowStatus();
        }
    }

    private void setFollowStatus() {
        // A subclass layout may leave mBtnFollower unassigned, and the header then has no button
        // to style.
        if (null == mBtnFollower) return;

        // -1 is drawn like 0, so the button offers follow before a server answer arrives. Any
        // value other than -1, 0, 1 or 2 leaves the button as it was.
        if (mFollowStatus == 0 || -1 == mFollowStatus) {
            mBtnFollower.setTextColor(getResources().getColor(R.color.white));
            mBtnFollower.setBackground(getResources().getDrawable(R.drawable.selector_bn_blue_big));
            mBtnFollower.setText(getResources().getString(R.string.like));
        } else if (1 == mFollowStatus) {
            mBtnFollower.setTextColor(getResources().getColor(R.color.color_999999));
            mBtnFollower.setBackground(getResources().getDrawable(R.drawable.shape_radius_bottom_text_bg));
            mBtnFollower.setText(getResources().getString(R.string.followed));
        } else if (2 == mFollowStatus) {
            mBtnFollower.setTextColor(getResources().getColor(R.color.color_999999));
            mBtnFollower.setBackground(getResources().getDrawable(R.drawable.shape_radius_bottom_text_bg));
            mBtnFollower.setText(getResources().getString(R.string.like_and_follower));
        }
    }

    @Override
    public void cellInited(BaseCell cell) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_follow: {
                // 添加关注关系
                if (mFollowStatus == 0 || -1 == mFollowStatus) {
                    AppContext.getFriendManager().follow(mUserInfo.uid, new ApiCallbacks.ResponseCallback() {

                        @Override
                        public void onResponse(Response response) {
                            if (response.isSuccess()) {
                                // The follow reply carries status at the top level, unlike the
                                // item.status read in getFollowState. On failure the state and the
                                // button are left unchanged.
                                mFollowStatus = response.getJson().optInt("status");
                                setFollowStatus();
                            }
                        }
                    });
                }
                // 取消关注关系
                else if (1 == mFollowStatus || 2 == mFollowStatus) {
                    AppContext.getFriendManager().unfollow(mUserInfo.uid, new ApiCallbacks.ResponseCallback() {

                        @Override
                        public void onResponse(Response res) {
                            if (res.isSuccess()) {
                                // A successful unfollow is applied locally as 0 without reading
                                // the reply.
                                mFollowStatus = 0;
                                setFollowStatus();
                            }
                        }
                    });
                }
                break;
            }

            case R.id.ll_follow: {
                if (ToolbarActivity.getTopActivity() != null && mUserInfo != null) {
                    // Mode 0 opens the follow list with mFollowCount, and mode 1 below opens the
                    // fans list with mFansCount.
                    Navigator.openFriendsList(ToolbarActivity.getTopActivity(), mUserInfo.uid, 0, mFollowCount);
                }
                break;
            }

            case R.id.ll_fans: {
                if (ToolbarActivity.getTopActivity() != null && mUserInfo != null) {
                    Navigator.openFriendsList(ToolbarActivity.getTopActivity(), mUserInfo.uid, 1, mFansCount);
                }
                break;
            }

            case R.id.tv_user_edit: {
                mContext.startActivity(new Intent(club.cynotor.base.AppContext.getContext(), EditPersonalInfo.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
        }
    }

    @Override
    public void postBindView(BaseCell cell) {


        // The cell is parsed only when no user is held, which is the case on the first bind and
        // after postUnBindView. Counts missing from fans_friends become 0 through optInt, and when
        // fans_friends itself is absent the counts keep their previous values.
        if (null == mUserInfo) {
            JSONObject userInfo = cell.optJsonObjectParam("user_info");

            if (null != userInfo) {
                mUserInfo = new User(userInfo);
            }

            JSONObject fans_friends = cell.optJsonObjectParam("fans_friends");
            if (null != fans_friends) {
               mFollowCount = fans_friends.optInt("follow_cnt");
                mFansCount = fans_friends.optInt("fans_cnt");
            }
        }

        // Without user_info nothing is drawn and no follow state is requested.
        if (mUserInfo != null) {
            mTvUserName.setText(mUserInfo.userName);
            mUserAvater.setImageURI(mUserInfo.avatarMedium);

            mTvFollow.setText(String.valueOf(mFollowCount));
            mTvFollower.setText(String.valueOf(mFansCount));
            if (!TextUtils.isEmpty(mUserInfo.slogan)) {
                mTvUserDesc.setText(mUserInfo.slogan);
            } else {
                mTvUserDesc.setText(R.string.nothing_left);
            }

            // 获取关注状态
            getFollowState();

            if (mUserId != null) {
                mUserId.setText("ID: " + mUserInfo.uid);
            }
        }
    }

    @Override
    public void postUnBindView(BaseCell cell) {
        // Only the user is cleared, so the next postBindView re-reads the cell. mFollowStatus
        // keeps its value, and a rebind reuses it without a request.
        mUserInfo = null;
    }

}
