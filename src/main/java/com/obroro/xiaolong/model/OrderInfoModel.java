/*
 * Payment order details. Data is Serializable, which lets WXPayEntryActivity put it in an Intent
 * extra for the result screen. The amount and payment time are kept as strings, and callers parse
 * them.
 */
package com.obroro.xiaolong.model;

import java.io.Serializable;

public class OrderInfoModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        public String P2_Amount;
        /** 1 充值，3 押金，7 领养单车 */
        public String P3_PayType;
        /** 支付时间（秒） */
        public String P4_PayTime;

        public String getP2_Amount() {
            return P2_Amount;
        }

        public String getP3_PayType() {
            return P3_PayType;
        }

        public String getP4_PayTime() {
            return P4_PayTime;
        }
    }
}
