/*
 * Stand-in for the AMap location SDK's AMapLocationClientOption.
 */
package com.amap.api.location;

public class AMapLocationClientOption {
    boolean onceLocation;
    long interval = 2000;

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }
}
