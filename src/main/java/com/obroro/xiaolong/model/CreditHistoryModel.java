/*
 * Maps one page of credit history from myCreditHistory. data holds a page object and a list of
 * entries, each with a remark, a time in seconds, and a type that decides whether scorc is added
 * or deducted.
 */
package com.obroro.xiaolong.model;

import java.util.List;

public class CreditHistoryModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public Page page;
        public List<R1_CreditList> R1_CreditList;

        public Page getPage() {
            return page;
        }

        public List<R1_CreditList> getR1_CreditList() {
            return R1_CreditList;
        }

        public static class R1_CreditList {
            public String remark;
            /** 时间（秒） */
            public String time;
            /** "1" 加分，其他为减分 */
            public String type;
            /**
             * The score amount as text, with its sign taken from type: type "1" with scorc "5"
             * means a gain of 5.
             */
            public String scorc;

            public String getRemark() {
                return remark;
            }

            public String getTime() {
                return time;
            }

            public String getType() {
                return type;
            }

            public String getScorc() {
                return scorc;
            }
        }
    }
}
