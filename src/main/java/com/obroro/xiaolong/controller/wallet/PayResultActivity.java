/*
 * Shows a finished order passed in the "orderInfo" extra: its amount, a type label chosen by
 * payType, and the pay time. The confirm button, the back icon and the hardware back key all route
 * by payType the same way. "1" returns to the wallet with CLEAR_TOP, "7" opens the adoption check,
 * and "3" asks the server for the user status before deciding. In the "3" case, only status "3" or
 * "2" leads on, to the verify-finish or identity-verification screen, with that status written to
 * cache key "0". onClick expects payType to be set by initUI, while the back-key path also handles
 * a null payType.
 */
package com.obroro.xiaolong.controller.wallet;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.adopt.AdoptCheckActivity_;
import com.obroro.xiaolong.controller.my.IdentityVerifyActivity_;
import com.obroro.xiaolong.controller.my.VerifyFinishActivity_;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.OrderInfoModel;
import com.obroro.xiaolong.model.UserStatusModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_payresult)
public class PayResultActivity extends BaseBackActivity {
    @ViewById(R.id.tv_amount)
    TextView mTvAmount;
    @ViewById(R.id.tv_paytime)
    TextView mTvPayTime;
    @ViewById(R.id.tv_payment)
    TextView mTvPayment;
    @ViewById(R.id.tv_type)
    TextView mTvType;

    private ACache mACache;
    private String payType;
    private OrderInfoModel.Data orderInfo;
    private String userId;

    @AfterViews
    void initUI() {

        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        // Expects the serializable OrderInfoModel.Data that CashPledgeActivity puts under
        // "orderInfo".
        orderInfo = (OrderInfoModel.Data) getIntent().getSerializableExtra("orderInfo");
        // The payment method label is set to the same text for every order, whatever method was
        // used.
        mTvPayment.setText("支付宝");
        mTvAmount.setText("¥" + orderInfo.getP2_Amount());
        payType = orderInfo.getP3_PayType();
        // A payType other than "1", "3" or "7" leaves mTvType with its layout text.
        if (payType.equals("1")) {
            mTvType.setText("充值");
        }
        if (payType.equals("3")) {
            mTvType.setText("押金支付");
        }
        if (payType.equals("7")) {
            mTvType.setText("领养单车");
        }

        // pay time is given in seconds
        String time = orderInfo.getP4_PayTime();
        // Long.valueOf throws NumberFormatException on a non-numeric time. A value of "60" becomes
        // 60 * 1000 = 60000 ms, and the format uses the device's default time zone.
        Long currenttime = Long.valueOf(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The 1000L literal keeps the multiplication in long arithmetic.
        String payTime = sdf.format(new Date(currenttime * 1000L));
        mTvPayTime.setText(payTime);

    }

    @Override
    @Click({R.id.iv_back, R.id.btn_confirm})
    public void onClick(View v) {
        // Both ids share one branch, so the back icon behaves like confirm.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.btn_confirm:
                if (payType.equals("1")) {
                    Intent intent = new Intent(PayResultActivity.this, MyWalletActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                // This path does not finish on its own; the screen closes only in the status
                // callback, when the server returns status "3" or "2".
                if (payType.equals("3")) {
                    getUserStatus(userId);
                }
                if (payType.equals("7")) {
                    Intent intent = new Intent(PayResultActivity.this, AdoptCheckActivity_.class);
                    startActivity(intent);
                    finish();
                }
                break;

        }
    }

    private void getUserStatus(String userId) {

        apiHelper.getUserStatus(userId, getHttpUIDelegate(), "查询中",
                new ApiCallback<UserStatusModel>() {

                    @Override
                    protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                if (data.getData().getR1_Status().equals("3")) {
                                    mACache.put("0", "3");
                                    Intent intent = new Intent(PayResultActivity.this, VerifyFinishActivity_.class);
                                    // Launched with CLEAR_TOP and followed by finish(), so this
                                    // screen is gone and no result comes back to it.
                                    startActivityForResult(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                                    finish();
                                }
                                if (data.getData().getR1_Status().equals("2")) {
                                    mACache.put("0", "2");
                                    Intent intent = new Intent(PayResultActivity.this, IdentityVerifyActivity_.class);
                                    startActivityForResult(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                                    finish();
                                }


                            }
                        }
                    }
                });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only ACTION_DOWN of the back key is consumed with true; the matching ACTION_UP and all
        // other keys go to the default dispatch.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (payType != null) {
                    if (payType.equals("1")) {
                        Intent intent = new Intent(PayResultActivity.this, MyWalletActivity_.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                    if (payType.equals("3")) {
                        getUserStatus(userId);
                    }
                    if (payType.equals("7")) {
                        Intent intent = new Intent(PayResultActivity.this, AdoptCheckActivity_.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // If payType was never set, back simply closes the screen.
                    finish();
                }


                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

}
