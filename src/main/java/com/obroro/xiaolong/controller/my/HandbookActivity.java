/*
 * Shows the handbook screen with the status bar colour applied, and its one clickable row opens
 * the full question list.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Intent;
import android.view.View;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.callcenter.AllQuestionActivity_;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_handbook)
public class HandbookActivity extends BaseBackActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
    }

    @Click(R.id.layout_allquestion)
    public void onClick(View v) {
        // The base class handles the click first, then this screen routes it; only the
        // all-questions row is bound by the annotation.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.layout_allquestion:
                startActivity(new Intent(HandbookActivity.this, AllQuestionActivity_.class));
                break;
            default:
                break;
        }
    }
}
