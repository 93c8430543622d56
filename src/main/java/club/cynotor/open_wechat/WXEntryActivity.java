/*
 * Transient activity that hands its launching intent to the WeChat SDK, with WeChatManager as the
 * event handler, then closes immediately.
 */
package club.cynotor.open_wechat;

import android.app.Activity;
import android.os.Bundle;

public class WXEntryActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatManager.getInstance().getApi().handleIntent(getIntent(), WeChatManager.getInstance());
        finish();
    }
}
