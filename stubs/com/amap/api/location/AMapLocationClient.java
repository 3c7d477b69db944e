/*
 * Stand-in for the AMap location SDK's AMapLocationClient. Location is a device: this hands on to
 * Android's LocationManager (GPS), turns each WGS-84 fix into GCJ-02 and adds the address of the
 * nearest place of the POI data file. A once-only request answers from the last known fix when
 * there is one.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class AMapLocationClient {
    private static final float ADDRESS_RADIUS = 500;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationListener platformListener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (option.onceLocation) {
                    stopLocation();
                }
                deliver(fix(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        try {
            // Only Android's GPS provider is used in this stub, with none of the SDK's network
            // positioning, and a once-only request answers at once from the last known fix when
            // there is one.
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (option.onceLocation && last != null) {
                platformListener = null;
                deliver(fix(last));
            } else if (option.onceLocation) {
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, platformListener, Looper.getMainLooper());
            } else {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0, platformListener,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            platformListener = null;
            AMapLocation error = new AMapLocation(LocationManager.GPS_PROVIDER);
            error.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            deliver(error);
        }
    }

    public void stopLocation() {
        if (platformListener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
            platformListener = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private static AMapLocation fix(Location location) {
        LatLng gcj = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
        AMapLocation fix = new AMapLocation(location.getProvider());
        fix.setLatitude(gcj.latitude);
        fix.setLongitude(gcj.longitude);
        fix.setAccuracy(location.getAccuracy());
        fix.setTime(location.getTime());
        // In this stub the address is the snippet then the title of the nearest POI within 500
        // metres, or empty when there is none, rather than an address looked up by the SDK.
        PoiItem place = PoiData.nearest(new LatLonPoint(gcj.latitude, gcj.longitude), ADDRESS_RADIUS);
        fix.setAddress(place == null ? "" : place.getSnippet() + place.getTitle());
        return fix;
    }

    private void deliver(final AMapLocation location) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
