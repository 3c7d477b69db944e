/*
 * Share menu built on MenuDialog. The listener receives the clicked icon and tells the four
 * targets apart by its id.
 */
package com.obroro.xiaolong.controller.map;

import android.content.Context;

import com.obroro.xiaolong.R;

/**
 * 分享菜单：微信、朋友圈、QQ、QQ空间
 */
public class ShareDialog extends MenuDialog {

    public ShareDialog(Context context, OnClickDialogListener listener) {
        super(context, R.layout.dialog_share, new int[]{R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone},
                listener);
    }
}
