/*
 * Part of the AMap search stand-in: the places that search, reverse geocoding and location answer
 * from, read once from stubs/amap-pois.json (GCJ-02 points).
 */
package com.amap.api.services.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class PoiData {
    private static List<PoiItem> places;

    public static synchronized List<PoiItem> all() {
        if (places == null) {
            places = new ArrayList<>();
            try {
                String text = new String(Files.readAllBytes(new File("stubs/amap-pois.json").toPath()), StandardCharsets.UTF_8);
                for (Object item : JSON.parseArray(text)) {
                    JSONObject place = (JSONObject) item;
                    places.add(new PoiItem(new LatLonPoint(place.getDoubleValue("latitude"), place.getDoubleValue("longitude")),
                            place.getString("name"), place.getString("address"), place.getString("type"),
                            place.getString("city")));
                }
            } catch (IOException e) {
                throw new IllegalStateException("POI data file missing", e);
            }
        }
        return places;
    }

    public static float distance(LatLonPoint a, LatLonPoint b) {
        return AMapUtils.calculateLineDistance(new LatLng(a.getLatitude(), a.getLongitude()),
                new LatLng(b.getLatitude(), b.getLongitude()));
    }

    /** The place nearest to the point within the radius, or null. */
    public static PoiItem nearest(LatLonPoint point, float radius) {
        PoiItem best = null;
        float bestDistance = radius;
        for (PoiItem place : all()) {
            float d = distance(point, place.getLatLonPoint());
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }
}
