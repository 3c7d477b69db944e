/*
 * Colours the status bar and chooses dark or light icons on it.
 */
package com.obroro.xiaolong.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusUtil {

    /**
     * 设置状态栏颜色
     *
     * @param darkText 状态栏文字是否用深色（浅色背景时）
     */
    public static void setStatus(Activity activity, int color, boolean darkText) {
        // setStatusBarColor exists from API 21. On older devices the method returns and the
        // default bar stays.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        // Without this flag the window does not draw the bar background, so the colour set next
        // would not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        // The light status bar flag exists from API 23. Below that, only the colour changes.
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            // Reads the current flags and flips only the light-status-bar bit, so the other
            // visibility flags survive.
            int flags = decor.getSystemUiVisibility();
            if (darkText) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
