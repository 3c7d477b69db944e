/*
 * Reservation reply. The deadline is a boxed Long, so it stays null unless filled and must be
 * checked before unboxing.
 */
package com.obroro.xiaolong.model;

public class ReserveModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 预约截止时间（秒） */
        public Long R1_Timestamp;

        public Long getR1_Timestamp() {
            return R1_Timestamp;
        }
    }
}
