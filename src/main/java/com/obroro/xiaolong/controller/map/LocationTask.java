/*
 * Wraps an AMap location client. The constructor registers this object as the client's listener,
 * startLocate or startSingleLocate sets the mode and starts locating, and each successful fix is
 * copied into a PositionEntity and passed to the listener. Only onLocationGet is called from here.
 * onDestroy releases the client, so stopLocate and onDestroy end its use.
 */
package com.obroro.xiaolong.controller.map;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obroro.xiaolong.model.PositionEntity;

/**
 * 定位：startLocate 持续定位，startSingleLocate 单次定位，结果为 GCJ-02 坐标
 */
public class LocationTask implements AMapLocationListener {
    /**
     * Milliseconds between fixes in continuous mode.
     */
    private static final long INTERVAL = 2000;
    private final AMapLocationClient mLocationClient;
    private OnLocationGetListener mOnLocationGetListener;

    public LocationTask(Context context) {
        mLocationClient = new AMapLocationClient(context);
        mLocationClient.setLocationListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        mOnLocationGetListener = listener;
    }

    public void startLocate() {
        // The option must be set before startLocation, because it decides between one fix and
        // repeated fixes.
        mLocationClient.setLocationOption(new AMapLocationClientOption().setOnceLocation(false).setInterval(INTERVAL));
        mLocationClient.startLocation();
    }

    public void startSingleLocate() {
        mLocationClient.setLocationOption(new AMapLocationClientOption().setOnceLocation(true));
        mLocationClient.startLocation();
    }

    public void stopLocate() {
        mLocationClient.stopLocation();
    }

    public void onDestroy() {
        mLocationClient.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Failed fixes, and fixes that arrive before a listener is set, are dropped silently, so
        // the listener hears nothing on error.
        if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS || mOnLocationGetListener == null) {
            return;
        }
        PositionEntity entity = new PositionEntity();
        entity.latitue = location.getLatitude();
        entity.longitude = location.getLongitude();
        entity.address = location.getAddress();
        entity.accuracy = location.getAccuracy();
        mOnLocationGetListener.onLocationGet(entity);
    }
}
