/*
 * Reads the app's versionName from the package manager. If the lookup fails, it returns an empty
 * string.
 */
package com.obroro.xiaolong.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VerUtil {

    /**
     * 当前应用的版本名
     */
    public static String getVer(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
