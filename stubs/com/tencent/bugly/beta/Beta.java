/*
 * Stand-in for Bugly's upgrade service (its server can't be had here). Asking for an upgrade is
 * logged and always finds none.
 */
package com.tencent.bugly.beta;

import android.util.Log;

public class Beta {
    private static final String TAG = "Beta";

    public static void checkUpgrade() {
        checkUpgrade(true, false);
    }

    public static void checkUpgrade(boolean isManual, boolean isSilence) {
        Log.i(TAG, "checkUpgrade manual=" + isManual + " silence=" + isSilence + ": no upgrade service, no new version");
    }
}
