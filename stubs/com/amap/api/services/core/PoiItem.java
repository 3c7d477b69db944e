/*
 * Stand-in for the AMap search SDK's PoiItem: a place from the POI data file.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final LatLonPoint point;
    private final String title;
    private final String snippet;
    private final String typeDes;
    private final String cityName;

    public PoiItem(LatLonPoint point, String title, String snippet, String typeDes, String cityName) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
        this.typeDes = typeDes;
        this.cityName = cityName;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public String getTypeDes() {
        return typeDes;
    }

    public String getCityName() {
        return cityName;
    }
}
