/*
 * Maps the checkLock response. R1_Status is a primitive int, so a missing field reads as 0, which
 * is not the open value 1.
 */
package com.obroro.xiaolong.model;

public class LockStatusModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /** 1 表示锁已打开 */
        public int R1_Status;

        public int getR1_Status() {
            return R1_Status;
        }
    }
}
