/*
 * Shows a scratch card with the given text and reports a choice to its listener: the close button
 * reports 2, while the get button reports 1 only after the card has signalled completion,
 * otherwise it shows a toast. Views are bound in onCreate once the layout is set.
 */
package com.obroro.xiaolong.controller.lock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.widget.GuaGuaKa;

public class GiftDialog extends Dialog implements View.OnClickListener,
		GuaGuaKa.OnGuaGuaKaCompleteListener {

	private Context context;
	/**
	 * Set by complete() and never cleared, so once the card is finished the get button works for
	 * the rest of the dialog's life.
	 */
	private boolean isComplete = false;

	private OnCustomDialogListener customDialogListener;// 声明自定义接口
	private final String content;

	public GiftDialog(Context context, String content,
			OnCustomDialogListener customDialogListener) {
		super(context, R.style.custom_dialog);

		this.context = context;
		this.customDialogListener = customDialogListener;
		this.content = content;
	}

	/**
	 * Must run after setContentView in onCreate; the lookups would return null before the layout
	 * exists.
	 */
	private void initView() {
		mGuaGuaKa = (GuaGuaKa) findViewById(R.id.id_guaguaka);
		mIvClose = (ImageView) findViewById(R.id.iv_close);
		mIvGet = (ImageView) findViewById(R.id.iv_get);

		mGuaGuaKa.setText(content);
		mIvClose.setOnClickListener(this);
		mIvGet.setOnClickListener(this);
		mGuaGuaKa.setOnGuaGuaKaCompleteListener(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gift_dialog);
		initView();
	}

	@Override
	public void complete() {
		isComplete = true;
	}

	/**
	 * 定义一个公有的回调接口
	 */
	public interface OnCustomDialogListener {
		public void back(int type);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			dismiss();
			// The dialog is dismissed before the listener runs; customDialogListener is called
			// with no null check, so it has to be non-null.
			customDialogListener.back(2);
			break;

		case R.id.iv_get:
			if (isComplete) {
				dismiss();
				customDialogListener.back(1);
			} else {
				Toast.makeText(context, "请刮完后再领取", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private GuaGuaKa mGuaGuaKa;
	private ImageView mIvClose;
	private ImageView mIvGet;

}
