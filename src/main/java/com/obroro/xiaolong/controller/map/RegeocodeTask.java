/*
 * Reverse geocodes one point per search call. The query runs asynchronously, and its result comes
 * back through onRegeocodeSearched. That method builds a PositionEntity from the queried point and
 * the formatted address and passes it to onRegecodeGet.
 */
package com.obroro.xiaolong.controller.map;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.obroro.xiaolong.model.PositionEntity;

/**
 * 逆地理编码：回调所查询的坐标本身及其地址
 */
public class RegeocodeTask implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Search radius for the query, sent together with the AMAP coordinate type.
     */
    private static final float SEARCH_RADIUS = 500;
    private final GeocodeSearch mGeocodeSearch;
    private OnLocationGetListener mOnLocationGetListener;

    public RegeocodeTask(Context context) {
        mGeocodeSearch = new GeocodeSearch(context);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        mOnLocationGetListener = listener;
    }

    public void search(double latitude, double longitude) {
        mGeocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latitude, longitude), SEARCH_RADIUS,
                GeocodeSearch.AMAP));
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        // A code other than 1000, a null result or a missing listener drops the result without a
        // callback.
        if (code != 1000 || result == null || mOnLocationGetListener == null) {
            return;
        }
        PositionEntity entity = new PositionEntity();
        // Coordinates come from the query echoed in the result, so they equal what search
        // received. Accuracy is left unset.
        entity.latitue = result.getRegeocodeQuery().getPoint().getLatitude();
        entity.longitude = result.getRegeocodeQuery().getPoint().getLongitude();
        entity.address = result.getRegeocodeAddress().getFormatAddress();
        mOnLocationGetListener.onRegecodeGet(entity);
    }
}
