/*
 * Stand-in for the AMap SDK's UiSettings: the gesture and control switches.
 */
package com.amap.api.maps;

public final class UiSettings {
    private boolean tiltGesturesEnabled = true;
    private boolean zoomControlsEnabled = true;
    private boolean rotateGesturesEnabled = true;

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
