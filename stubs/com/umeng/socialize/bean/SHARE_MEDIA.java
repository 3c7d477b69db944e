/*
 * Stand-in for the Umeng share SDK's SHARE_MEDIA: the share targets, each with the package of
 * the app that takes the share.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm"),
    WEIXIN_CIRCLE("com.tencent.mm"),
    QQ("com.tencent.mobileqq"),
    QZONE("com.tencent.mobileqq");

    private final String appPackage;

    SHARE_MEDIA(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppPackage() {
        return appPackage;
    }
}
