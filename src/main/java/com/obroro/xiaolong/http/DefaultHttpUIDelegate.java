/*
 * Provides the UI side of an ApiHelper request: start shows a loading dialog, dismiss removes it,
 * end shows an error toast for non-2xx results, and toastText reuses a single Toast.
 */
package com.obroro.xiaolong.http;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.controller.map.CustomAlertDialog;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.util.Refer;

/**
 * 请求期间显示加载框，失败时提示；所有提示共用 Refer 中的同一个 Toast
 */
public class DefaultHttpUIDelegate {
    protected final Context context;
    private final Refer<Toast> toast;
    private CustomAlertDialog loading;

    public DefaultHttpUIDelegate(Context context, Refer<Toast> toast) {
        this.context = context;
        this.toast = toast;
    }

    /**
     * No dialog is shown when the text is empty, when the Context is not an Activity, or when the
     * Activity is finishing.
     */
    public void start(String text) {
        if (!TextUtils.isEmpty(text) && context instanceof Activity && !((Activity) context).isFinishing()) {
            loading = new CustomAlertDialog(context, text);
            loading.show();
        }
    }

    public void dismiss() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
    }

    public void end(HttpResponse response) {
        if (!response.isSuccessful()) {
            // -1 selects the no-network text. Every other failure, including 4xx codes and the 500
            // used for unparseable bodies, gets the service-error text.
            toastText(response.getStatusCode() == HttpResponse.NO_NETWORK ? R.string.error_not_network
                    : R.string.error_service);
        }
    }

    public void toastText(int resId) {
        Toast t = toast.get();
        // The first call creates the Toast and stores it in toast. Later calls change its text, so
        // a new message replaces the current one instead of queuing behind it.
        if (t == null) {
            t = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
            toast.set(t);
        } else {
            t.setText(resId);
        }
        t.show();
    }
}
