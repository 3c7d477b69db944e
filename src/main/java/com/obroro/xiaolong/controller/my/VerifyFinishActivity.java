/*
 * Refreshes the cached user profile when the screen appears and leads back to the main screen.
 * After view injection, the stored user_id drives a profile request whose result replaces the
 * user_info cache entry. The complete button then starts MainActivity_ with CLEAR_TOP and closes
 * this screen.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.main.MainActivity_;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * AndroidAnnotations binds activity_verify and calls initUI after the views are injected.
 */
@EActivity(R.layout.activity_verify)
public class VerifyFinishActivity extends BaseBackActivity {
  private ACache mACache;

  @AfterViews
  void initUI() {
    StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
    mACache = ACache.get(this);
    String userId = mACache.getAsString("user_id");
    // Without a cached user_id no request is sent and the cached profile stays as it was.
    if (!TextUtils.isEmpty(userId)) {

      getUserInfo(userId);
    }
  }

  @Override
  @Click({R.id.btn_complete})
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.btn_complete:
        // CLEAR_TOP brings an existing MainActivity_ forward by closing activities above it, and
        // finish() also closes this screen.
        Intent intent = new Intent(this, MainActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        break;
      default:
        break;
    }
  }


  /**
   * 获取用户信息
   *
   * @param r1_userId 用户id
   */
  private void getUserInfo(String r1_userId) {
    // Replaces user_info only on HTTP success with body code "10000"; RouteDetailActivity reads
    // that entry for the avatar.
    apiHelper.getUserInfo(r1_userId, getHttpUIDelegate(), "获取中", new ApiCallback<UserInfoModel>() {
      @Override
      protected void onApiCallback(HttpResponse httpResponse, UserInfoModel userInfoModel) {
        super.onApiCallback(httpResponse, userInfoModel);
        if (httpResponse.isSuccessful()) {
          if (userInfoModel.code.equals("10000")) {
            UserInfoModel.Data data = userInfoModel.getData();
            mACache.put("user_info", data);
          }
        }
      }
    });
  }
}
