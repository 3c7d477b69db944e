/*
 * Shows the wallet balance and deposit, and routes the refund and pay buttons by the user's status
 * and refund type. Status starts from cache key "0" and is refreshed from the server on every
 * onResume while an access token is cached. refundType comes only from that server response, so
 * until it arrives every status "1" branch does nothing. The status callback writes the new status
 * back to the cache and updates the balance inside the cached user_info object. A successful
 * refund writes a pending-refund state to the cache and opens RefundActivity_.
 */
package com.obroro.xiaolong.controller.wallet;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseActivity;
import com.obroro.xiaolong.controller.map.MyCustomDialog;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.model.UserStatusModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mywallet)
public class MyWalletActivity extends BaseActivity {

    @ViewById(R.id.tv_balance)
    TextView mTvBalance;
    @ViewById(R.id.tv_deposit)
    TextView mTvDeposit;


    private ACache mACache;
    /**
     * Compared against "1", "2" and "3" in this class; the refund and pay branches act only on "1"
     * and "3".
     */
    private String status;
    /**
     * Null until getUserStatus succeeds; only "2" and "3" change what the buttons do.
     */
    private String refundType;
    private String userId;
    private String mForegift;

    @AfterViews
    void initUI() {

        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        // the user status is cached under the key "0"
        status = mACache.getAsString("0");
        mForegift = mACache.getAsString("foregift");
        // The balance first comes from the cached user_info object; the cast expects that object
        // was stored there as UserInfoModel.Data.
        UserInfoModel.Data mUserInfo = (UserInfoModel.Data) mACache.getAsObject("user_info");
        mTvBalance.setText(mUserInfo.getR2_Money());
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        String accessToken = mACache.getAsString("access_token");
        // Without a cached token, no refresh happens and the buttons keep using the cached status
        // with a null refundType.
        if (!TextUtils.isEmpty(accessToken)) {
            getUserStatus(userId);
        }
    }

    @Click({R.id.iv_back, R.id.tv_detail, R.id.btn_pay, R.id.tv_refund})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_detail:
                startActivity(new Intent(this, WalletDetailActivity_.class));
                break;
            case R.id.tv_refund:
                // Status "3" offers a refund behind a confirm dialog. Only a click on btn_confirmd
                // calls refund(); any other id from the dialog falls through the switch.
                if (status.equals("3")) {

                    MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "退押金"}, "温馨提示",
                            "押金退还时间为1-7个工作日，在此期间您的账号将无法用车。是否仍然退押金？",
                            new MyCustomDialog.OnCustomDialogListener() {
                                @Override
                                public void back(View view) {
                                    switch (view.getId()) {
                                        case R.id.btn_confirmd:
                                            refund();
                                            break;
                                    }
                                }
                            });
                    dialog.show();
                }
                // For status "1", refund type "2" opens the refund page and "3" offers to pay the
                // deposit again. Any other refund type, and status "2", do nothing on this tap.
                if (status.equals("1")) {
                    if (refundType != null && refundType.equals("2")) {
                        Intent intent = new Intent(MyWalletActivity.this, RefundActivity_.class);
                        startActivity(intent);
                    }
                    if (refundType != null && refundType.equals("3")) {
                        MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "充押金"}, "温馨提示",
                                "您的押金已退还，如果您想骑行骆驼单车必须支付押金。",
                                new MyCustomDialog.OnCustomDialogListener() {
                                    @Override
                                    public void back(View view) {
                                        switch (view.getId()) {
                                            case R.id.btn_confirmd:
                                                Intent intent = new Intent(MyWalletActivity.this, CashPledgeActivity_.class);
                                                startActivity(intent);
                                                break;
                                        }
                                    }
                                });
                        dialog.show();
                    }
                }
                break;
            case R.id.btn_pay:

                // The pay button mirrors the refund button: status "3" opens recharge, and status
                // "1" either offers a new deposit (refund type "3") or opens the refund page
                // (refund type "2").
                if (status.equals("3")) {
                    startActivity(new Intent(this, RechargeActivity_.class));
                }
                if (status.equals("1")) {
                    if (refundType != null && refundType.equals("3")) {
                        showTips();
                    }
                    if (refundType != null && refundType.equals("2")) {
                        Intent intent = new Intent(this, RefundActivity_.class);
                        startActivity(intent);
                    }
                }

                break;
        }
    }

    /**
     * Same choice as the refund-button dialog for refund type "3", but its message comes from a
     * string resource; confirming opens CashPledgeActivity_.
     */
    private void showTips() {
        MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "充押金"}, "温馨提示",
                getText(R.string.return_money_statement).toString(),
                new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        switch (view.getId()) {
                            case R.id.btn_confirmd:
                                Intent intent = new Intent(MyWalletActivity.this, CashPledgeActivity_.class);
                                startActivity(intent);
                                break;
                        }
                    }
                });
        dialog.show();
    }

    private void getUserStatus(String userId) {

        apiHelper.getUserStatus(userId, getHttpUIDelegate(), "查询中",
                new ApiCallback<UserStatusModel>() {

                    @Override
                    protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {

                                // Both fields are replaced here, so later button taps use the
                                // server's values rather than the cached ones.
                                status = data.getData().getR1_Status();
                                refundType = data.getData().getR2_RefundType();
                                String balance = data.getData().getR3_Balance();
                                // Cached under "0" so later reads of that key in this class and
                                // PayResultActivity see the same status.
                                mACache.put("0", status);
                                // The cached user object is read again, given the new balance and
                                // stored back, so the next initUI shows it even before a refresh.
                                UserInfoModel.Data mUserInfo = (UserInfoModel.Data) mACache.getAsObject("user_info");
                                mUserInfo.setR2_Money(balance);
                                mACache.put("user_info", mUserInfo);

                                mTvBalance.setText(balance);
                                // The deposit shows the cached foregift only for status "3" or
                                // "2"; any other status, such as "1", shows ¥0.
                                if (!status.equals("3") && !status.equals("2")) {
                                    mTvDeposit.setText("¥0");
                                } else {
                                    mTvDeposit.setText("¥" + mACache.getAsString("foregift"));
                                }

                            }
                        }
                    }
                });

    }

    private void refund() {

        apiHelper.refund(userId, getHttpUIDelegate(), "申请退款中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {

                        toast("退款申请成功");
                        // The cache is set to a pending refund (status "1", refund_type "2") only
                        // after a "10000" response. The status and refundType fields stay
                        // unchanged here until the next successful getUserStatus.
                        startActivity(new Intent(MyWalletActivity.this, RefundActivity_.class));
                        mACache.put("0", "1");
                        mACache.put("refund_type", "2");
                    } else {
                        // Non-"10000" codes show the server's message; an unsuccessful HTTP
                        // response shows nothing from this callback.
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }
}
