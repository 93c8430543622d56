/*
 * Wraps the travel site search and recommendation endpoints. Search comes in two forms with the
 * same query parameters: one sends through AppApiClient with a response callback and returns a
 * Call, the other runs an ApiRequest through a RequestSender with an ItemList and returns a
 * Callback. Recommendation exists only in the second form.
 */
package club.cynotor.app.core.api;

import okhttp3.Call;
import club.cynotor.app.core.config.ApiUrls;
import club.cynotor.app.core.runtime.model.ItemList;
import club.cynotor.app.core.runtime.net.ApiRequest;
import club.cynotor.app.core.runtime.net.AppApiClient;
import club.cynotor.app.core.runtime.net.RequestSender;
import club.cynotor.base.callback.Callback;
import club.cynotor.base.net.ApiCallbacks;
import club.cynotor.base.net.Params;

public class TravelSiteApi {

    /**
     * 搜索景点
     */
    public static Call searchTravelSites(String key, double lat, double lng, int offset, ApiCallbacks.ResponseCallback callback) {

        // Page size is fixed at 20 and callers page by advancing offset; offset 40 asks for the
        // third page.
        final int limit = 20;
        Params params = new Params("key", key);
        params.addDouble("lat", lat);
        params.addDouble("lng", lng);
        params.addInt("offset", offset);
        params.addInt("limit", limit);

        return AppApiClient.getInstance().get(ApiUrls.buildUrl("/content/travel_site/search"), params, callback);

    }


    /**
     * 搜索景点
     */
    public static Callback searchTravelSitesAsync(String key, double lat, double lng, int offset, RequestSender sender) {

        final int limit = 20;
        Params params = new Params("key", key);
        params.addDouble("lat", lat);
        params.addDouble("lng", lng);
        params.addInt("offset", offset);
        params.addInt("limit", limit);

        // A new ItemList, built with a null argument, is handed to execute on each call, unlike
        // the no-argument one used for recommendations.
        return new ApiRequest().execute(ApiUrls.buildUrl("/content/travel_site/search"), params, sender, new ItemList(null));

    }

    /***
     * 获取推荐的景点
     */
    public static Callback recommendTravelSites(String name, double lat, double lng, RequestSender sender) {

        // No offset or limit is sent, so recommendation is a single unpaged request keyed by city
        // name and position.
        Params params = Params.obtain();
        params.put("city_name", name);
        params.addDouble("lat", lat);
        params.addDouble("lng", lng);

        return new ApiRequest().execute(ApiUrls.buildUrl("/content/travel_site/recommend"), params, sender, new ItemList());

    }


}
