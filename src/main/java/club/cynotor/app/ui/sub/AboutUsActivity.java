/*
 * Shows an about screen whose label is "V" + the version + a fixed suffix. The version comes from
 * AppApiClient.appVersion, so "2.3" becomes "V2.3版本".
 */
package club.cynotor.app.ui.sub;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.ui.base.ToolbarActivity;

public class AboutUsActivity extends ToolbarActivity {

    TextView versionView;

    private String getVersionText(){
        String version = AppApiClient.appVersion;
        // A null or empty version falls back to "1.0.1", so the label never shows a bare "V" with
        // nothing after it.
        version =  (TextUtils.isEmpty(version))?"1.0.1":version;
        return "V" + version + "版本";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        versionView = (TextView) findViewById(R.id.tv_version);
        versionView.setText(getVersionText());
    }

}
