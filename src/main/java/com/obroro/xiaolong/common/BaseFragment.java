/*
 * Fragment version of BaseActivity. It makes an ApiHelper in onCreate, builds on first use an HTTP
 * UI delegate bound to the host activity and its own toast holder, and offers a toast helper.
 */
package com.obroro.xiaolong.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.obroro.xiaolong.http.ApiHelper;
import com.obroro.xiaolong.http.DefaultHttpUIDelegate;
import com.obroro.xiaolong.util.Refer;

public class BaseFragment extends Fragment {
    protected ApiHelper apiHelper;
    private final Refer<Toast> toastRefer = new Refer<Toast>();
    private DefaultHttpUIDelegate httpUIDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // By onCreate the fragment is attached, so getActivity returns the host here.
        apiHelper = new ApiHelper(getActivity());
    }

    public DefaultHttpUIDelegate getHttpUIDelegate() {
        if (httpUIDelegate == null) {
            httpUIDelegate = new DefaultHttpUIDelegate(getActivity(), toastRefer);
        }
        return httpUIDelegate;
    }

    public Activity getAppActivity() {
        return getActivity();
    }

    public void toast(String text) {
        // getActivity is null while the fragment is detached, so a toast at that time is dropped
        // instead of failing.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
