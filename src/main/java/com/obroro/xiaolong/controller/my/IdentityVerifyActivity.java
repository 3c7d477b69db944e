/*
 * Submits the user's real name, ID card number and sex for identity verification. The radio group
 * listener keeps sex in step with the selected button, and the confirm button sends it together
 * with the cached user id and the two text fields. On a "10000" reply, the returned certification
 * value is cached under the key "0", result code 13 is set for the caller and the screen closes.
 * Other codes show the server's message.
 */
package com.obroro.xiaolong.controller.my;

import android.support.annotation.IdRes;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.AlipayModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_identity)
public class IdentityVerifyActivity extends BaseBackActivity {
    /**
     * Result code handed back to the launching activity when verification succeeds.
     */
    private static final int IDENTIFY_FINISH = 13;
    @ViewById(R.id.et_realname)
    EditText mEtRealName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;
    @ViewById(R.id.rg_sex)
    RadioGroup rgSex;
    /**
     * Stays -1 until a button is chosen and is sent as it is, so with no choice the server
     * receives -1; man maps to 1 and woman to 0.
     */
    private int sex = -1;
    private ACache mACache;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);

        rgSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.rb_man:
                        sex = 1;
                        break;
                    case R.id.rb_woman:
                        sex = 0;
                        break;
                }
            }
        });
    }

    @Click(R.id.btn_confirm)
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm:
                String userId = mACache.getAsString("user_id");
                // Both fields are sent without local checks, so blank input goes to the server as
                // empty strings.
                String name = mEtRealName.getText().toString();
                String idcard = mEtIdCard.getText().toString();
                apiHelper.getIdVerify(sex, userId, name, idcard, getHttpUIDelegate(), "认证中",
                        new ApiCallback<AlipayModel>() {
                            @Override
                            protected void onApiCallback(HttpResponse response, AlipayModel data) {
                                super.onApiCallback(response, data);
                                if (response.isSuccessful()) {
                                    if (data.code.equals("10000")) {
                                        String certification = data.getData().getR1_Certification();
                                        mACache.put("0", certification);
                                        setResult(IDENTIFY_FINISH);
                                        finish();
                                    } else {
                                        toast(data.codeMsg);
                                    }
                                }
                            }
                        });
                break;
        }
    }
}
