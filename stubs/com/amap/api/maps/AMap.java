/*
 * Stand-in for the AMap SDK's AMap controller (the served SDK is a native renderer bound to AMap's
 * servers). It keeps its markers, circles, lines and camera, and fires its listeners: map loaded
 * once after the view's first onResume, camera change on every camera move, marker click when
 * the view is tapped on a clickable marker.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    private static final float MAX_ZOOM = 19;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.908692, 116.397477), 10, 0, 0);
    private OnMapLoadedListener onMapLoadedListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        onMapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    /** The markers on the map now. */
    public List<Marker> getMapScreenMarkers() {
        // This stub returns every marker added, in adding order, whether on screen or not, while
        // the SDK gives only the markers in the visible area.
        return new ArrayList<>(markers);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    /**
     * The move is instant in this stub, with no animation: onCameraChange and onCameraChangeFinish
     * fire back to back on the calling thread.
     */
    public void animateCamera(CameraUpdate update) {
        if (update.position != null) {
            moveTo(update.position);
            return;
        }
        LatLngBounds bounds = update.bounds;
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        float zoom = camera.zoom;
        float density = view.getResources().getDisplayMetrics().density;
        PointF sw = Projection.world(bounds.southwest, Projection.worldSize(0, density));
        PointF ne = Projection.world(bounds.northeast, Projection.worldSize(0, density));
        int padding = update.padding;
        if (2 * padding >= Math.min(view.getWidth(), view.getHeight())) {
            // a padding that leaves no room is limited to a quarter of the view's smaller side
            padding = Math.min(view.getWidth(), view.getHeight()) / 4;
        }
        int roomX = view.getWidth() - 2 * padding;
        int roomY = view.getHeight() - 2 * padding;
        if (roomX > 0 && roomY > 0) {
            double spanX = Math.max(1e-9, ne.x - sw.x);
            double spanY = Math.max(1e-9, sw.y - ne.y);
            // The fitted zoom is floored to a whole level in this stub and capped at 19.
            zoom = (float) Math.min(MAX_ZOOM, Math.floor(Math.log(Math.min(roomX / spanX, roomY / spanY)) / Math.log(2)));
        }
        moveTo(new CameraPosition(center, zoom, 0, 0));
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        invalidate();
    }

    public void invalidate() {
        view.postInvalidate();
    }

    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        invalidate();
    }

    void moveTo(CameraPosition position) {
        camera = position;
        invalidate();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(position);
            onCameraChangeListener.onCameraChangeFinish(position);
        }
    }

    void loaded() {
        if (onMapLoadedListener != null) {
            onMapLoadedListener.onMapLoaded();
        }
    }

    /** A tap at (x, y): the topmost clickable marker whose image holds the point is clicked. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible() || !marker.isClickable()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            float slop = 24 * view.getResources().getDisplayMetrics().density;
            if (Math.abs(p.x - x) <= slop && y <= p.y + slop && y >= p.y - 2 * slop) {
                if (onMarkerClickListener != null) {
                    // The listener's return value is ignored in this stub, so returning false does
                    // not bring the SDK's default marker handling.
                    onMarkerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}
