/*
 * Stand-in for the AMap SDK's UiSettings. The stand-in's map only pans and takes taps, so the
 * switches for tilting, zoom controls and rotating have nothing to change.
 */
package com.amap.api.maps;

public final class UiSettings {

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
