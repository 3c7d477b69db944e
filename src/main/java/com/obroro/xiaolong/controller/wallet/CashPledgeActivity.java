/*
 * Shows the cached deposit amount, lets the user pick WeChat Pay or Alipay, asks the server to
 * create a deposit order, then passes the returned order info to the chosen payment SDK. For
 * Alipay, the SDK call runs on a worker thread and its result map is posted to mHandler on the
 * main thread. A status of "9000" there triggers an order check, which on success opens
 * PayResultActivity_ with the order data. For WeChat, the order number is cached and the request
 * goes out through IWXAPI; no reply handling for it appears in this class. orderNo is set by the
 * create-order callback and read by getOrderInfo, so a check only makes sense after an order was
 * created.
 */
package com.obroro.xiaolong.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.AlipayResultModel;
import com.obroro.xiaolong.model.CreateOrderModel;
import com.obroro.xiaolong.model.OrderInfoModel;
import com.obroro.xiaolong.model.WXPayModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_cash_pledge)
public class CashPledgeActivity extends BaseActivity {

    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.tv_price)
    TextView mTvPrice;

    /**
     * False means WeChat Pay is selected and true means Alipay, so a fresh screen defaults to
     * WeChat Pay ("3" from getPayment).
     */
    public boolean isChecked = false;
    private String orderNo;
    private ACache mACache;
    private String userId;
    private String foregift;
    private IWXAPI api;


    @AfterViews
    void initUI() {
        // User id and deposit amount are read once per activity instance; later changes to these
        // cache entries are not picked up here.
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        // The API object is created without an app id and registered right after; wxpay relies on
        // this having run before any pay tap.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        mTvPrice.setText(foregift);

    }

    @Click({R.id.iv_back, R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_weixin:
                // Tapping the option that is already selected does nothing; only a change of
                // choice swaps the two check icons and flips isChecked.
                if (isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_off);
                    mIvWeixin.setImageResource(R.drawable.check_on);
                    isChecked = false;
                }
                break;
            case R.id.layout_alipay:
                if (!isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_on);
                    mIvWeixin.setImageResource(R.drawable.check_off);
                    isChecked = true;
                }
                break;
            case R.id.btn_pay:
                // The method is read at tap time, so the current selection decides the order's
                // payment value.
                payCashPledge(getPayment());
                break;
        }
    }

    // "1" = Alipay, "3" = WeChat Pay
    private String getPayment() {
        return isChecked ? "1" : "3";
    }


    private void getOrderInfo() {

        // Only a successful response with code "10000" moves on. It then forwards the order data
        // and finishes, so back does not return to the payment screen. Any other result leaves the
        // user here with no message from this callback.
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        Intent intent = new Intent(CashPledgeActivity.this, PayResultActivity_.class);
                        intent.putExtra("orderInfo", data.getData());
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });

    }

    private void payCashPledge(final String payment) {

        // The order amount is the cached deposit string shown in mTvPrice, not a value entered on
        // this screen.
        apiHelper.createOrder(userId, foregift, 3, payment, "",
                getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                // Kept in the field so the Alipay success path can query this
                                // order in getOrderInfo.
                                orderNo = data.getData().getR2_OrderNo();
                                // This reads the payment value sent with the request, not the
                                // selection when the response arrives. Exactly one of the two
                                // branches runs.
                                if (payment.equals("3")) {
                                    // Only the WeChat path caches the order number; the Alipay
                                    // path keeps it only in the orderNo field.
                                    mACache.put("wx_order_no", data.getData().getR2_OrderNo());
                                    wxpay(data.getData().getR1_OrderInfo());
                                }
                                if (payment.equals("1")) {
                                    alipay(data.getData().getR1_OrderInfo());
                                }
                            }
                        }
                    }
                });

    }

    private void wxpay(String payInfo) {
        // The regex matches a backslash followed by a single quote and replaces the pair with a
        // bare quote. For example, {\'appid\':...} becomes {'appid':...} before fastjson parses
        // it.
        String orderInfo = payInfo.replaceAll("\\\\'", "\'");
        WXPayModel wxPay = JSON.parseObject(orderInfo, WXPayModel.class);
        PayReq request = new PayReq();
        request.appId = wxPay.getAppid();
        request.partnerId = wxPay.getPartnerid();
        request.prepayId = wxPay.getPrepayid();
        // The package value is a fixed string, not a field taken from the parsed model.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = wxPay.getNoncestr();
        request.timeStamp = wxPay.getTimestamp();
        request.sign = wxPay.getSign();
        api.sendReq(request);
    }

    private void alipay(final String orderInfo) {

        // payV2 blocks until the Alipay flow ends, so it runs on a new thread rather than the main
        // thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(CashPledgeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                // The result map cannot update the UI from the worker thread, so it is handed to
                // mHandler with what = 1.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * Built with the no-argument constructor during activity construction, so it binds to the main
     * looper and handleMessage runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    AlipayResultModel result = new AlipayResultModel((Map<String, String>) msg.obj);
                    String resultStatus = result.getResultStatus();
                    Log.i("Debug", "resultStatus:" + resultStatus);
                    // Only "9000" leads to the server order check; every other status, including a
                    // missing success, shows the failure toast.
                    if (resultStatus.equals("9000")) {
                        getOrderInfo();
                    } else {
                        toast("支付失败");
                    }

                }
                break;
                default:
                    break;
            }
        }
    };


}
