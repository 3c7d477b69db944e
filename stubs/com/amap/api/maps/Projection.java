/*
 * Stand-in for the AMap SDK's Projection: Web Mercator between map points and the view's pixels,
 * 256 density-independent pixels for the world at zoom 0.
 */
package com.amap.api.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    static PointF world(LatLng latLng, double size) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latLng.latitude))));
        double x = (latLng.longitude + 180) / 360 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new PointF((float) x, (float) y);
    }

    /**
     * The camera's bearing and tilt are ignored here, unlike AMap, whose projection follows a
     * rotated or tilted view.
     */
    public Point toScreenLocation(LatLng latLng) {
        double size = worldSize(camera.zoom, density);
        PointF center = world(camera.target, size);
        PointF point = world(latLng, size);
        return new Point(Math.round(point.x - center.x + width / 2f), Math.round(point.y - center.y + height / 2f));
    }

    public LatLng fromScreenLocation(Point point) {
        double size = worldSize(camera.zoom, density);
        PointF center = world(camera.target, size);
        double x = center.x + point.x - width / 2.0;
        double y = center.y + point.y - height / 2.0;
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }

    /** Metres that one pixel spans at the camera's target. */
    public float toMapLenWithWin(int pixels) {
        double metresPerPixel = 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(camera.target.latitude))
                / worldSize(camera.zoom, density);
        return (float) (pixels * metresPerPixel);
    }
}
