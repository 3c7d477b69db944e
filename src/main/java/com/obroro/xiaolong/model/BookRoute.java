/*
 * An immutable, Serializable booking record, so it can travel in an Intent extra. The getters
 * return the walking route's start and target coordinates and the booking deadline.
 */
package com.obroro.xiaolong.model;

import java.io.Serializable;

/**
 * 预约记录：单车编号、步行路线的起点和终点，以及预约截止时间（毫秒）
 */
public class BookRoute implements Serializable {
    private final String bikeNo;
    private final double mStartlatitue;
    private final double mStartlongitude;
    private final double mTargetlatitue;
    private final double mTargetlongitude;
    /**
     * The deadline is in milliseconds, while CheckReserveModel.R4_Timestamp is in seconds, so a
     * server value of 1500 would be stored here as 1500000.
     */
    private final long timeStamp;

    public BookRoute(String bikeNo, double startLatitude, double startLongitude, double targetLatitude,
                     double targetLongitude, long timeStamp) {
        this.bikeNo = bikeNo;
        this.mStartlatitue = startLatitude;
        this.mStartlongitude = startLongitude;
        this.mTargetlatitue = targetLatitude;
        this.mTargetlongitude = targetLongitude;
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public double getmStartlatitue() {
        return mStartlatitue;
    }

    public double getmStartlongitude() {
        return mStartlongitude;
    }

    public double getmTargetlatitue() {
        return mTargetlatitue;
    }

    public double getmTargetlongitude() {
        return mTargetlongitude;
    }
}
