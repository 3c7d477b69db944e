/*
 * Stand-in for the AMap SDK's BitmapDescriptor: a marker's image, as a bitmap or a drawable
 * resource that the map view decodes when it draws.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
