/*
 * Wraps the AMap location client as a process-wide singleton. The constructor builds one client
 * with continuous, address-returning options, startLocating and stopLocating start and stop it,
 * and each fix arrives in onLocationChanged. Successful fixes are copied into one reused
 * LocationInfo and passed to the current callback, and failures are turned into the app's own
 * error codes. onEvent destroys the client and clears the singleton, so the next getInstance
 * builds a fresh service.
 */
package club.cynotor.app.core.location.provider;

import club.cynotor.app.core.location.api.LocationCallback;
import club.cynotor.app.core.location.api.LocationInfo;
import club.cynotor.app.core.location.api.LocationService;

import club.cynotor.base.AppContext;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Desc: The location service implemented by Amap.
 */

public class AmapLocationService extends LocationService implements AMapLocationListener {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AmapLocationService instance;

    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    private LocationCallback callback;

    /**
     * Created on the first successful fix and overwritten by each later one, so a callback that
     * keeps the reference sees it change.
     */
    private LocationInfo locationInfo;

    public static AmapLocationService getInstance() {
        if (instance ==  null) {
            synchronized (AmapLocationService.class) {
                if (instance == null) {
                    instance = new AmapLocationService();
                }
            }
        }
        return instance;
    }

    private AmapLocationService() {
        // The client is built with the application context from AppContext.
        locationClient = new AMapLocationClient(AppContext.getContext());
        initOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(this);
    }

    private void initOption() {
        locationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式。
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setGpsFirst(false);
        //设置网络请求超时时间
        locationOption.setHttpTimeOut(30000);
        //设置定位间隔
        locationOption.setInterval(3000);
        //设置是否返回地址信息
        locationOption.setNeedAddress(true);
        //设置是否只定位一次
        locationOption.setOnceLocation(false);
        locationOption.setOnceLocationLatest(false);
        // This is a static setter, so the protocol applies to the AMap client class as a whole,
        // not only to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //设置是否使用传感器
        locationOption.setSensorEnable(false);
        //设置是否开启wifi扫描
        locationOption.setWifiScan(true);
        //设置是否开启定位缓存机制
        locationOption.setLocationCacheEnable(true);
    }

    @Override
    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent() {
        if (instance != null) {
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(this);
            locationClient.onDestroy();
            instance = null;
        }
    }

    @Override
    public void startLocating() {
        // Reapplies the option object built in initOption before every start.
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void stopLocating() {
        locationClient.stopLocation();
        // Clearing the callback makes onLocationChanged ignore any fix that still arrives after
        // stopping.
        this.callback = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // With no callback set, the fix is dropped and locationInfo is left unchanged.
        if (callback != null) {
            int errorCode = amapLocation.getErrorCode();
            // Location Success.
            if (errorCode == 0) {
                if (locationInfo == null) {
                    locationInfo = new LocationInfo();
                }
                locationInfo.address = amapLocation.getAddress();
                locationInfo.country = amapLocation.getCountry();
                locationInfo.province = amapLocation.getProvince();
                locationInfo.city = amapLocation.getCity();
                locationInfo.district = amapLocation.getDistrict();
                locationInfo.street = amapLocation.getStreet();
                locationInfo.latitude = amapLocation.getLatitude();
                locationInfo.longitude = amapLocation.getLongitude();
                locationInfo.altitude = amapLocation.getAltitude();
                locationInfo.speed = amapLocation.getSpeed();
                locationInfo.accuracy = amapLocation.getAccuracy();
                locationInfo.bearing = amapLocation.getBearing();
                callback.onLocation(locationInfo);
            }
            // Location Failed.
            else {
                // Non-zero SDK codes are translated through this fixed table, and any code not
                // listed is reported as 5.
                if (errorCode == 12) {
                    callback.onLocationFailed(2);
                } else if (errorCode == 9) {
                    callback.onLocationFailed(1);
                } else if (errorCode == 4) {
                    callback.onLocationFailed(3);
                } else if (errorCode == 6) {
                    callback.onLocationFailed(-1);
                } else if (errorCode == 10) {
                    callback.onLocationFailed(4);
                } else {
                    callback.onLocationFailed(5);
                }
            }
        }
    }
}
