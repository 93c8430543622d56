/*
 * Header of the current user's own personal center page, built on BaseUserHeaderView. initUI
 * inflates self_center_header and fills the shared fields. It wires an edit link instead of a
 * follow button and sets no user id view. onClick defers to the base handler and additionally
 * closes the hosting PersonalCenter on back.
 */
package club.cynotor.app.ui.sub.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import club.cynotor.app.R;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 个人中心的头部
 */
public class SelfCenterHeader extends BaseUserHeaderView {

    /**
     * Cell type number that identifies this header as a Tangram cell.
     */
    public static final int sItemType = 100006;

    public SelfCenterHeader(Context context) {
        super(context);
    }

    public SelfCenterHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelfCenterHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets mContext and the base-class view fields so the inherited click handling works on this
     * layout.
     */
    @Override
    protected void initUI(Context mContext) {
        this.mContext=mContext;
        LayoutInflater.from(mContext).inflate(R.layout.self_center_header, this);
        mTvUserName=(TextView) this.findViewById(R.id.tv_user_name);
        mTvUserDesc=(TextView) this.findViewById(R.id.tv_user_desc);
        mTvFollow=(TextView) this.findViewById(R.id.tv_follow);
        mTvFollower=(TextView) this.findViewById(R.id.tv_follower);
        mUserAvater=(SimpleDraweeView) this.findViewById(R.id.fresco_user_header);
        // The edit link only gets the shared listener. Its handling, if any, is in the base
        // onClick.
        this.findViewById(R.id.tv_user_edit).setOnClickListener(this);
        this.findViewById(R.id.ll_fans).setOnClickListener(this);
        this.findViewById(R.id.ll_follow).setOnClickListener(this);
        this.findViewById(R.id.iv_back).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_back:
                // Finishing happens only when the view sits directly in a PersonalCenter activity.
                if(getContext() instanceof PersonalCenter){
                    ((PersonalCenter)getContext()).finish();
                }
                break;
        }
    }
}
