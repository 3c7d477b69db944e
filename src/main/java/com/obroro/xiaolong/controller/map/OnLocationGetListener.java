/*
 * Callbacks for location results: LocationTask calls onLocationGet and RegeocodeTask calls
 * onRegecodeGet.
 */
package com.obroro.xiaolong.controller.map;

import com.obroro.xiaolong.model.PositionEntity;

/**
 * 定位与逆地理编码的回调
 */
public interface OnLocationGetListener {
    void onLocationGet(PositionEntity entity);

    void onRegecodeGet(PositionEntity entity);
}
