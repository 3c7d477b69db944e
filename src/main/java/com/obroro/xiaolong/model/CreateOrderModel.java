/*
 * Maps the createOrder response. RechargeActivity passes R1_OrderInfo to the chosen payment SDK
 * and keeps R2_OrderNo for its later checkOrder call.
 */
package com.obroro.xiaolong.model;

public class CreateOrderModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 支付宝的订单串，或微信支付参数的 JSON（WXPayModel） */
        public String R1_OrderInfo;
        public String R2_OrderNo;

        public String getR1_OrderInfo() {
            return R1_OrderInfo;
        }

        public String getR2_OrderNo() {
            return R2_OrderNo;
        }
    }
}
