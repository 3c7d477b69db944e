/*
 * Fragment for the home screen's second tab; it only inflates a static layout.
 */
package com.obroro.xiaolong.controller.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseFragment;

/**
 * 首页第二个标签：我的骆驼
 */
public class MyCamelFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_mycamel, container, false);
    }
}
