/*
 * Header of another user's personal center page, built on BaseUserHeaderView. initUI inflates
 * personal_center_header and fills the shared view fields, including the follow button and a user
 * id text. onClick first runs the base handling. It then closes the hosting PersonalCenter on back
 * and asks for login when the follow button is pressed while logged out.
 */
package club.cynotor.app.ui.sub.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 个人中心的头部
 */
public class OtherUserCenterHeader extends BaseUserHeaderView {

    /**
     * Cell type number used when this header is registered with a Tangram engine, as
     * SearchResultActivity does.
     */
    public static final int sItemType = 100005;

    public OtherUserCenterHeader(Context context) {
        super(context);
    }

    public OtherUserCenterHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OtherUserCenterHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Assigns fields declared in the base class, so the base click handling sees this layout's
     * views. Back, fans, follow and the follow button route their clicks to this view's onClick.
     */
    @Override
    protected void initUI(Context mContext) {
        this.mContext=mContext;
        LayoutInflater.from(mContext).inflate(R.layout.personal_center_header, this);
        mTvUserName=(TextView) this.findViewById(R.id.tv_user_name);
        mTvUserDesc=(TextView) this.findViewById(R.id.tv_user_desc);
        mTvFollow=(TextView) this.findViewById(R.id.tv_follow);
        mTvFollower=(TextView) this.findViewById(R.id.tv_follower);
        mUserAvater=(SimpleDraweeView) this.findViewById(R.id.fresco_user_header);
        mBtnFollower=(Button) this.findViewById(R.id.btn_follow);
        mBtnFollower.setOnClickListener(this);
        this.findViewById(R.id.ll_fans).setOnClickListener(this);
        this.findViewById(R.id.ll_follow).setOnClickListener(this);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        mUserId=(TextView) this.findViewById(R.id.user_id);

    }


    @Override
    public void onClick(View v) {
        // The base handler runs before the checks below, for every click.
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_back:
                // Back only finishes the screen when the context is a PersonalCenter; otherwise
                // nothing happens.
                if(getContext() instanceof PersonalCenter){
                    ((PersonalCenter)getContext()).finish();
                }
                break;
            case R.id.btn_follow:
                // When no user is logged in, the helper prompts for login and the method returns.
                if (!ToolbarActivity.isLoggedInOrPrompt()) {
                    return;
                }
                break;
        }
    }

}
