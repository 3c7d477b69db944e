/*
 * Credit screen. It shows the credit score from the cached user info and opens the history screen,
 * either in full or limited to negative records through the "tag" extra.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Intent;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的信用分：信用历史和负面记录
 */
@EActivity(R.layout.activity_credit)
public class CreditActivity extends BaseBackActivity {
    @ViewById(R.id.tv_credit_score)
    TextView mTvScore;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        // Cached under "user_info". When nothing is cached the score shows "--" instead of
        // failing.
        UserInfoModel.Data userData = (UserInfoModel.Data) ACache.get(this).getAsObject("user_info");
        mTvScore.setText(userData == null ? "--" : String.valueOf(userData.getR4_Credit()));
    }

    @Click(R.id.layout_credit_history)
    void showHistory() {
        startActivity(new Intent(this, CreditHistoryActivity_.class));
    }

    @Click(R.id.layout_negative_credit)
    void showNegative() {
        // Opens the same screen as showHistory, with tag "negative" to select the negative
        // records.
        startActivity(new Intent(this, CreditHistoryActivity_.class).putExtra("tag", "negative"));
    }
}
