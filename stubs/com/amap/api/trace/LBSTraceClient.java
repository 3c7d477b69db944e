/*
 * Stand-in for the AMap trace SDK's LBSTraceClient (trace correction runs on AMap's servers):
 * the points are converted from GPS (coordinate type 1) to GCJ-02 and reported finished, with the
 * length of the line in metres; an empty trace fails.
 */
package com.amap.api.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class LBSTraceClient {
    public static final int TYPE_GPS = 1;

    public LBSTraceClient(Context context) {
    }

    public void queryProcessedTrace(final int lineId, List<TraceLocation> locations, int coordType,
                                    final TraceListener listener) {
        final List<LatLng> points = new ArrayList<>();
        CoordinateConverter converter = new CoordinateConverter(null);
        if (coordType == TYPE_GPS) {
            converter.from(CoordinateConverter.CoordType.GPS);
        }
        int metres = 0;
        for (TraceLocation location : locations) {
            LatLng point = converter.coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
            if (!points.isEmpty()) {
                metres += Math.round(AMapUtils.calculateLineDistance(points.get(points.size() - 1), point));
            }
            points.add(point);
        }
        final int distance = metres;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (points.isEmpty()) {
                    listener.onRequestFailed(lineId, "empty trace");
                } else {
                    listener.onFinished(lineId, points, distance, 0);
                }
            }
        });
    }
}
