/*
 * Stand-in for the AMap SDK's MarkerOptions.
 */
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    /**
     * The flag is ignored, unlike AMap, where a flat marker lies on the map.
     */
    public MarkerOptions setFlat(boolean flat) {
        return this;
    }

    /** The stand-in shows no info windows. */
    public MarkerOptions infoWindowEnable(boolean enable) {
        return this;
    }
}
