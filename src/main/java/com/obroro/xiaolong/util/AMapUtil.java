/*
 * Formats seconds and metres into short Chinese labels.
 */
package com.obroro.xiaolong.util;

public class AMapUtil {

    /**
     * 步行时间，如 "5分钟"、"1小时20分钟"
     */
    public static String getFriendlyTime(int second) {
        // Exactly 3600 is not greater than 3600, so it takes the minute branch and gives "60分钟".
        // 3661 gives 1 hour 1 minute, and the leftover second is dropped.
        if (second > 3600) {
            int hour = second / 3600;
            int minute = (second % 3600) / 60;
            return hour + "小时" + minute + "分钟";
        }
        if (second >= 60) {
            return second / 60 + "分钟";
        }
        return second + "秒";
    }

    /**
     * 步行距离，如 "350米"、"1.2公里"
     */
    public static String getFriendlyLength(int lenMeter) {
        if (lenMeter >= 1000) {
            // Locale.US keeps a dot as the decimal separator. For example, 1500 metres becomes
            // "1.5公里".
            return String.format(java.util.Locale.US, "%.1f公里", lenMeter / 1000f);
        }
        return lenMeter + "米";
    }
}
