/*
 * Base for the app's plain activities. It creates an ApiHelper in onCreate and fills an empty
 * title bar with the activity title once content is set. It also builds one HTTP UI delegate on
 * first use, and that delegate shares this activity's toast holder.
 */
package com.obroro.xiaolong.common;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.xiaolong.R;

import com.obroro.xiaolong.http.ApiHelper;
import com.obroro.xiaolong.http.DefaultHttpUIDelegate;
import com.obroro.xiaolong.util.Refer;

/**
 * 界面基类；标题栏（R.id.tv_title）没有文字时显示界面的标题（清单中的 label）
 */
public class BaseActivity extends Activity {
    protected ApiHelper apiHelper;
    private final Refer<Toast> toastRefer = new Refer<Toast>();
    private DefaultHttpUIDelegate httpUIDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so subclasses can use apiHelper any time after they call super.onCreate.
        apiHelper = new ApiHelper(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        TextView title = (TextView) findViewById(R.id.tv_title);
        // Runs after each setContentView. A title already set in the layout is kept, and a layout
        // without tv_title is skipped.
        if (title != null && TextUtils.isEmpty(title.getText())) {
            title.setText(getTitle());
        }
    }

    public DefaultHttpUIDelegate getHttpUIDelegate() {
        // Built on first use and then reused, so every request from this activity goes through one
        // delegate and the same toast holder.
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
