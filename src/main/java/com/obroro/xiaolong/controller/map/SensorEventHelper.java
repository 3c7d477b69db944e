/*
 * Turns a map marker with the device heading. Register and unregister attach this helper to the
 * orientation sensor, and each reading rotates the marker given to setCurrentMarker.
 */
package com.obroro.xiaolong.controller.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.amap.api.maps.model.Marker;

/**
 * 方向传感器：让定位标记随手机朝向转动
 */
public class SensorEventHelper implements SensorEventListener {
    private final SensorManager mSensorManager;
    private final Sensor mSensor;
    private Marker mMarker;

    public SensorEventHelper(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // May be null on devices without this sensor, and then both register methods do nothing.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void registerSensorListener() {
        if (mSensor != null) {
            // Listening goes on until unRegisterSensorListener, so callers should pair the two
            // calls, for example in resume and pause.
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void unRegisterSensorListener() {
        if (mSensor != null) {
            mSensorManager.unregisterListener(this, mSensor);
        }
    }

    public void setCurrentMarker(Marker marker) {
        mMarker = marker;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mMarker != null) {
            // values[0] is the heading in degrees. The marker is turned by 360 minus it, so a
            // heading of 90 gives 270.
            mMarker.setRotateAngle(360 - event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
