/*
 * Bikes near a point. Data wraps a list of R1_BikeList entries, and each entry carries a bike
 * number, a position, a gift flag, a destination list and power. All of them are read through
 * plain getters.
 */
package com.obroro.xiaolong.model;

import java.util.List;

public class NearbyBikeModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Stays null unless the response fills it, so check it before iterating.
         */
        public List<R1_BikeList> R1_BikeList;

        public List<R1_BikeList> getR1_BikeList() {
            return R1_BikeList;
        }

        public static class R1_BikeList {
            public String bikeNo;
            /** GCJ-02 坐标 */
            public double latitude;
            /**
             * Both coordinates are primitives and default to 0.0 when not filled. That cannot be
             * told apart from a real point at 0,0.
             */
            public double longitude;
            /** "0" 表示没有红包 */
            public String hasGift;
            /** 目的地编号，以逗号分隔，如 "1,3" */
            public String destination;
            public String power;

            public String getBikeNo() {
                return bikeNo;
            }

            public double getLatitude() {
                return latitude;
            }

            public double getLongitude() {
                return longitude;
            }

            public String getHasGift() {
                return hasGift;
            }

            public String getDestination() {
                return destination;
            }

            public String getPower() {
                return power;
            }
        }
    }
}
