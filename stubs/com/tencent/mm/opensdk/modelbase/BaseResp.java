/*
 * Stand-in for the WeChat SDK's BaseResp: the answer WeChat hands back, 0 in errCode when paid.
 */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
}
