/*
 * Settings screen built with AndroidAnnotations. After the views are bound it shows the app
 * version, and one click handler dispatches the back button, the upgrade check, the support call,
 * four information pages and logout. Information pages open UserGuideActivity_ with a URL built
 * from a file key. The support call and logout first ask for confirmation in MyCustomDialog, and
 * logout asks the server before clearing the cached login data.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseActivity;
import com.obroro.xiaolong.controller.map.MyCustomDialog;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;
import com.obroro.xiaolong.util.VerUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * @Description: 设置界面
 */
@EActivity(R.layout.activity_setting)
public class SettingActiviy extends BaseActivity {
  @ViewById(R.id.tv_app_ver)
  TextView mTvAppVer;
  /**
   * Reused for whichever confirmation dialog was created last, support call or logout.
   */
  private MyCustomDialog mDialog;

  /**
   * 缓存
   */
  private ACache mACache;

  /**
   * Runs once the annotated views are injected, so mTvAppVer is usable here; mACache is set here
   * because the logout paths read it.
   */
  @AfterViews
  void initUI() {
    mACache = ACache.get(this);
    StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
    mTvAppVer.setText("App Version " + VerUtil.getVer(this));
  }

  @Click({R.id.iv_back, R.id.layout_contact_us, R.id.layout_appver, R.id.layout_about_camel, R.id.layout_use_treaty,
          R.id.layout_cash, R.id.layout_recharge, R.id.btn_logout})
  void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
        finish();
        break;
      case R.id.layout_appver://app版本更新
        // Hands the upgrade check to the Bugly Beta SDK.
        Beta.checkUpgrade();
        break;
      case R.id.layout_contact_us://联系我们
        // Only the confirm button acts, opening the dialer with the support number filled in;
        // ACTION_DIAL does not place the call itself. Cancel does nothing.
        mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "联系我们",
                "确定拨打客服电话: 000-0000000?", new MyCustomDialog.OnCustomDialogListener() {

          @Override
          public void back(View view) {
            switch (view.getId()) {
              case R.id.btn_confirmd:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + "000-0000000");
                intent.setData(data);
                startActivity(intent);
                break;
              default:
                break;
            }
          }
        });
        mDialog.show();
        break;
      case R.id.layout_about_camel://关于骆驼
        skipToWeb("about_camel", getText(R.string.about_camel).toString());
        break;
      case R.id.layout_use_treaty://使用协议
        skipToWeb("user_agr", getText(R.string.user_treay).toString());
        break;
      case R.id.layout_cash://押金介绍

        skipToWeb("deposit_fare", getText(R.string.deposite_introduce).toString());
        break;
      case R.id.layout_recharge://充值协议
        skipToWeb("recharge_agreement", getText(R.string.pay_treay).toString());
        break;
      case R.id.btn_logout:
        //已登录才可退出
        if (!TextUtils.isEmpty(mACache.getAsString("access_token"))) {
          mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "退出登录",
                  "确认退出登陆么？", new MyCustomDialog.OnCustomDialogListener() {

            @Override
            public void back(View view) {
              switch (view.getId()) {
                case R.id.btn_confirmd:
                  LogOut();
                  break;
                default:
                  break;
              }
            }
          });
          mDialog.show();
        } else {
          toast("当前无法退出");
        }
        break;
    }
  }

  /**
   * The request is sent only with a cached user_id. Session keys are removed only on HTTP success
   * with body code "10000", then the screen closes; another code keeps the cache and shows a
   * failure toast, and an unsuccessful HTTP response shows nothing here.
   */
  private void LogOut() {
    String userId = mACache.getAsString("user_id");
    if (!TextUtils.isEmpty(userId)) {
      apiHelper.LogOut(userId, getHttpUIDelegate(), "", new ApiCallback<BaseDTOModel>() {
        @Override
        protected void onApiCallback(HttpResponse httpResponse, BaseDTOModel baseDTOModel) {
          super.onApiCallback(httpResponse, baseDTOModel);
          if (httpResponse.isSuccessful()) {
            if (baseDTOModel.code.equals("10000")) {
              mACache.remove("user_id");
              mACache.remove("user_phone");
              mACache.remove("user_info");
              mACache.remove("access_token");
              mACache.remove("0");
              mACache.remove("refund_type");
              mACache.remove("coupon_size");
              finish();
              toast("退出成功");
            } else {
              toast("退出失败");
            }
          }
        }
      });
    }
  }

  /**
   * Every information page shares one URL and differs only in the file parameter, e.g. "user_agr"
   * gives ...&file=user_agr; title is passed on as the page title extra.
   */
  private void skipToWeb(String uri, String title) {
    Intent intent = new Intent(this, UserGuideActivity_.class);
    intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=" + uri);
    intent.putExtra("title", title);
    startActivity(intent);
  }
}
