package club.cynotor.app.ui.sub;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.f;

/**
 * Settings screen whose only action is logout, which must be confirmed in a dialog first.
 */
public class SettingActivity extends ToolbarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                confirmLogout();
                break;
        }
    }

    private void confirmLogout() {
        createDialogBuilder((Context) this)
                .a("贝壳旅行")
                .b("确定退出当前帐号吗？")
                .d(R.string.confirm)
                .g(R.string.cancel)
                .b(new f.j() {
                    @Override
                    public void a(f dialog, b_2 which) {
                        // Only the positive choice logs out. The negative choice does nothing.
                        if (b_2.POSITIVE == which) {
                            logout();
                        } else if (b_2.NEGATIVE == which) {

                        }
                    }
                })
                .c();
    }

    /**
     * The auth screen is started last, after finishAll and the account logout have both run.
     */
    protected void logout() {
        finishAll();
        AppContext.getAccount().logout();
        startActivity(Navigator.getAuthIntent(this));
    }

}
