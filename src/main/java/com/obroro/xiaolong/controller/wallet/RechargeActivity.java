/*
 * Collects a recharge amount and a payment choice, creates a type-1 order through
 * apiHelper.createOrder, then hands the server's order info to the Alipay or WeChat Pay SDK. On
 * the Alipay path the blocking payV2 call runs on a worker thread, and its result map goes to
 * mHandler, which on status 9000 queries the order by the saved orderNo and opens
 * PayResultActivity_. On the WeChat path orderNo is stored in the cache under wx_order_no, and
 * this screen's work ends at sendReq. initUI has to run before any click, because it loads userId
 * and registers the WeChat API that wxpay uses.
 */
package com.obroro.xiaolong.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.AlipayResultModel;
import com.obroro.xiaolong.model.CreateOrderModel;
import com.obroro.xiaolong.model.OrderInfoModel;
import com.obroro.xiaolong.model.WXPayModel;
import com.obroro.xiaolong.pref.ACache;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 充值：输入金额（元），选支付宝或微信支付（默认），下充值订单（类型 1）并支付，与缴纳押金相同；
 * 支付宝返回 9000 后查询订单并显示支付结果，微信的结果由 wxapi.WXPayEntryActivity 处理
 */
@EActivity(R.layout.activity_recharge)
public class RechargeActivity extends BaseBackActivity {
    /**
     * The amount is in yuan as typed. It is only trimmed before being sent, so "20.00" goes to the
     * server as "20.00".
     */
    @ViewById(R.id.et_amount)
    EditText mEtAmount;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;

    /** true 为支付宝，false（默认）为微信支付 */
    public boolean isChecked = false;
    private ACache mACache;
    /**
     * userId is read once in initUI. orderNo is replaced by each successful createOrder and read
     * later by getOrderInfo.
     */
    private String userId, orderNo;
    private IWXAPI api;

    /**
     * The field initializer runs while the activity is built on the main thread, so this
     * no-argument Handler uses the main looper and handleMessage may touch the UI and start
     * requests.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            AlipayResultModel payResult = new AlipayResultModel((Map<String, String>) msg.obj);
            // Only "9000" counts as paid. Any other status, for example a cancelled payment, just
            // shows a toast, and the order is not queried.
            if (payResult.getResultStatus().equals("9000")) {
                getOrderInfo();
            } else {
                toast("支付失败");
            }
        }
    };

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    @Click({R.id.layout_alipay, R.id.layout_weixin, R.id.btn_pay})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_weixin:
            case R.id.layout_alipay:
                // Both rows share this branch: the Alipay row sets isChecked to true and the
                // WeChat row sets it to false. The two icons below are always set to opposite
                // images, so exactly one shows check_on.
                isChecked = view.getId() == R.id.layout_alipay;
                mIvAlipay.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
                mIvWeixin.setImageResource(isChecked ? R.drawable.check_off : R.drawable.check_on);
                break;
            case R.id.btn_pay:
                String amount = mEtAmount.getText().toString().trim();
                if (isAmount(amount)) {
                    // Payment code "1" is sent for Alipay and "3" for WeChat, and recharge uses
                    // the same code to choose which SDK to launch.
                    recharge(amount, isChecked ? "1" : "3");
                } else {
                    toast("请输入充值金额");
                }
                break;
        }
    }

    /**
     * Accepts any text that Double.parseDouble reads as greater than zero: "0.01" passes, while
     * "", "0", "-5" and "abc" fail.
     */
    private static boolean isAmount(String amount) {
        try {
            return Double.parseDouble(amount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void recharge(String amount, final String payment) {
        // Creates order type 1 with an empty coupon id. Because the empty string is not null, form
        // still sends it as coupon_id=.
        apiHelper.createOrder(userId, amount, 1, payment, "", getHttpUIDelegate(), "提交订单中",
                new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        // Needs both a 2xx HTTP status and business code "10000". Otherwise
                        // nothing happens here, and HTTP failures are toasted by the delegate.
                        if (response.isSuccessful() && data.code.equals("10000")) {
                            orderNo = data.getData().getR2_OrderNo();
                            if (payment.equals("3")) {
                                // The WeChat result is handled by another activity, so the order
                                // number is passed to it through the cache.
                                mACache.put("wx_order_no", orderNo);
                                wxpay(data.getData().getR1_OrderInfo());
                            } else {
                                alipay(data.getData().getR1_OrderInfo());
                            }
                        }
                    }
                });
    }

    private void wxpay(String orderInfo) {
        // The regex matches a backslash followed by a single quote and keeps only the quote, so
        // \'appid\' becomes 'appid' before fastjson maps the text onto WXPayModel.
        WXPayModel wxPay = JSON.parseObject(orderInfo.replaceAll("\\\\'", "'"), WXPayModel.class);
        PayReq request = new PayReq();
        request.appId = wxPay.getAppid();
        request.partnerId = wxPay.getPartnerid();
        request.prepayId = wxPay.getPrepayid();
        request.packageValue = "Sign=WXPay";
        request.nonceStr = wxPay.getNoncestr();
        request.timeStamp = wxPay.getTimestamp();
        request.sign = wxPay.getSign();
        api.sendReq(request);
    }

    /** payV2 等到用户离开支付宝才返回，所以在新线程中调用，结果交给 mHandler */
    private void alipay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = new PayTask(RechargeActivity.this).payV2(orderInfo, true);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void getOrderInfo() {
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                    Intent intent = new Intent(RechargeActivity.this, PayResultActivity_.class);
                    intent.putExtra("orderInfo", data.getData());
                    startActivity(intent);
                    // Finishing here means that Back from the result screen does not return to
                    // this form.
                    finish();
                }
            }
        });
    }
}
