/*
 * Exposes methods that page JavaScript can call on the hosting WebFragment: setting the title,
 * enabling pull-to-refresh, opening links and deep links, reporting network state and closing the
 * window. Bridge calls arrive on the WebView's background thread. View work is either handed to
 * ThreadUtils.post or run with runOnUiThread, while some calls go straight to the fragment.
 */
package club.cynotor.app.core.ui.web;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import club.cynotor.app.core.network.NetStatusReceiver;
import club.cynotor.app.core.runtime.event.TimedFlags;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.base.util.ThreadUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsBridge {

    private WebFragment fragment;

    public JsBridge(WebFragment fragment) {
        this.fragment = fragment;
    }

    @JavascriptInterface
    public String getAppInfo() {
        return null;
    }

    @JavascriptInterface
    public void setTitle(final String title) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                fragment.notifyTitle(title);
            }
        });
    }

    @JavascriptInterface
    public void setRefreshAble(final boolean enable) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                fragment.setRefreshEnabled(enable);
            }
        });
    }

    @JavascriptInterface
    public void openUrl(String link) {
        if (!TextUtils.isEmpty(link)) {
            String expr = "[a-zA-Z][a-zA-Z0-9+.-]*://\\S*";
            Pattern pattern = Pattern.compile(expr);
            Matcher matcher = pattern.matcher(link);
            if (matcher.matches()) {
                Navigator.openUrl(fragment.getContext(), link, true);
            }
        }
    }

    @JavascriptInterface
    public void openUrlByBrowser(String link) {
        try {
            // Unlike openUrl, there is no pattern check here, and any exception from Navigator is
            // discarded.
            Navigator.openUrl(fragment.getContext(), link, false);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public int netStatus() {
        // Maps network state to a code: -1 when disconnected, 1 on Wi-Fi, 3 for any other
        // connection.
        TimedFlags timedFlags = NetStatusReceiver.getStatus();
        if (!timedFlags.connected) {
            return -1;
        } else {
            return timedFlags.wifi ? 1 : 3;
        }
    }

    @JavascriptInterface
    public void onPageTop() {
        fragment.handlePageTop();
    }

    @JavascriptInterface
    public void onPageEnd() {
        fragment.handlePageEnd();
    }

    @JavascriptInterface
    public void onJumpToSearchResult(String word) {
        Navigator.openSearchResult(fragment.getContext(), word);
    }

    @JavascriptInterface
    public void closeWindow() {
        if (fragment != null) {
            // Switches to the UI thread before finishing, since bridge calls arrive on a WebView
            // background thread.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.getActivity().finish();
                }
            });
        }
    }

    @JavascriptInterface
    public void onJumpToFoot() {
        fragment.jumpToFoot();
    }

    @JavascriptInterface
    public boolean openDeepLink(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // A page may open this app's own screens only, never another app's.
            intent.setPackage(fragment.getContext().getPackageName());
            // Answers true only when an activity in this package resolves the intent and is
            // started. A null resolution or any exception, such as from parsing or starting, gives
            // false.
            if (intent.resolveActivity(fragment.getContext().getPackageManager()) != null) {
                fragment.startActivity(intent);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

}
