/*
 * Maps the Login response: user id, access token, user status and deposit amount. RefundActivity
 * compares cache key "0" with "1" and refund_type with "3" to decide whether the deposit has been
 * refunded.
 */
package com.obroro.xiaolong.model;

public class LoginModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public String R1_UserId;
        public String R2_AccessToken;
        /** 用户状态，缓存在键 "0" 下 */
        public String R3_Certification;
        /** 押金金额 */
        public String R4_Foregift;

        public String getR1_UserId() {
            return R1_UserId;
        }

        public String getR2_AccessToken() {
            return R2_AccessToken;
        }

        public String getR3_Certification() {
            return R3_Certification;
        }

        public String getR4_Foregift() {
            return R4_Foregift;
        }
    }
}
