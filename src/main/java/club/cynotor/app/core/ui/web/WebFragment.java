/*
 * Builds and owns a configured WebView inside a pull-to-refresh layout, with a progress bar and an
 * error panel. Loading progress and titles come in through the inner WebChromeClient and are
 * forwarded to a PageListener, which must be set before the first load. Page errors and refresh
 * gestures swap the error panel and the WebView. Page JavaScript reaches the fragment through a
 * JsBridge registered under bk_app_js, which is removed again when the fragment is destroyed.
 */
package club.cynotor.app.core.ui.web;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import club.cynotor.app.core.R;
import club.cynotor.app.core.config.StorageDirs;
import club.cynotor.app.core.ui.base.ToolbarActivity;
import club.cynotor.app.core.ui.navigation.Navigator;
import club.cynotor.base.util.ThreadUtils;

public class WebFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AppWebViewClient.PageErrorListener, AppWebViewClient.ReloadListener {

    protected WebView webView;
    protected ProgressBar progressBar;
    protected LinearLayout errorLayout;
    protected SwipeRefreshLayout refreshLayout;
    protected AlphaAnimation fadeAnimation;
    protected AppWebViewClient client;
    private PageListener listener;
    /**
     * Starts false; while false, handlePageTop only logs.
     */
    protected boolean refreshOnTop = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        webView = (WebView) rootView.findViewById(R.id.web_view2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        errorLayout = (LinearLayout) rootView.findViewById(R.id.layout_server_error);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sw_refresh_layout);
        // Tapping the error panel retries through onRefresh, just as a pull-to-refresh would.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        // Pull-to-refresh starts disabled; page JavaScript can turn it on through setRefreshAble.
        refreshLayout.setEnabled(false);

        client = new AppWebViewClient(getActivity());
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(new JsBridge(this), "bk_app_js");
        webView.setWebChromeClient(new ProgressChromeClient());

        String ua = webView.getSettings().getUserAgentString();
        // Appends the device model, OS release and fixed tags directly after the stock user agent,
        // with no separating space.
        String newUa = ua + "model=" +
                android.os.Build.MODEL + "-osverison=" +
                android.os.Build.VERSION.RELEASE + "-deviceid=" +
                "" + "-app=bklx";
        webView.getSettings().setUserAgentString(newUa);

        WebSettings wSet = webView.getSettings();
        wSet.setJavaScriptEnabled(true);
        wSet.setAllowContentAccess(true);
        wSet.setJavaScriptCanOpenWindowsAutomatically(true);
        wSet.setDomStorageEnabled(true);

        // The app cache is capped at 1024 * 1024 * 8 = 8,388,608 bytes and stored in the app's
        // cache directory.
        wSet.setAppCacheMaxSize(1024 * 1024 * 8);
        wSet.setAppCachePath(StorageDirs.getCacheDir().getAbsolutePath());
        wSet.setAppCacheEnabled(true);
        wSet.setAllowFileAccess(true);
        wSet.setDatabaseEnabled(true);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            wSet.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        CookieManager.getInstance().setAcceptCookie(true);

        client.setReloadListener(this);
        client.setPageErrorListener(this);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.bn_blue_normal);
        // Lets the swipe gesture start a refresh only when the WebView is at its top; any positive
        // scrollY reports that the child can still scroll up.
        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                Log.e("test", "y :" + webView.getScrollY() + ", x: " + webView.getScrollX());
                if (webView.getScrollY() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Fades the progress bar from opaque to transparent over 1000 ms once a load completes.
        // The bar is marked invisible as the fade starts and shown again by the next progress
        // update below 100.
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the bridge and stops loading before destroy, since the WebView cannot be used
        // after destroy. The null check covers a fragment whose view was never created.
        if (webView != null) {
            webView.removeJavascriptInterface("bk_app_js");
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }


    // PageErrorListener interface methods
    @Override
    public void onPageError(int errorCode, String description) {
        // The error code and description are not shown; any page error swaps the WebView for the
        // error panel until onRefresh swaps them back.
        errorLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
    }

    // SwipeRefreshLayout interface methods
    @Override
    public void onRefresh() {
        // Reloads the current page and puts the WebView back in place of the error panel. Used by
        // the swipe gesture, the error panel tap and handlePageTop.
        webView.reload();
        errorLayout.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
    }

    private class ProgressChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            // At 100 the spinner stops, the listener receives the finished URL and the bar fades;
            // any lower value shows the bar again.
            if (newProgress == 100) {
                refreshLayout.setRefreshing(false);
                listener.onPageFinished(view.getUrl());
                progressBar.startAnimation(fadeAnimation);
            } else
                progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            listener.onTitleReceived(title);
        }
    }

    public void setListener(PageListener listener) {
        this.listener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        refreshLayout.setEnabled(enabled);
    }

    public interface PageListener {
        boolean shouldOverrideUrl(String url);

        void onTitleReceived(String title);

        void onPageFinished(String url);
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        if (this.listener != null) {
            // Defers to the page listener; with none set, every URL answers false.
            return this.listener.shouldOverrideUrl(url);
        }
        else {
            return false;
        }
    }

    protected void notifyTitle(String title) {
        listener.onTitleReceived(title);
    }

    /**
     * Steps back in the WebView history if there is any and reports whether it did, so the caller
     * can fall back to its own back handling.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
            return false;
    }

    public void handlePageEnd() {
        Log.d("TAG", "onPageEnd");
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void handlePageTop() {
        Log.d("TAG", "onPageTop");
        if (this.refreshOnTop)
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    onRefresh();
                }
            });
    }

    public void jumpToFoot() {
        // Starts the main screen from whichever activity ToolbarActivity reports as on top, not
        // from this fragment's own activity.
        ToolbarActivity.getTopActivity().startActivity(Navigator.getMainIntent(ToolbarActivity.getTopActivity()));
    }


}
