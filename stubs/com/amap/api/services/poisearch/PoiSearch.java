/*
 * Stand-in for the AMap search SDK's PoiSearch (AMap's search servers can't be had): it answers
 * from the POI data file, by keyword (in the name or address), type ("a|b" for either), city
 * and circular bound, a page at a time, with code 1000, on the main thread.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiData;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoiSearch {
    public static final int SUCCESS = 1000;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        final String keyword;
        final String type;
        final String city;
        int pageSize = 20;
        int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        final ArrayList<PoiItem> found = new ArrayList<>();
        List<String> types = TextUtils.isEmpty(query.type) ? null : Arrays.asList(query.type.split("\\|"));
        for (PoiItem place : PoiData.all()) {
            if (!TextUtils.isEmpty(query.keyword) && !place.getTitle().contains(query.keyword)
                    && !place.getSnippet().contains(query.keyword)) {
                continue;
            }
            if (types != null && !types.contains(place.getTypeDes())) {
                continue;
            }
            // The city must equal the place's city name exactly, whereas AMap also takes a city
            // code or area code here.
            if (!TextUtils.isEmpty(query.city) && !query.city.equals(place.getCityName())) {
                continue;
            }
            if (bound != null && PoiData.distance(bound.center, place.getLatLonPoint()) > bound.radius) {
                continue;
            }
            found.add(place);
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        final ArrayList<PoiItem> page = new ArrayList<>(found.subList(from, Math.min(found.size(), from + query.pageSize)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(new PoiResult(page), SUCCESS);
                }
            }
        });
    }
}
