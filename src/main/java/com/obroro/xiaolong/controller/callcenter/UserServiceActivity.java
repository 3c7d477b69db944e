/*
 * Help center screen. initUI shows the last unlocked bike number from the cache, or hides that
 * row. One click handler sends each help row to a web page, the phone row to a confirm dialog, and
 * the help link to the handbook screen. Each help row opens UserGuideActivity with a topic key and
 * a title taken from string resources.
 */
package com.obroro.xiaolong.controller.callcenter;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.map.MyCustomDialog;
import com.obroro.xiaolong.controller.my.HandbookActivity_;
import com.obroro.xiaolong.controller.my.UserGuideActivity_;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

/**
 * 客服中心：常见问题说明、客服电话、使用手册。视图和点击由 UserServiceActivity_ 绑定
 */
public class UserServiceActivity extends BaseBackActivity {
    TextView mTvStartTime;
    TextView mTvEndTime;
    TextView mTvBikeNo;
    LinearLayout mLayoutLast;

    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        // 最近一次开锁的车号
        String bikeNo = ACache.get(this).getAsString("denumber");
        // With no cached number there is no ride to show, so the whole row is hidden instead of
        // showing an empty number.
        if (TextUtils.isEmpty(bikeNo)) {
            mLayoutLast.setVisibility(View.GONE);
        } else {
            mTvBikeNo.setText(bikeNo);
            mLayoutLast.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Lets the base class close the screen on the back button. That id is not in the switch,
        // so it falls to default.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_refund:
                skipToWeb("refund", getText(R.string.help_refund).toString());
                break;
            case R.id.layout_recharge:
                skipToWeb("recharge", getText(R.string.help_recharge).toString());
                break;
            case R.id.layout_attention:
                skipToWeb("attention", getText(R.string.help_attention).toString());
                break;
            case R.id.layout_riding:
                skipToWeb("riding", getText(R.string.help_riding).toString());
                break;
            case R.id.layout_account:
                skipToWeb("account", getText(R.string.help_account).toString());
                break;
            case R.id.layout_appuse:
                skipToWeb("appuse", getText(R.string.help_appuse).toString());
                break;
            case R.id.layout_others:
                skipToWeb("others", getText(R.string.help_others).toString());
                break;
            case R.id.layout_phone:
                new MyCustomDialog(this, new String[]{"取消", "确定"}, "联系我们", "确定拨打客服电话: 000-0000000?",
                        new MyCustomDialog.OnCustomDialogListener() {
                            @Override
                            public void back(View view) {
                                // The listener receives whichever button was tapped. Only the
                                // confirm button opens the dialer, and cancel just closes the
                                // dialog.
                                if (view.getId() == R.id.btn_confirmd) {
                                    // ACTION_DIAL only puts the number into the dialer; the user
                                    // still places the call.
                                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "000-0000000")));
                                }
                            }
                        }).show();
                break;
            case R.id.tv_need_help:
                startActivity(new Intent(this, HandbookActivity_.class));
                break;
            default:
                break;
        }
    }

    /**
     * uri is the topic key, appended to the help page address as its file parameter. title is
     * shown in UserGuideActivity's title bar.
     */
    private void skipToWeb(String uri, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=" + uri);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
