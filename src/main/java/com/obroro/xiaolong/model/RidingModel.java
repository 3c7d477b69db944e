/*
 * Live state of a ride. Distance, minutes, cost and saved carbon come as display strings.
 * R5_Status is an int, and callers compare it with 1 to tell whether the ride is still going.
 */
package com.obroro.xiaolong.model;

public class RidingModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 骑行距离（米） */
        public String R1_Distance;
        /** 骑行时间（分） */
        public String R2_RideTime;
        /** 费用（元） */
        public String R3_RideCost;
        /** 节省碳排量（克） */
        public String R4_Save;
        /** 1 骑行中，其他值为已结束 */
        public int R5_Status;
        public String R6_BikeNo;

        public String getR1_Distance() {
            return R1_Distance;
        }

        public String getR2_RideTime() {
            return R2_RideTime;
        }

        public String getR3_RideCost() {
            return R3_RideCost;
        }

        public String getR4_Save() {
            return R4_Save;
        }

        /**
         * Returns 0 when the field was never filled. Because only 1 means riding, 0 reads as a
         * finished ride.
         */
        public int getR5_Status() {
            return R5_Status;
        }

        public String getR6_BikeNo() {
            return R6_BikeNo;
        }
    }
}
