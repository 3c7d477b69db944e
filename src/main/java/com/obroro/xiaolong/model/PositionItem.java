/*
 * Immutable point whose latitue and longitude are fixed in the constructor. Being Serializable, it
 * can be stored with ACache.put or put in an Intent extra.
 */
package com.obroro.xiaolong.model;

import java.io.Serializable;

/**
 * 搜索选中的地点（GCJ-02）
 */
public class PositionItem implements Serializable {
    private final double latitue;
    private final double longitude;

    public PositionItem(double latitue, double longitude) {
        this.latitue = latitue;
        this.longitude = longitude;
    }

    public double getLatitue() {
        return latitue;
    }

    public double getLongitude() {
        return longitude;
    }
}
