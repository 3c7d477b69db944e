/*
 * Result of ending a ride. Data carries the fare, ride time, route id, gift amount, balance,
 * return position, gift destinations, range and coupon. Except for the position, every value
 * arrives as a string, so callers parse the amounts and the range before computing with them.
 */
package com.obroro.xiaolong.model;

public class RideFinishModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public String R1_Amount;
        public String R2_RideTime;
        public String R3_RouteId;
        /** 红包金额，"0" 表示没有红包 */
        public String R4_Gift;
        public String R5_Balance;
        /** 还车位置（GCJ-02），红包在其周边 R8_Range 米内的目的地领取 */
        public Position R6_Position;
        /** 目的地编号，以逗号分隔 */
        public String R7_Destination;
        /**
         * Range is a string and has to be parsed to a number before it is used as a distance
         * around R6_Position.
         */
        public String R8_Range;
        /** 使用的优惠券，没有时为 null */
        public String tickInfo;

        public String getR1_Amount() {
            return R1_Amount;
        }

        public String getR2_RideTime() {
            return R2_RideTime;
        }

        public String getR3_RouteId() {
            return R3_RouteId;
        }

        public String getR4_Gift() {
            return R4_Gift;
        }

        public String getR5_Balance() {
            return R5_Balance;
        }

        public Position getR6_Position() {
            return R6_Position;
        }

        public String getR7_Destination() {
            return R7_Destination;
        }

        public String getR8_Range() {
            return R8_Range;
        }

        public String getTickInfo() {
            return tickInfo;
        }
    }

    /**
     * Holds the GCJ-02 return point for R6_Position. Both doubles default to 0.0 when not filled.
     */
    public static class Position {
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
