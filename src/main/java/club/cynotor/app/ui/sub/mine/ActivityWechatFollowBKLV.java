/*
 * Copies a fixed name to the clipboard as soon as the screen is created. The user can then paste
 * it after the button opens WeChat through WeChatManager.
 */
package club.cynotor.app.ui.sub.mine;

import android.os.Bundle;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.base.util.AppUtils;
import club.cynotor.open_wechat.WeChatManager;

public class ActivityWechatFollowBKLV extends ToolbarActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_follow_bklv);

        AppUtils.copyToClipboard(this, "贝壳旅行助手");
        findViewById(R.id.jump_to_wechat).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        // Only the jump_to_wechat view has this listener, so the view id is not checked.
        WeChatManager.getInstance().openWeChat(ActivityWechatFollowBKLV.this);
    }
}
