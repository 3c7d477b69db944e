/*
 * Stand-in for the AMap search SDK's GeocodeSearch (AMap's servers can't be had): reverse
 * geocoding answers, on the main thread with code 1000, the address of the nearest place of the
 * POI data file within the query's radius, or "" when there is none.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        PoiItem place = PoiData.nearest(query.getPoint(), query.getRadius());
        final RegeocodeAddress address = new RegeocodeAddress(place == null ? "" : place.getSnippet() + place.getTitle());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(new RegeocodeResult(query, address), 1000);
                }
            }
        });
    }
}
