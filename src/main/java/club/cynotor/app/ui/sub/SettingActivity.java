/*
 * Settings screen whose one wired action is logout, guarded by a confirmation dialog. Only the
 * dialog's positive button leads to logout(); the negative button does nothing.
 */
package club.cynotor.app.ui.sub;

import android.os.Bundle;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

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

    /**
     * The dialog uses onAny, so a single callback receives every button press and tells them apart
     * by DialogAction.
     */
    private void confirmLogout() {
        createDialogBuilder(this)
                .title("贝壳旅行")
                .content("确定退出当前帐号吗？")
                .positiveText(R.string.confirm)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (DialogAction.POSITIVE == which) {
                            logout();
                        } else if (DialogAction.NEGATIVE == which) {

                        }
                    }
                })
                .show();
    }

    /**
     * Runs three steps in order: finishAll from the base class, then logout of the account held by
     * AppContext, then a start of the auth screen from this activity.
     */
    protected void logout() {
        finishAll();
        AppContext.getAccount().logout();
        startActivity(Navigator.getAuthIntent(this));
    }

}
