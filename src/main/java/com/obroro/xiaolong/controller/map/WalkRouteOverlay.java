/*
 * Draws a walking route on the map. The constructor builds one point list of start, path points
 * and target. addToMap draws a start marker and a polyline through that list, and zoomToSpan moves
 * the camera to fit it. addToMap calls removeFromMap first, so redrawing, for example with the
 * booked color, replaces the route instead of stacking another one.
 */
package com.obroro.xiaolong.controller.map;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.obroro.xiaolong.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 步行路线图层：起点标记（标题 "起点"）和路线；预约后路线改用预约颜色
 */
public class WalkRouteOverlay {
    private static final int ROUTE_COLOR = Color.parseColor("#3F8EFC");
    private static final int BOOKED_COLOR = Color.parseColor("#FF584B");
    private final AMap mAMap;
    /**
     * Order is start, then each path point, then the target. The polyline follows this order and
     * zoomToSpan fits all of it.
     */
    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private final LatLng mStart;
    private Marker mStartMarker;
    private Polyline mPolyline;

    public WalkRouteOverlay(Context context, AMap aMap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        mAMap = aMap;
        mStart = toLatLng(start);
        mPoints.add(mStart);
        for (LatLonPoint point : path.getPolyline()) {
            mPoints.add(toLatLng(point));
        }
        // The target is appended after the path points, so the line always ends at the target.
        mPoints.add(toLatLng(target));
    }

    public void addToMap(boolean booked) {
        removeFromMap();
        // The marker sits only at the start point; no target marker is drawn here.
        mStartMarker = mAMap.addMarker(new MarkerOptions().position(mStart).title("起点")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.start_position)));
        // booked picks the color; the width is fixed at 12.
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(mPoints).width(12)
                .color(booked ? BOOKED_COLOR : ROUTE_COLOR));
    }

    /**
     * Fields are nulled after removal, so a second call does nothing.
     */
    public void removeFromMap() {
        if (mStartMarker != null) {
            mStartMarker.remove();
            mStartMarker = null;
        }
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }

    /**
     * padding keeps the points away from the view edges while the camera animates to the bounds of
     * all route points.
     */
    public void zoomToSpan(int padding) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : mPoints) {
            builder.include(point);
        }
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    private static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }
}
