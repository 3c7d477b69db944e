/*
 * Response body for the invitation query: the inherited base fields plus a Data holding
 * R1_Invitation and the number of people invited.
 */
package com.obroro.xiaolong.model;

public class MyInvitationModel extends BaseDTOModel {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public String R1_Invitation;
        /** 已邀请人数，没有时为 null */
        public String sendnum;

        public String getR1_Invitation() {
            return R1_Invitation;
        }

        public String getSendnum() {
            return sendnum;
        }
    }
}
