/*
 * Shows one user row with an avatar, a name and a follow button, and changes the follow relation
 * from that button. postBindView builds a FootRecord from the cell extras, draws it and enables
 * the button. onClick follows when the record's status is 0, or asks for confirmation and
 * unfollows when it is 1 or 2. Both replies update the record, restyle the button only if this
 * view still shows that record, and post a ReadFlag through notifyRefreshTitle. Tapping the avatar
 * or the name opens that user's personal center.
 */
package club.cynotor.app.ui.sub.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.runtime.event.ReadFlag;
import club.cynotor.app.core.ui.base.BaseActivity;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.travel.foot.FootRecord;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Response;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

import org.greenrobot.eventbus.EventBus;

/**
 * 关注 item
 */

public class FollowerItemView extends LinearLayout implements  View.OnClickListener, ITangramViewLifeCycle {

    /**
     * Public type value for this cell; cell JSON carrying 10007 as its type is rendered with this
     * class once registered under it.
     */
    public static final int sItemType = 10007;

    protected  TextView mTvUserName;
    protected Button mBtnFollower;    //关注 & 未关注按钮

    protected SimpleDraweeView mUserAvater; //头像

    /**
     * Record for the current bind, built in postBindView and cleared in postUnBindView. Its status
     * field is the follow state (0, 1 or 2) that onClick and setFollowStatus read.
     */
    FootRecord mFriendsData = null;

    public FollowerItemView(Context context) {
        super(context);
        initUI(context);
    }

    public FollowerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public FollowerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    @Override
    public void cellInited(BaseCell cell) {
    }

    /**
     * Here only the avatar and the name get the click listener. The follow button gets it in
     * postBindView, and only once a record with user info is bound.
     */
    protected void initUI(Context context) {
        LayoutInflater.from(context).inflate(R.layout.follower_item, this);

        mUserAvater = (SimpleDraweeView) findViewById(R.id.fresco_user_header);
        mTvUserName = (TextView) findViewById(R.id.tv_user_name);

        mBtnFollower = (Button) findViewById(R.id.btn_follow);

        mUserAvater.setOnClickListener(this);
        mTvUserName.setOnClickListener(this);
    }

    /**
     * Posts a ReadFlag so listeners can refresh; followed is true after a follow and false after an
     * unfollow.
     */
    protected void notifyRefreshTitle(boolean isFollower) {
        ReadFlag flag = new ReadFlag();
        flag.followed = isFollower;
        EventBus.getDefault().post(flag);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // 个人中心
        if (id == R.id.fresco_user_header || id == R.id.tv_user_name) {
            Navigator.openPersonalCenter(ToolbarActivity.getTopActivity(), mFriendsData.userId);
        }
        // 添加关注关系
        else if (mFriendsData.status == 0) {
            // The record is captured so the reply updates the object that was tapped, even if the
            // view is rebound in the meantime.
            final FootRecord record = mFriendsData;
            AppContext.getFriendManager().follow(record.userId, new ApiCallbacks.ResponseCallback() {

                @Override
                public void onResponse(Response response) {
                    if (response.isSuccess()) {
                        record.status = response.getJson().optInt("status");
                        // After recycling, mFriendsData may hold another record, or null after
                        // unbind. The identity check keeps the reply from restyling a row that now
                        // shows someone else, while notifyRefreshTitle still posts.
                        if (record == mFriendsData) {
                            setFollowStatus(record.status);
                        }
                        notifyRefreshTitle(true);
                    }
                }
            });
        }
        // 取消关注关系
        else if (mFriendsData.status == 1 || mFriendsData.status == 2) {
                // Unfollowing goes through a confirmation dialog, which needs the top activity;
                // when there is none, the tap has no effect.
                final BaseActivity activity = ToolbarActivity.getTopActivity();
                final FootRecord record = mFriendsData;
                if (activity != null) {
                  ToolbarActivity.createDialogBuilder(activity).title("").content(R.string.dlg_confirm_unfollow)
                                    .positiveText(R.string.confirm)
                                    .negativeText(R.string.cancel)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            AppContext.getFriendManager().unfollow(record.userId, new ApiCallbacks.ResponseCallback() {

                                                @Override
                                                public void onResponse(Response res) {
                                                    if (res.isSuccess()) {
                                                        // Success is applied locally as 0, the state from
                                                        // which the button offers follow again, without
                                                        // reading the reply.
                                                        record.status = 0;
                                                        if (record == mFriendsData) {
                                                            setFollowStatus(record.status);
                                                        }
                                                        notifyRefreshTitle(false);
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .show();
                }
        }

    }

    @Override
    public void postBindView(BaseCell cell) {

        // Built only when none is held, so repeated postBindView calls within one bind keep the
        // same record and any status a reply wrote to it.
        if (mFriendsData == null) {
            mFriendsData = new FootRecord(cell.extras);
        }

        // Without user info nothing is drawn and the button listener is not set here.
        if (mFriendsData != null && mFriendsData.userInfo != null) {
            mUserAvater.setImageURI(mFriendsData.userInfo.avatarSmall);
            mTvUserName.setText(mFriendsData.userInfo.userName);

            setFollowStatus(mFriendsData.status);

            mBtnFollower.setOnClickListener(this);
        }

    }

    @Override
    public void postUnBindView(BaseCell cell) {
        mFriendsData = null;
    }

   /**
    * Maps status to the button's colour, background and text. 0 shows the like text on the blue
    * selector, while 1 and 2 share the grey style with the followed and like_and_follower texts.
    * Other values, such as -1, leave the button's previous look.
    */
   protected void setFollowStatus(int status) {
       if (status == 0) {
           mBtnFollower.setTextColor(getResources().getColor(R.color.white));
           mBtnFollower.setBackground(getResources().getDrawable(R.drawable.selector_bn_blue_big));
           mBtnFollower.setText(getResources().getString(R.string.like));
       } else if (1 == status) {
           mBtnFollower.setTextColor(getResources().getColor(R.color.color_999999));
           mBtnFollower.setBackground(getResources().getDrawable(R.drawable.shape_radius_bottom_text_bg));
           mBtnFollower.setText(getResources().getString(R.string.followed));
       } else if (2 == status) {
           mBtnFollower.setTextColor(getResources().getColor(R.color.color_999999));
           mBtnFollower.setBackground(getResources().getDrawable(R.drawable.shape_radius_bottom_text_bg));
           mBtnFollower.setText(getResources().getString(R.string.like_and_follower));
       }

   }
}
