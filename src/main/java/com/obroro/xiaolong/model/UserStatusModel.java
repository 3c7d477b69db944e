/*
 * Deposit and verification state of the account. R2_RefundType only qualifies status "1". All
 * three values, the balance included, are strings and must be compared with equals.
 */
package com.obroro.xiaolong.model;

public class UserStatusModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 1 未交押金或已退押金，2 待实名认证，3 已认证 */
        public String R1_Status;
        /** 状态为 1 时：1 未交押金，2 退款中，3 押金已退 */
        public String R2_RefundType;
        public String R3_Balance;

        public String getR1_Status() {
            return R1_Status;
        }

        public String getR2_RefundType() {
            return R2_RefundType;
        }

        public String getR3_Balance() {
            return R3_Balance;
        }
    }
}
