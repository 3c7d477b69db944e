/*
 * Stand-in for the AMap search SDK's RouteSearch (AMap's route servers can't be had): a walking
 * route is the straight line between its ends, walked at 1.2 m/s; its start and target points
 * are given back as asked, to 6 decimals. The answer comes on the main thread with code 1000.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;

import java.util.Arrays;
import java.util.Collections;

public class RouteSearch {
    private static final double WALKING_SPEED = 1.2;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int code);

        void onDriveRouteSearched(DriveRouteResult result, int code);

        void onWalkRouteSearched(WalkRouteResult result, int code);

        void onRideRouteSearched(RideRouteResult result, int code);
    }

    public static class FromAndTo {
        final LatLonPoint from;
        final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class WalkRouteQuery {
        final FromAndTo fromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
        }
    }

    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint start = round6(query.fromAndTo.from);
        LatLonPoint target = round6(query.fromAndTo.to);
        float distance = PoiData.distance(start, target);
        WalkPath path = new WalkPath(distance, Math.round(distance / WALKING_SPEED), Arrays.asList(start, target));
        final WalkRouteResult result = new WalkRouteResult(Collections.singletonList(path), start, target);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onWalkRouteSearched(result, 1000);
                }
            }
        });
    }

    private static LatLonPoint round6(LatLonPoint point) {
        return new LatLonPoint(Math.round(point.getLatitude() * 1e6) / 1e6, Math.round(point.getLongitude() * 1e6) / 1e6);
    }
}
