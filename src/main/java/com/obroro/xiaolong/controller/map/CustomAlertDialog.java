/*
 * Non-cancelable loading dialog that shows a fixed message in the custom dialog style.
 */
package com.obroro.xiaolong.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obroro.xiaolong.R;

/**
 * 加载框
 */
public class CustomAlertDialog extends Dialog {
    private final String message;

    public CustomAlertDialog(Context context, String message) {
        super(context, R.style.custom_dialog);
        this.message = message;
        // The back key and outside touches cannot close it, so the caller must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message is applied when the dialog is first created, so it is always the one passed
        // to the constructor.
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tv_loading)).setText(message);
    }
}
