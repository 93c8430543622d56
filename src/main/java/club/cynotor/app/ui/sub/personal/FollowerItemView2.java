/*
 * A Tangram list row that shows one follower's avatar, name and follow time, and lets the user
 * open that person's page or follow or unfollow them. Tangram calls postBindView to build a
 * FootRecord from the cell's extras and fill the views, and postUnBindView to drop it, so
 * mFriendsData holds a record only while the view is bound. onClick reads that record. Clicks on
 * the avatar or name navigate, and the button follows at once or unfollows after a confirmation
 * dialog. Server replies update the record's status and redraw the button through setFollowStatus.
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
import club.cynotor.app.core.runtime.util.TimeFormats;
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

public class FollowerItemView2 extends LinearLayout implements View.OnClickListener,ITangramViewLifeCycle {

    protected Button mBtnFollower;
    protected SimpleDraweeView mUserAvater;
    protected TextView mTvUserName;
    protected TextView mTvFollowTs;

    /**
     * Cell type number this view is identified by when it is registered as a Tangram cell.
     */
    public static final int sItemType = 10008;
    /**
     * Record bound to this view. It is set in postBindView and cleared in postUnBindView, so it is
     * null between an unbind and the next bind.
     */
    FootRecord mFriendsData = null;

    public FollowerItemView2(Context context) {
        super(context);
        initUI(context);
    }

    public FollowerItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public FollowerItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI(context);
    }

    /**
     * Inflates new_follower_item with this layout as the parent. Every constructor calls it, so
     * the child fields exist before any bind. The avatar, name and button share this view as their
     * click listener; the time text gets no listener.
     */
    protected void initUI(Context context) {
        LayoutInflater.from(context).inflate(R.layout.new_follower_item, this);
        mUserAvater=(SimpleDraweeView) this.findViewById(R.id.fresco_user_header);
        mTvUserName=(TextView) this.findViewById(R.id.tv_user_name);
        mBtnFollower=(Button) this.findViewById(R.id.btn_follow);
        mTvFollowTs=(TextView) this.findViewById(R.id.tv_time);
        mBtnFollower.setOnClickListener(this);
        mUserAvater.setOnClickListener(this);
        mTvUserName.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only three views get this listener, so the default branch is reached only by the follow
        // button.
        int id = v.getId();
        switch (id) {
            case R.id.fresco_user_header:
            case R.id.tv_user_name:
                Navigator.openPersonalCenter(ToolbarActivity.getTopActivity(), mFriendsData.userId);
                break;
            default:
                // Status 0 sends a follow request directly, status 1 or 2 asks for confirmation
                // before unfollowing, and any other status makes the click do nothing.
                if(mFriendsData.status==0){
                    // Captures the record now because the view may be rebound to another record
                    // before the reply arrives. The reply is written into this record, and the
                    // button is redrawn only if the record is still bound.
                    final FootRecord record = mFriendsData;
                    AppContext.getFriendManager().follow(record.userId, new ApiCallbacks.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            if(response.isSuccess()){
                                // The new status comes from the reply's "status" field. optInt
                                // yields 0 when the field is absent.
                                record.status=response.getJson().optInt("status");
                                if (mFriendsData == record) {
                                    setFollowStatus(record.status);
                                }
                            }
                        }
                    });
                }else if(mFriendsData.status==1||mFriendsData.status==2){
                    // The dialog needs the top activity. When there is none, the click is ignored.
                    final BaseActivity activity= ToolbarActivity.getTopActivity();
                    final FootRecord record = mFriendsData;
                    if(activity!=null){
                        ToolbarActivity.createDialogBuilder(activity).title("").content(R.string.dlg_confirm_unfollow).
                                positiveText(R.string.confirm).negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                AppContext.getFriendManager().unfollow(record.userId, new ApiCallbacks.ResponseCallback() {
                                    @Override
                                    public void onResponse(Response response) {
                                        if (response.isSuccess()) {
                                            // On a successful unfollow the status is set to 0
                                            // locally instead of being read from the reply.
                                            record.status=0;
                                            if (mFriendsData == record) {
                                                setFollowStatus(record.status);
                                            }
                                        }
                                    }
                                });
                            }
                        }).show();
                    }
                }
                break;
        }

    }

    @Override
    public void postBindView(BaseCell cell) {
        // Builds the record from the cell's extras only when no record is bound yet.
        if(mFriendsData==null)
        {
            mFriendsData=new FootRecord(cell.extras);
        }
        // Without userInfo the views are left untouched.
        if(mFriendsData==null||mFriendsData.userInfo==null)
            return;
        mUserAvater.setImageURI(mFriendsData.userInfo.avatarSmall);
        mTvUserName.setText(mFriendsData.userInfo.userName);
        setFollowStatus(mFriendsData.status);
        // A createdAt of 0 leaves the time text as it was.
        if (mFriendsData.createdAt != 0) {
            mTvFollowTs.setText(TimeFormats.formatTime(mFriendsData.createdAt));
        }
    }

    @Override
    public void postUnBindView(BaseCell cell) {
        mFriendsData=null;
    }

    /**
     * 设置关注状态
     */
    protected void setFollowStatus(int status){
        // Maps status to the button's look. 0 gives white text on the blue selector with the
        // "like" string. 1 gives grey text with "followed". 2 gives grey text with
        // "like_and_follower". Any other value leaves the button unchanged.
        if(status==0){
            mBtnFollower.setTextColor(getResources().getColor(R.color.white));
            mBtnFollower.setBackground(getResources().getDrawable(R.drawable.selector_bn_blue_big));
            mBtnFollower.setEnabled(true);
            mBtnFollower.setText(getResources().getString(R.string.like));
        }else if(1==status){
            mBtnFollower.setTextColor(getResources().getColor(R.color.color_999999));
            mBtnFollower.setBackground(getResources().getDrawable(R.drawable.shape_radius_bottom_text_bg));
            mBtnFollower.setEnabled(true);
            mBtnFollower.setText(getResources().getString(R.string.followed));
        }else if(2==status){
            mBtnFollower.setTextColor(getResources().getColor(R.color.color_999999));
            mBtnFollower.setBackground(getResources().getDrawable(R.drawable.shape_radius_bottom_text_bg));
            mBtnFollower.setEnabled(true);
            mBtnFollower.setText(getResources().getString(R.string.like_and_follower));
        }
    }


    @Override
    public void cellInited(BaseCell cell) {

    }
}
