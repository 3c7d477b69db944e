/*
 * Two-button confirm dialog. The text given to the constructor is applied in onCreate. Either
 * button dismisses the dialog and hands the clicked view to the listener, which tells the buttons
 * apart by id.
 */
package com.obroro.xiaolong.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.xiaolong.R;

/**
 * 确认框：标题、内容和两个按钮（取消、确认 R.id.btn_confirmd），点击后关闭并回调所点的按钮
 */
public class MyCustomDialog extends Dialog implements View.OnClickListener {
    /**
     * Needs at least two entries: index 0 labels the cancel button and index 1 the confirm button.
     */
    private final String[] buttons;
    private final String title;
    private final String message;
    private final OnCustomDialogListener listener;

    public interface OnCustomDialogListener {
        void back(View view);
    }

    public MyCustomDialog(Context context, String[] buttons, String title, String message,
                          OnCustomDialogListener listener) {
        super(context, R.style.custom_dialog);
        this.buttons = buttons;
        this.title = title;
        this.message = message;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        Button cancel = (Button) findViewById(R.id.btn_cancel);
        Button confirm = (Button) findViewById(R.id.btn_confirmd);
        cancel.setText(buttons[0]);
        confirm.setText(buttons[1]);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Called for both buttons. Callers compare view.getId() with R.id.btn_confirmd to act only
        // on confirm, as UserServiceActivity does.
        dismiss();
        listener.back(v);
    }
}
