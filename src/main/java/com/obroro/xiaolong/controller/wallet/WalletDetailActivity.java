package com.obroro.xiaolong.controller.wallet;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;

import org.androidannotations.annotations.EActivity;

/**
 * 标题和返回键，标题取清单中的 label
 */
@EActivity(R.layout.activity_plain)
public class WalletDetailActivity extends BaseBackActivity {
}
