/*
 * Mutable holder whose public fields are assigned directly, with no getters.
 */
package com.obroro.xiaolong.model;

/**
 * 一次定位或逆地理编码的结果（GCJ-02）
 */
public class PositionEntity {
    public double latitue;
    public double longitude;
    public String address;
    public double accuracy;
}
