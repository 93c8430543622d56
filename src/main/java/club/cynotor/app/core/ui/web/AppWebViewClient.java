package club.cynotor.app.core.ui.web;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import club.cynotor.app.core.ui.navigation.Navigator;

/**
 * Web view client of WebFragment. A page's own links stay in the web view unless the reload
 * listener takes them; links that are not web pages go to Navigator.openUrl. Load errors go to the
 * page error listener.
 */
public class AppWebViewClient extends WebViewClient {

    public interface PageErrorListener {
        void onPageError(int errorCode, String description);
    }

    public interface ReloadListener {
        boolean shouldOverrideUrl(String url);
    }

    private Context context;
    private PageErrorListener pageErrorListener;
    private ReloadListener reloadListener;

    public AppWebViewClient(Context context) {
        this.context = context;
    }

    public void setReloadListener(ReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }

    public void setPageErrorListener(PageErrorListener pageErrorListener) {
        this.pageErrorListener = pageErrorListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (reloadListener != null && reloadListener.shouldOverrideUrl(url)) {
            return true;
        }
        if (url != null && !(url.startsWith("http") || url.startsWith("file"))) {
            Navigator.openUrl(context, url, false);
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (pageErrorListener != null) {
            pageErrorListener.onPageError(errorCode, description);
        }
    }
}
