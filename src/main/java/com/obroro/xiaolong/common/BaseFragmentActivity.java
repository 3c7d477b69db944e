/*
 * FragmentActivity base that only adds a short toast helper, with no ApiHelper or title handling.
 */
package com.obroro.xiaolong.common;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

public class BaseFragmentActivity extends FragmentActivity {

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
