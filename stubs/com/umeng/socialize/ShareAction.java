/*
 * Stand-in for the Umeng share SDK's ShareAction (the SDK is not served). share() hands the page
 * on to the platform's app as an ACTION_SEND intent. With no such app installed it reports
 * onError with a message holding 2008, the SDK's "app not installed" code; otherwise onStart,
 * then onResult once the intent is sent.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    public static final int ERROR_NOT_INSTALLED = 2008;
    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        StringBuilder content = new StringBuilder();
        if (text != null) {
            content.append(text).append('\n');
        }
        if (web != null) {
            content.append(web.getTitle()).append('\n').append(web.getDescription()).append('\n').append(web.toUrl());
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(platform.getAppPackage())
                .putExtra(Intent.EXTRA_TEXT, content.toString());
        if (web != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (listener != null) {
                listener.onError(platform, new Throwable("错误码：" + ERROR_NOT_INSTALLED + " 没有安装应用"));
            }
            return;
        }
        if (listener != null) {
            listener.onStart(platform);
        }
        activity.startActivity(intent);
        if (listener != null) {
            listener.onResult(platform);
        }
    }
}
