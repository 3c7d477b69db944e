/*
 * Ends each background riding poll by reporting only failures as toasts: status -1 as no network,
 * and 500 or above as a service error. Other failures and all successes show nothing.
 */
package com.obroro.xiaolong.controller.lock;

import android.content.Context;
import android.widget.Toast;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.http.DefaultHttpUIDelegate;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.util.Refer;

class UplocdRidingDelegate extends DefaultHttpUIDelegate {
    public UplocdRidingDelegate(Context context, Refer<Toast> toast) {
        super(context, toast);
    }

    @Override
    public void end(HttpResponse response) {
        if (!response.isSuccessful()) {
            if (response.getStatusCode() == -1) {
                toastText(R.string.error_not_network);
            } else if (response.getStatusCode() >= 500) {
                toastText(R.string.error_service);
            }
        }
    }
}
