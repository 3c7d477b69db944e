/*
 * Phone-number login screen: the user enters an 11-character number, requests a 6-character SMS
 * code, and submits both. Two TextWatchers keep the next button's background in step with those
 * two lengths, while the @Click handler validates input and calls apiHelper.sendCode or Login. A
 * successful code request starts count(), whose background thread sends mHandler one message per
 * second to run a resend countdown on the UI thread. A successful login stores the phone, user id,
 * token, certification status and foregift in ACache, posts the login data on EventBus and closes
 * the screen.
 */
package com.obroro.xiaolong.controller.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseActivity;
import com.obroro.xiaolong.controller.my.UserGuideActivity_;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.model.LoginModel;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.MD5;
import com.obroro.xiaolong.util.StatusUtil;
import com.obroro.xiaolong.util.VerUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

@EActivity(R.layout.activity_phoneno)
public class LoginActivity extends BaseActivity {
    @ViewById(R.id.iv_clean)
    ImageView mIvClean;
    @ViewById(R.id.iv_clean_code)
    ImageView mIvCleanCode;
    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    @ViewById(R.id.et_code)
    EditText mEtCode;
    @ViewById(R.id.layout_next)
    LinearLayout mLayNext;
    @ViewById(R.id.tv_verify)
    TextView mTvVerify;
    @ViewById(R.id.tv_bike_use_statment)
    TextView mTvBikeUseStatement;
    private ACache mACache;

    /**
     * Runs on the thread that created the activity, so the countdown thread in count() can change
     * the view through it; msg.what carries the seconds left. 60 only keeps the button disabled,
     * 59 down to 1 show the remaining seconds in grey, and 0 restores the white resend state and
     * re-enables the button.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mTvVerify.setText("重新发送");
                    mTvVerify.setBackgroundResource(R.drawable.shape_4);
                    mTvVerify.setTextColor(Color.parseColor("#FFFFFF"));
                    mTvVerify.setEnabled(true);
                    break;
                case 60:
                    mTvVerify.setEnabled(false);
                    break;
                default:
                    mTvVerify.setText(msg.what + "s后重发");
                    mTvVerify.setBackgroundResource(R.drawable.shape_7);
                    mTvVerify.setTextColor(Color.parseColor("#b0b0b0"));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the in-app web page for a notice file: url is appended as the file parameter of a
     * fixed notice address, and title is passed on for UserGuideActivity_ to show.
     */
    private void skipToWeb(String url, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        intent.putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=" + url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @AfterViews
    void initUI() {
        mTvBikeUseStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipToWeb("user_agr", getText(R.string.user_treay).toString());
            }
        });
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        Beta.checkUpgrade(false, true);
        mEtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The button background only turns active when this field has exactly 6 characters and
            // the phone field exactly 11; e.g. a 5-character code with a full number stays
            // inactive. The phone watcher below does the mirror check, so whichever field is
            // edited last decides the look.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (str.length() == 6) {
                    String phoneNo = mEtPhone.getText().toString();
                    if (!TextUtils.isEmpty(phoneNo) && phoneNo.length() == 11) {
                        mLayNext.setBackgroundResource(R.drawable.shape_4);
                    } else {
                        mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                    }
                } else {
                    mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                }
            }

            // Shows the clear icon only while there is text; emptying the field also forces the
            // inactive background.
            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                if (TextUtils.isEmpty(keyword)) {
                    mIvCleanCode.setVisibility(View.GONE);
                    mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                } else {
                    mIvCleanCode.setVisibility(View.VISIBLE);

                }
            }
        });
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Same rule as the code watcher seen from the other side: 11 characters here and 6 in
            // the code field give the active background, anything else the inactive one.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (str.length() == 11) {
                    String code = mEtCode.getText().toString();
                    if (!TextUtils.isEmpty(code) && code.length() == 6) {
                        mLayNext.setBackgroundResource(R.drawable.shape_4);
                    } else {
                        mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                    }
                } else {
                    mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString();
                if (TextUtils.isEmpty(keyword)) {
                    mIvClean.setVisibility(View.GONE);
                    mLayNext.setBackgroundResource(R.drawable.shape_4_unable);
                } else {
                    mIvClean.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * The next button is never disabled by the watchers, which only swap its background, so the
     * layout_next case repeats their length checks before logging in.
     */
    @Click({R.id.iv_back, R.id.iv_clean, R.id.tv_verify, R.id.layout_next, R.id.iv_clean_code})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_clean:
                // Setting empty text also fires the phone watcher, which hides the icon and
                // switches the next button to the inactive background.
                mEtPhone.setText("");
                mIvClean.setVisibility(View.GONE);
                break;
            case R.id.iv_clean_code:
                mEtCode.setText("");
                mIvCleanCode.setVisibility(View.GONE);
                break;
            case R.id.tv_verify:
                String phone = mEtPhone.getText().toString();
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    toast("请输入正确的手机号");
                    return;
                }
                // The request is signed with MD5 of the phone plus the last and third-to-last
                // digits of the current millisecond time, and that time string is sent along with
                // the key; e.g. a time ending in ...5678 gives max "8" and less "6", so the hashed
                // input is phone + "86".
                String min_p = String.valueOf(System.currentTimeMillis());
                String max = String.valueOf(min_p.charAt(min_p.length() - 1));
                String less = String.valueOf(min_p.charAt(min_p.length() - 3));
                String key = MD5.md5Php(phone + max + less);
                apiHelper.sendCode(phone, min_p, key, getHttpUIDelegate(), "正在获取", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        // Only code "10000" counts as sent; then the server message is shown and
                        // the countdown starts. An unsuccessful HTTP response gets no handling
                        // here beyond the base callback.
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                toast(data.codeMsg);
                                count();
                            } else {
                                toast("获取验证码失败");
                            }
                        }
                    }
                });

                break;
            case R.id.layout_next:
                String phoneNo = mEtPhone.getText().toString();
                String code = mEtCode.getText().toString();
                if (TextUtils.isEmpty(phoneNo)) {
                    toast("请输入手机号");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    toast("请输入验证码");
                    return;
                }
                if (phoneNo.length() != 11) {
                    toast("请输入正确的手机号");
                    return;
                }
                if (code.length() != 6) {
                    toast("请输入正确的验证码");
                    return;
                }
                Login(phoneNo, code);
                break;

            default:
                break;
        }
    }

    /**
     * Sends the phone and code together with the app version, the device model, the literal 0 and
     * the SDK level as a string.
     */
    private void Login(final String phoneNo, String code) {
        String app_version = VerUtil.getVer(this);// app版本
        String phone_os = Build.MODEL;// 手机型号
        int phone_version = Build.VERSION.SDK_INT;// sdk版本

        apiHelper.Login(phoneNo, code, app_version, phone_os, 0, String.valueOf(phone_version), getHttpUIDelegate(), "登录中", new ApiCallback<LoginModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LoginModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        // Key "0" holds the certification status and "access_token" the token;
                        // MainActivity reads both to decide whether the user is logged in and
                        // verified.
                        mACache.put("user_phone", phoneNo);
                        mACache.put("user_id", data.getData().getR1_UserId());
                        mACache.put("access_token", data.getData().getR2_AccessToken());
                        mACache.put("0", data.getData().getR3_Certification());
                        mACache.put("foregift", String.valueOf(data.getData().getR4_Foregift()));
                        toast("登陆成功");
                        // Posts the login data object so EventBus subscribers can react before
                        // this screen finishes.
                        EventBus.getDefault().post(data.getData());
                        finish();
                    } else {
                        toast("登录失败");
                    }
                }
            }
        });
    }

    /**
     * Fetches the user's info and caches it under "user_info", closing the screen only when the
     * response code is "10000".
     */
    private void getUserInfo(String userId) {
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        mACache.put("user_info", data.getData());
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Disables the button at once, then a background thread posts 60 down to 0 with a one-second
     * sleep after each, so the countdown spans about 61 seconds; views are changed only through
     * mHandler, not from this thread.
     */
    private void count() {
        mTvVerify.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 60; i >= 0; i--) {
                    mHandler.sendMessage(mHandler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
}
