/*
 * Renders one row of a settings-style menu whose behavior is picked by the cell's "id" parameter:
 * the row shows an icon and a title, and a tap opens feedback, the about screen, the follow
 * screen, settings or a share dialog. cellInited must run before a tap does anything, because it
 * stores the id in mType; until then mType is empty and onClick matches no case. The share path
 * builds a ShareDialog on the top activity and, for the chosen target, fills the shared
 * ShareContent and starts a ShareTask with the no-op callback.
 */
package club.cynotor.app.ui.main.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.content.share.ShareTask;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.widget.dialog.ShareDialog;
import club.cynotor.app.ui.sub.AboutUsActivity;
import club.cynotor.app.ui.sub.SettingActivity;
import club.cynotor.app.ui.sub.mine.ActivityWechatFollowBKLV;
import club.cynotor.base.image.BitmapRef;
import club.cynotor.open.ShareContent;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.structure.view.ITangramViewLifeCycle;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 描述： 设置、意见反馈、分享贝壳名片
 */

public class MineOperateView extends LinearLayout implements View.OnClickListener, ITangramViewLifeCycle {

    public static final int sItemType = 100004;

    private TextView mTvTitle;
    private ImageView mImageView;
    /**
     * Starts empty, which matches no case in either switch, so a tap before cellInited does
     * nothing.
     */
    private String mType = "";
    private Context mContext;
    private View mDivider;
    /**
     * Icon from the inflated layout, kept so that a recycled row with an unknown id gets the
     * original icon back after an earlier bind replaced it.
     */
    private Drawable mDefaultIcon;
    // 分享
    private ShareContent mShareUrlResBase = new ShareContent();
    private ShareTask mSyncShareManager;
    /**
     * All three callbacks ignore their arguments, so share results are not reported from this
     * view.
     */
    private ShareTask.ShareCallback mShareCallback = new ShareTask.ShareCallback() {

        @Override
        public void onSuccess(String s) {

        }

        @Override
        public void onError(String platform, String errMsg) {

        }

        @Override
        public void onCancel(String platform) {

        }
    };

    public MineOperateView(Context context) {
        this(context, null);
    }

    public MineOperateView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MineOperateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        View view = LayoutInflater.from(context).inflate(R.layout.mine_operate_item, this);
        // inflate with a root returns that root, so the listener lands on this layout and the
        // whole row is clickable.
        view.setOnClickListener(this);
        mContext = context;
        mTvTitle = ((TextView)view.findViewById(R.id.tv_title));
        mImageView = ((ImageView)view.findViewById(R.id.iv_leftImg));
        mDefaultIcon = mImageView.getDrawable();
        mDivider = view.findViewById(R.id.vw_divider);
    }

    @Override
    public void cellInited(BaseCell cell) {

        mType = cell.optStringParam("id");
        mTvTitle.setText(cell.optStringParam("title"));
        // Reset to visible first because rows are recycled; only "set" hides it, and without this
        // reset a row reused after "set" would lose its divider.
        mDivider.setVisibility(View.VISIBLE);
        switch (mType) {
            case "feedback":
                mImageView.setImageResource(R.mipmap.feedback);
                break;
            case "abut_us":
                mImageView.setImageResource(R.mipmap.about);
                break;
            case "share_contact_card":
                mImageView.setImageResource(R.mipmap.share);
                break;
            case "follow_wechat":
                mImageView.setImageResource(R.mipmap.wechat);
                break;
            case "set":
                mImageView.setImageResource(R.mipmap.setting);
                // INVISIBLE keeps the divider's space, so this row stays the same height as the
                // others.
                mDivider.setVisibility(View.INVISIBLE);
                break;
            default:
                mImageView.setImageDrawable(mDefaultIcon);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Log.d("Click", mType);
        // Any id not listed falls through with no action.
        switch (mType) {
            case "feedback":
                openFeedback();
                break;
            case "abut_us":
                // Each navigation case starts from the application context, hence
                // FLAG_ACTIVITY_NEW_TASK on every intent.
                Context context = club.cynotor.base.AppContext.getContext();
                Intent intent = new Intent(context, AboutUsActivity.class);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "share_contact_card":
                shareTo();
                break;
            case "follow_wechat":
                context = club.cynotor.base.AppContext.getContext();
                intent = new Intent(context, ActivityWechatFollowBKLV.class);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "set":
                context = club.cynotor.base.AppContext.getContext();
                intent = new Intent(context, SettingActivity.class);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
        }
    }

    @Override
    public void postBindView(BaseCell cell) {

    }

    @Override
    public void postUnBindView(BaseCell cell) {

    }

    private void openFeedback() {
        // Extra info for the feedback screen: an empty JSON object when signed out, otherwise one
        // "uid" entry.
        JSONObject obj = new JSONObject();
        // Any failure while adding the uid is swallowed, and the object is passed on as it stands.
        try {
            if (AppContext.getAccount().isLoggedIn()) {
                obj.put("uid", AppContext.getUserIdString());
            }

        } catch (Throwable e) {

        }
        FeedbackAPI.setAppExtInfo(obj);
        // Both callables do nothing and return null.
        FeedbackAPI.openFeedbackActivity(new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        }, new Callable<Object>() {
            @Override
            public Object call() {
                return null;
            }
        });
    }

    private void    shareTo() {
        // The dialog is attached to the current top activity, not to this view's context.
        final ShareDialog    dialog = new ShareDialog(ToolbarActivity.getTopActivity());

        // Target ids 1, 2 and 5 are offered; onShareTarget maps each one to a single platform
        // string below.
        dialog.setTargets(new int[] { 1, 2, 5 }, null, new ShareDialog.OnShareListener() {
            @Override
            public void onShareCancel() {

            }

            @Override
            public void onShareTarget(int i) {
                ArrayList<String> targets = new ArrayList<>();
                // The same ShareContent instance is refilled with fixed texts and links on every
                // choice.
                mShareUrlResBase.title = "推荐一个最优质的旅行社区APP给你！";
                mShareUrlResBase.summary = "旅行分享美食美景和美人，这里记录了你一生的旅行。";
                mShareUrlResBase.imageUrl = "http://cdn.travel-app.example/1000003";
                mShareUrlResBase.targetUrl = "http://m.travel-app.example/download/index.html";
                // The launcher icon is decoded again on each share and wrapped as the shared
                // image.
                mShareUrlResBase.image = new BitmapRef(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher));
                // Any other id leaves targets empty, and a ShareTask is still built with that
                // empty list.
                if (i == 1) {
                    targets.add("wechat");
                } else if (i == 2) {
                    targets.add("wechat_circle");
                } else if (i == 5) {
                    targets.add("sina_weibo");
                }

                // Each choice replaces the previous ShareTask; shareNext(false) is called on the
                // new one at once.
                mSyncShareManager = new ShareTask(ToolbarActivity.getTopActivity(), targets, mShareUrlResBase, mShareCallback);
                mSyncShareManager.shareNext(false);
            }
        });
        dialog.show();
    }
}
