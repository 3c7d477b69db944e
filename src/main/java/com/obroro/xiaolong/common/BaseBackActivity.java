/*
 * Adds back-button handling. Once content is set, iv_back (if the layout has it) gets this
 * activity as its click listener, and a tap on it finishes the activity.
 */
package com.obroro.xiaolong.common;

import android.os.Handler;
import android.view.View;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.http.DefaultHttpUIDelegate;

/**
 * 带返回键（R.id.iv_back）的界面：返回键在子类处理完点击之后关闭界面，子类已关闭时不再处理
 */
public class BaseBackActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View back = findViewById(R.id.iv_back);
        if (back != null) {
            back.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            // Finishing is posted to the view's queue. A subclass onClick that calls super first
            // therefore still runs its own handling before the activity closes.
            v.post(new Runnable() {
                @Override
                public void run() {
                    // Skips finish when the subclass has already closed the activity.
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        }
    }

    /**
     * 开锁请求的界面代理：只提示失败；请求失败后由 handler 按车锁号 lockNum 继续查询锁状态
     */
    public DefaultHttpUIDelegate getUnlockHttpDelegate(Handler handler, String lockNum) {
        return getHttpUIDelegate();
    }
}
