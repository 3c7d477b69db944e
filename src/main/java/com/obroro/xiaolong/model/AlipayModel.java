/*
 * Maps the identity-verification response. fastjson fills the public data field, and
 * R1_Certification holds the user status after verification.
 */
package com.obroro.xiaolong.model;

/**
 * 实名认证的返回
 */
public class AlipayModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 认证后的用户状态 */
        public String R1_Certification;

        public String getR1_Certification() {
            return R1_Certification;
        }
    }
}
