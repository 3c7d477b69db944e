/*
 * An immutable value for one bike on the map, holding its number, its AMap LatLng position, a gift
 * flag, a destination list and a power string.
 */
package com.obroro.xiaolong.model;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * 地图上的一辆单车
 */
public class Bike {
    private final String bikeNo;
    private final LatLng position;
    private final boolean hasGift;
    private final List<String> destination;
    private final String power;

    public Bike(String bikeNo, LatLng position, boolean hasGift, List<String> destination, String power) {
        this.bikeNo = bikeNo;
        this.position = position;
        this.hasGift = hasGift;
        // The list reference is stored as passed, so later changes to the caller's list are
        // visible through this Bike.
        this.destination = destination;
        this.power = power;
    }

    public String getBikeNo() {
        return bikeNo;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isHasGift() {
        return hasGift;
    }
}
