/*
 * onCreate gives the launching Intent to the WeChat SDK, which then calls onResp on this activity.
 * On success the lookup reads the ACache entries "user_id" and "wx_order_no", so they must be
 * written before payment starts. Either may be null if they were not.
 */
package com.obroro.xiaolong.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.xiaolong.common.BaseActivity;
import com.obroro.xiaolong.controller.wallet.PayResultActivity_;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.OrderInfoModel;
import com.obroro.xiaolong.pref.ACache;

/**
 * 微信支付结果：微信按这个类名回调。支付成功时向服务器查询缓存的 "wx_order_no" 订单并显示支付结果，
 * 否则提示支付失败；两种情况都关闭本界面
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        // Without this call, onResp never runs and the activity neither reports a result nor
        // closes.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public void onResp(BaseResp resp) {
        // 0 is the SDK's success code. Cancellation and errors are non-zero and end here.
        if (resp.errCode != 0) {
            toast("支付失败");
            finish();
            return;
        }
        ACache mACache = ACache.get(this);
        apiHelper.checkOrder(mACache.getAsString("user_id"), mACache.getAsString("wx_order_no"), getHttpUIDelegate(),
                "查询中", new ApiCallback<OrderInfoModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                        super.onApiCallback(response, data);
                        // The result screen opens only when the HTTP call succeeded and the body
                        // code is "10000". Any other reply just closes this screen.
                        if (response.isSuccessful() && data.code.equals("10000")) {
                            Intent intent = new Intent(WXPayEntryActivity.this, PayResultActivity_.class);
                            // Data is Serializable, which lets it travel in the Intent extra under
                            // "orderInfo".
                            intent.putExtra("orderInfo", data.getData());
                            startActivity(intent);
                        }
                        // finish runs after every reply, so this screen never stays behind the
                        // result.
                        finish();
                    }
                });
    }
}
