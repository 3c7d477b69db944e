/*
 * Masks a phone number. Null, or fewer than 11 characters, comes back unchanged. Longer input
 * keeps its first three and last four characters around "****".
 */
package com.obroro.xiaolong.util;

public class StringUtils {

    /**
     * 隐藏手机号中间四位，如 13812345678 显示为 138****5678
     */
    public static String getBarrierPhone(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
