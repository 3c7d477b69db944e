/*
 * Shows the deposit cached under foregift with a ¥ prefix, and chooses one of two status texts
 * from two other cached values.
 */
package com.obroro.xiaolong.controller.wallet;

import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 退押金进度：退还的押金和缓存的状态（"0" 为 "1"、refund_type 为 "3" 时押金已退还，否则退款申请已提交）
 */
@EActivity(R.layout.activity_refund)
public class RefundActivity extends BaseBackActivity {
    @ViewById(R.id.tv_deposit)
    TextView mTvDeposit;
    @ViewById(R.id.tv_state)
    TextView mTvState;

    @AfterViews
    void initUI() {
        ACache mACache = ACache.get(this);
        mTvDeposit.setText("¥" + mACache.getAsString("foregift"));
        // The constant-first equals calls treat a missing key as no match. The refunded text needs
        // key "0" equal to "1" and refund_type equal to "3"; for example, refund_type "2" shows
        // the submitted text.
        if ("1".equals(mACache.getAsString("0")) && "3".equals(mACache.getAsString("refund_type"))) {
            mTvState.setText("押金已退还");
        } else {
            mTvState.setText("退款申请已提交\n押金将在1-7个工作日内退回");
        }
    }
}
