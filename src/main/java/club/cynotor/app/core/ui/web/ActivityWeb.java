/*
 * Shows a WebFragment under a toolbar and loads the URL from the launching intent. Page titles go
 * into the toolbar, and the back key steps through the page's history before normal back handling.
 */
package club.cynotor.app.core.ui.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import club.cynotor.app.core.R;
import club.cynotor.app.core.ui.base.ToolbarActivity;

public class ActivityWeb extends ToolbarActivity implements WebFragment.PageListener {

    public static String EXTRA_URL = "open_url";

    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        webFragment = (WebFragment) getSupportFragmentManager().findFragmentById(R.id.web_fragment);
        // The listener must be set before loadUrl, because the fragment's progress and title
        // callbacks call it without a null check.
        webFragment.setListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_URL);
            webFragment.loadUrl(url);
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // && binds tighter than ||, so goBack runs only for the back key; when the page has no
        // history, the default key handling runs.
        return keyCode == KeyEvent.KEYCODE_BACK && webFragment.goBack() || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public void onTitleReceived(String title) {
        getToolbar().setTitle(title);
    }

    @Override
    public void onPageFinished(String url) {

    }
}
