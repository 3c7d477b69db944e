package com.obroro.xiaolong;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.xiaolong.controller.main.MainActivity_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers for the map screen: the app started as a user starts it, a GPS fix from the
 * device, and taps and drags on the map.
 */
public final class MapScreen {
    /** A GPS (WGS-84) fix in Shenzhen's Futian district, among the stand-in's bikes. */
    public static final double FIX_LATITUDE = 22.543410;
    public static final double FIX_LONGITUDE = 114.049660;

    private MapScreen() {
    }

    /** Starts the app on the map, gives it a fix, and waits until the bikes around are shown. */
    public static ActivityController<MainActivity_> open() throws Exception {
        TestBackend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        fix(controller.get(), FIX_LATITUDE, FIX_LONGITUDE);
        final MapView map = map(controller.get());
        TestBackend.waitFor(() -> bike(map, "0755000001") != null);
        return controller;
    }

    public static void fix(Context context, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    public static MapView map(MainActivity_ activity) {
        return activity.findViewById(R.id.map);
    }

    /** The map's marker with that title, or null. */
    public static Marker bike(MapView map, String title) {
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    public static void tap(MapView map, LatLng point) {
        Point p = map.getMap().getProjection().toScreenLocation(point);
        touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(map, MotionEvent.ACTION_UP, p.x, p.y);
    }

    public static void drag(MapView map, int dx, int dy) {
        int x = map.getWidth() / 2;
        int y = map.getHeight() / 2;
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(MapView map, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
    }
}
