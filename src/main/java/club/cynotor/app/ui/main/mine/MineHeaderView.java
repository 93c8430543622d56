/*
 * Shows the signed-in user's uid, name and medium avatar as a header cell in a Tangram list, and
 * sends a tap on the whole view either to the personal center or to the sign-in screen. The
 * constructor inflates the layout, makes the view its own click listener and caches the current
 * account user. postBindView refreshes that cache and fills the three child views each time the
 * cell is bound. onClick reads the login state at tap time, so the chosen screen follows the
 * account even if the header was bound earlier.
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
import club.cynotor.app.core.user.User;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.app.ui.sub.personal.PersonalCenter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

public class MineHeaderView extends LinearLayout implements View.OnClickListener, ITangramViewLifeCycle {

    /**
     * Item type number for this cell in the list; the other views in this package use 100003 and
     * 100004, so each value must stay distinct.
     */
    public static final int sItemType = 100002;

    SimpleDraweeView mFrescoUserHeader;

    TextView mTvUserId;

    TextView mTvUserName;

    /**
     * Cached account user; it is null when the account has no user, and then postBindView leaves
     * the texts and image as they were.
     */
    User mUserInfo;

    public MineHeaderView(Context context) {
        this(context, null);
    }

    public MineHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MineHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.mine_header_item, this);
        // The whole header is the click target, not a single child view.
        setOnClickListener(this);

        mTvUserId = ((TextView)findViewById(R.id.tv_user_id));
        mTvUserName = ((TextView)findViewById(R.id.tv_user_name));
        mFrescoUserHeader = ((SimpleDraweeView)findViewById(R.id.fresco_user_header));

        mUserInfo = AppContext.getAccount().getUser();

    }

    @Override
    public void cellInited(BaseCell cell) {

    }

    @Override
    public void onClick(View view) {
        if (AppContext.getAccount().isLoggedIn()) {
            Context context = club.cynotor.base.AppContext.getContext();
            // The uid comes from mUserInfo as set by the constructor or the latest bind, or from
            // a fresh account lookup when that is still null.
            User user = mUserInfo != null ? mUserInfo : AppContext.getAccount().getUser();
            context.startActivity(new Intent(context, PersonalCenter.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("uid", user.uid));
        } else {
            Context context = club.cynotor.base.AppContext.getContext();
            Intent intent = Navigator.getAuthIntent(context);
            // setFlags replaces any flags the auth intent already carried with
            // FLAG_ACTIVITY_NEW_TASK alone, which starting from the application context requires.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void postBindView(BaseCell cell) {
        // Re-read on every bind, so a recycled cell shows whoever is signed in now rather than the
        // user cached at construction.
        mUserInfo = AppContext.getAccount().getUser();

        if (mUserInfo != null) {
            mTvUserId.setText("贝壳ID：" + mUserInfo.uid);
            mTvUserName.setText(mUserInfo.userName);
            mFrescoUserHeader.setImageURI(mUserInfo.avatarMedium);
        }
    }

    @Override
    public void postUnBindView(BaseCell cell) {

    }

}
