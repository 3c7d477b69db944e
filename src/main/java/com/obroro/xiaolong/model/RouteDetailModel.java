/*
 * Details of one finished ride: phone, bike number, time, cost, distance, saved carbon and the
 * track as a list of points. Data and its R7_Locations elements are both Serializable, so the
 * whole record, track included, can go into an Intent extra or ACache in one piece.
 */
package com.obroro.xiaolong.model;

import java.io.Serializable;
import java.util.List;

public class RouteDetailModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        public String R1_Phone;
        public String R2_biekNo;
        public String R3_RideTime;
        public String R4_Expense;
        public String R5_Distance;
        public String R6_Save;
        /** 骑行轨迹（WGS-84） */
        public List<R7_Locations> R7_Locations;

        public String getR1_Phone() {
            return R1_Phone;
        }

        public String getR2_biekNo() {
            return R2_biekNo;
        }

        public String getR3_RideTime() {
            return R3_RideTime;
        }

        public String getR4_Expense() {
            return R4_Expense;
        }

        public String getR5_Distance() {
            return R5_Distance;
        }

        public String getR6_Save() {
            return R6_Save;
        }

        public List<R7_Locations> getR7_Locations() {
            return R7_Locations;
        }

        /**
         * These points are WGS-84, unlike the GCJ-02 map coordinates used elsewhere, so drawing
         * them on the map needs a conversion first.
         */
        public static class R7_Locations implements Serializable {
            public double latitude;
            public double longitude;

            public double getLatitude() {
                return latitude;
            }

            public double getLongitude() {
                return longitude;
            }
        }
    }
}
