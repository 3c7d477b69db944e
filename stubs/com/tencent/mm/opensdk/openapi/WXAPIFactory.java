/*
 * Stand-in for the WeChat SDK's WXAPIFactory (a billing service: not rebuilt). Its API registers
 * nothing; sendReq hands the payment back the way the WeChat app does, by starting the app's
 * wxapi.WXPayEntryActivity, whose handleIntent gives the answer to onResp. The answer is always
 * unpaid (errCode -2, cancelled by the user), except for the one that a test's own call to
 * answerNextForTest sets.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static final int UNPAID = -2;
    private static final String ERR_CODE = "stand_in_err_code";
    private static Integer nextErrCode;

    /** For tests only: the errCode of the next payment's answer. */
    public static synchronized void answerNextForTest(int errCode) {
        nextErrCode = errCode;
    }

    private static synchronized int takeAnswer() {
        int errCode = nextErrCode != null ? nextErrCode : UNPAID;
        nextErrCode = null;
        return errCode;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                context.startActivity(new Intent()
                        .setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(ERR_CODE, takeAnswer()));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(ERR_CODE, UNPAID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
