/*
 * Stand-in for the WeChat SDK's WXAPIFactory (a billing service: not rebuilt). Its API registers
 * nothing and sends no request: sendReq answers false, unpaid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}
