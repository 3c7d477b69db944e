/*
 * Shows the web page from the "url" extra, with its title taken from the "title" extra.
 */
package com.obroro.xiaolong.controller.my;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 网页说明：显示 "url" 的网页，标题为 "title"
 */
@EActivity(R.layout.activity_userguide)
public class UserGuideActivity extends BaseBackActivity {
    @ViewById(R.id.tv_title)
    TextView mTvTitle;
    @ViewById(R.id.webview)
    WebView mWebView;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        mTvTitle.setText(getIntent().getStringExtra("title"));
        // A WebViewClient keeps link navigation inside this WebView instead of handing it to a
        // browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
