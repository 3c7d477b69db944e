/*
 * Customer-service menu built on MenuDialog. The listener tells the four items apart by the id of
 * the clicked view.
 */
package com.obroro.xiaolong.controller.map;

import android.content.Context;

import com.obroro.xiaolong.R;

/**
 * 客服菜单：无法开锁、车辆故障、违停举报、更多
 */
public class ServiceDialog extends MenuDialog {

    public ServiceDialog(Context context, OnClickDialogListener listener) {
        super(context, R.layout.dialog_service, new int[]{R.id.layout_unlocking, R.id.layout_trouble,
                R.id.layout_illegally_park, R.id.layout_more}, listener);
    }
}
