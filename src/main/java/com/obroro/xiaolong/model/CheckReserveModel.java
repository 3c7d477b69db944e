/*
 * Maps the checkReserve response. The coordinates arrive as strings and must be parsed before use.
 * The deadline is a boxed Long that stays null when the response leaves it out.
 */
package com.obroro.xiaolong.model;

public class CheckReserveModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public String R2_Latitude;
        public String R3_Longitude;
        /** 预约截止时间（秒） */
        public Long R4_Timestamp;

        public String getR2_Latitude() {
            return R2_Latitude;
        }

        public String getR3_Longitude() {
            return R3_Longitude;
        }

        public Long getR4_Timestamp() {
            return R4_Timestamp;
        }
    }
}
