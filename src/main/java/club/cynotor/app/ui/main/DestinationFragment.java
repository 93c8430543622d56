/*
 * Shows the destination tab as a web page: on view creation it looks up the WebFragment embedded
 * in the layout and registers itself as its page listener. It then loads a destination index page
 * carrying the user's token and turns on pull-to-refresh. Back presses go to the web page, and the
 * page callbacks do nothing.
 */
package club.cynotor.app.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.R;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.AppContext;
import club.cynotor.app.core.ui.web.WebFragment;

public class DestinationFragment extends BaseTabFragment implements WebFragment.PageListener{

    public static String URL_KEY = "open_url";

    private WebFragment webFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vg_tab_destination, container, false);

        webFragment = (WebFragment)getChildFragmentManager().findFragmentById(R.id.web_fragment);
        webFragment.setListener(this);
        // Both URLs carry the same token and city query. ApiUrls.isEnabled() decides whether the
        // HTTPS or the HTTP form is loaded.
        String httpsUrl = "https://user.travel-portal.example/?from=android#/destinationIndex?token=" +
                AppContext.getToken() + "&cityID=284";
        String httpUrl = "http://travel-portal.example/#/destinationIndex?token=" + AppContext.getToken() + "&cityID=284";
        webFragment.loadUrl(ApiUrls.isEnabled() ? httpsUrl : httpUrl);
        webFragment.setRefreshEnabled(true);
        return view;
    }

    @Override
    public boolean canGoBack() {
        // Returns whatever the web fragment's goBack reports.
        return webFragment.goBack();
    }

    @Override
    public void onPageFinished(String requestUrl) {

    }

    @Override
    public void onTitleReceived(String title) {

    }

    @Override
    public boolean shouldOverrideUrl(String requestUrl) {
        return false;
    }
}
