/*
 * Pays the user's deposit, read from the cache as "foregift", through either Alipay or WeChat Pay.
 * Tapping a payment row toggles isChecked and the check icons. The pay button calls createOrder
 * with the chosen method and, on a "10000" reply, stores the order number and hands the returned
 * order string to the matching SDK. The Alipay call runs on a worker thread and posts its result
 * map to mHandler; on success, mHandler calls getOrderInfo, which needs the orderNo that
 * payCashPledge stored, and then opens the result screen.
 */
package com.obroro.xiaolong.controller.my;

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
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.wallet.PayResultActivity_;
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

@EActivity(R.layout.activity_deposit)
public class DepositActivity extends BaseBackActivity {
    private static final String TAG = "DepositActivity";
    /**
     * True selects Alipay and false selects WeChat; it starts false, so WeChat is used until the
     * Alipay row is tapped.
     */
    public boolean isChecked = false;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;
    @ViewById(R.id.tv_price)
    TextView mTvPrice;
    private String foregift;
    private IWXAPI api;
    private ACache mACache;
    private String userId, orderNo;

    /**
     * Built on the thread that creates the activity, so results posted from the Alipay worker
     * thread are handled on that thread rather than on the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what == 1 is the only message, sent by alipay() with the SDK result map as obj.
                case 1: {
                    @SuppressWarnings("unchecked")
                    AlipayResultModel payResult = new AlipayResultModel((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    Log.i("Debug", "resultStatus:" + resultStatus);
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus.equals("9000")) {
                        getOrderInfo();
                    } else {
                        toast("支付失败");
                    }

                    break;
                }
            }
        }

    };

    private void getOrderInfo() {
        // Runs only after an Alipay success; a failed response or a code other than "10000" leaves
        // this screen open.
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        Intent intent = new Intent(DepositActivity.this, PayResultActivity_.class);
                        intent.putExtra("orderInfo", data.getData());
                        startActivity(intent);
                        // Finishing here keeps the deposit screen off the back stack once the
                        // result screen is shown.
                        finish();
                    }
                }
            }
        });
    }

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");


        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), false);
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        mTvPrice.setText(foregift);
    }

    @Click({R.id.layout_alipay, R.id.layout_weixin, R.id.btn_pay})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_weixin:
                // Each row acts only when it changes the choice, so tapping the row that is
                // already selected does nothing.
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
                payCashPledge(getPayment());
                break;
        }
    }

    private String getPayment() {
        // Maps the choice to the method code shared with payCashPledge: "1" for Alipay, "3" for
        // WeChat.
        return isChecked ? "1" : "3";
    }

    private void payCashPledge(final String type) {
        // The amount sent is the cached deposit string that is also shown in mTvPrice.
        apiHelper.createOrder(userId, foregift, 3, type, "", getHttpUIDelegate(), "提交订单中",
                new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                Log.d(TAG, "orderno:" + data.getData().getR2_OrderNo());
                                Log.d(TAG, "orderinfo:" + data.getData().getR1_OrderInfo());
                                // Stored before either SDK starts, so getOrderInfo can query this
                                // order when the Alipay result arrives.
                                orderNo = data.getData().getR2_OrderNo();
                                // 微信
                                if (type.equals("3")) {
                                    // The WeChat result is not delivered to mHandler, so the order
                                    // number is also kept in the cache under "wx_order_no".
                                    mACache.put("wx_order_no", data.getData().getR2_OrderNo());
                                    wxpay(data.getData().getR1_OrderInfo());
                                }
                                // 支付宝
                                if (type.equals("1")) {
                                    alipay(data.getData().getR1_OrderInfo());
                                }
                            }
                        }
                    }
                });
    }

    private void wxpay(String r1OrderInfo) {
        WXPayModel wxpay = JSON.parseObject(
                r1OrderInfo.replaceAll("\\\\'", "'"),
                WXPayModel.class);
        PayReq payRequest = new PayReq();
        payRequest.appId = wxpay.getAppid();
        payRequest.partnerId = wxpay.getPartnerid();
        payRequest.prepayId = wxpay.getPrepayid();
        // A fixed literal rather than a field taken from the parsed reply.
        payRequest.packageValue = "Sign=WXPay";
        payRequest.nonceStr = wxpay.getNoncestr();
        payRequest.timeStamp = wxpay.getTimestamp();
        payRequest.sign = wxpay.getSign();
        api.sendReq(payRequest);
    }

    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(DepositActivity.this);
                // payV2 blocks until the payment flow finishes, which is why it runs on its own
                // thread instead of the UI thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
