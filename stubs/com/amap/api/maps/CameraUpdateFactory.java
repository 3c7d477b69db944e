/*
 * Stand-in for the AMap SDK's CameraUpdateFactory.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom, 0, 0), null, 0);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding);
    }
}
