/*
 * Base for bottom menus. A subclass passes a layout and the ids of its clickable items, and
 * onCreate wires each id to this dialog. A tap dismisses the dialog and passes the tapped view on.
 */
package com.obroro.xiaolong.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.obroro.xiaolong.R;

/**
 * 底部菜单框：点击其中一项后关闭并回调所点的项
 */
public class MenuDialog extends Dialog implements View.OnClickListener {
    private final int layoutId;
    private final int[] itemIds;
    private final OnClickDialogListener listener;

    public interface OnClickDialogListener {
        void back(View view);
    }

    /**
     * Each id in itemIds must exist in the layout, or findViewById returns null and onCreate
     * fails. The listener must not be null.
     */
    protected MenuDialog(Context context, int layoutId, int[] itemIds, OnClickDialogListener listener) {
        super(context, R.style.custom_dialog);
        this.layoutId = layoutId;
        this.itemIds = itemIds;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        for (int id : itemIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismiss comes first, so the callback can open another screen or dialog without this menu
        // staying up.
        dismiss();
        listener.back(v);
    }
}
