/*
 * Reads resultStatus from the map returned by Alipay's payV2. A map containing resultStatus=9000
 * gives "9000", and a null map leaves the value null.
 */
package com.obroro.xiaolong.model;

import java.util.Map;

/**
 * 支付宝 payV2 的返回：resultStatus 为 "9000" 表示支付成功
 */
public class AlipayResultModel {
    private String resultStatus;

    public AlipayResultModel(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
