package com.obroro.xiaolong.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.obroro.xiaolong.http.ApiHelper;
import com.obroro.xiaolong.http.DefaultHttpUIDelegate;
import com.obroro.xiaolong.util.Refer;

public class BaseActivity extends Activity {
    protected ApiHelper apiHelper;
    private final Refer<Toast> toastRefer = new Refer<Toast>();
    private DefaultHttpUIDelegate httpUIDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiHelper = new ApiHelper(this);
    }

    public DefaultHttpUIDelegate getHttpUIDelegate() {
        if (httpUIDelegate == null) {
            httpUIDelegate = new DefaultHttpUIDelegate(this, toastRefer);
        }
        return httpUIDelegate;
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void toast(int resId) {
        toast(getString(resId));
    }
}
