/*
 * Keeps the markers it adds to the map so a new bike list can replace the old one. addBike first
 * removes every tracked marker, then adds one marker per bike.
 */
package com.obroro.xiaolong.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.model.Bike;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图上的单车：每辆车一个以车号为标题的标记，有红包的车用红包图标
 */
public class BikeManager {
    private final AMap mAMap;
    /**
     * Tracks only the markers added here, so clearBike leaves other markers on the map alone.
     */
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    public BikeManager(AMap aMap) {
        mAMap = aMap;
    }

    public void addBike(List<Bike> bikes) {
        // Clearing first means each call shows exactly the given list. An empty list simply
        // removes all bikes from the map.
        clearBike();
        for (Bike bike : bikes) {
            // Anchor (0.5, 1) puts the icon's bottom center on the bike position, so the pin tip
            // marks the spot.
            MarkerOptions options = new MarkerOptions()
                    .position(bike.getPosition())
                    .title(bike.getBikeNo())
                    .anchor(0.5f, 1f)
                    .icon(BitmapDescriptorFactory.fromResource(bike.isHasGift() ? R.drawable.bike_marker_gift
                            : R.drawable.bike_marker));
            mMarkers.add(mAMap.addMarker(options));
        }
    }

    public void clearBike() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }
}
