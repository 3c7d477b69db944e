/*
 * Converts a map point back to GPS coordinates. It inverts the forward GPS-to-GCJ-02 conversion of
 * the AMap converter by fixed-point iteration.
 */
package com.obroro.xiaolong.util;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

/**
 * GCJ-02（地图坐标）转 WGS-84（GPS 坐标）
 */
public class GCJ2WGS {

    /**
     * 反推 GPS 坐标：反复用 GPS 转 GCJ-02 的偏移修正，直到误差小于约 1 毫米
     */
    public LatLng delta(double lat, double lon) {
        CoordinateConverter converter = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS);
        double wgsLat = lat;
        double wgsLon = lon;
        // At most ten rounds run. Each round shifts the guess by the error the forward conversion
        // produced. The loop stops early once both errors fall under 1e-8 degrees.
        for (int i = 0; i < 10; i++) {
            LatLng gcj = converter.coord(new LatLng(wgsLat, wgsLon)).convert();
            double dLat = gcj.latitude - lat;
            double dLon = gcj.longitude - lon;
            // This converges because the offset changes slowly with position, so shifting by the
            // current error lands close to the true GPS point.
            wgsLat -= dLat;
            wgsLon -= dLon;
            if (Math.abs(dLat) < 1e-8 && Math.abs(dLon) < 1e-8) {
                break;
            }
        }
        return new LatLng(wgsLat, wgsLon);
    }
}
