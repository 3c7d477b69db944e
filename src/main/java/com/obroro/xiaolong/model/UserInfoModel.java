/*
 * Account summary. A nested User holds the nickname and image URL, and Data holds balance, saved
 * carbon, credit score and ride count. Data and User are both Serializable, so the record can be
 * cached or passed whole.
 */
package com.obroro.xiaolong.model;

import java.io.Serializable;

public class UserInfoModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data implements Serializable {
        public User R1_User;
        /** 账户余额 */
        public String R2_Money;
        /** 节省碳排量 */
        public String R3_Save;
        /** 信用分 */
        public int R4_Credit;
        /** 骑行次数 */
        public int R5_Riding;

        public User getR1_User() {
            return R1_User;
        }

        public String getR2_Money() {
            return R2_Money;
        }

        /**
         * The one setter in this model. It replaces the balance in place without fetching the
         * whole record again.
         */
        public void setR2_Money(String money) {
            R2_Money = money;
        }

        public String getR3_Save() {
            return R3_Save;
        }

        public int getR4_Credit() {
            return R4_Credit;
        }

        public int getR5_Riding() {
            return R5_Riding;
        }
    }

    public static class User implements Serializable {
        public String nickname;
        public String imageUrl;

        public String getNickname() {
            return nickname;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
