/*
 * Maps the unlocking response. R1_Denumber has the same name as the denumber form field that
 * ApiHelper.checkLock sends.
 */
package com.obroro.xiaolong.model;

public class LockModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 车锁设备号 */
        public String R1_Denumber;

        public String getR1_Denumber() {
            return R1_Denumber;
        }
    }
}
