/*
 * Shows the signed-in user's credit score history as a paged list, either every record or only
 * negative ones, depending on whether the launching intent carries a "tag" extra. initUI reads the
 * user id from the cache and picks the type, then getCreditHistory fetches page 1 and builds a new
 * adapter on each call, so pull-to-refresh replaces the list rather than adding to it. Later pages
 * come through onLoadMoreRequested, which appends to that adapter. setPageInfo keeps the paging
 * fields in step with the last response, so the next request asks for mCurrentPage + 1.
 */
package com.obroro.xiaolong.controller.my;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.common.quickadapter.CustomLoadMoreView;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.CreditHistoryModel;
import com.obroro.xiaolong.model.Page;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 信用历史记录界面
 */
@EActivity(R.layout.activity_credit_history)
public class CreditHistoryActivity extends BaseBackActivity implements BaseQuickAdapter.RequestLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Type values sent to the server: "0" asks for every record, "1" only for negative ones.
     */
    private static final String ALL_HISTORY = "0";
    private static final String NEGATIVE_HISTORY = "1";
    @ViewById(R.id.rv_credit_history)
    RecyclerView mRvHistory;
    @ViewById(R.id.tv_credit_title)
    TextView mTvTitle;
    @ViewById(R.id.SwipeRefresh)
    SwipeRefreshLayout mSwipeRefresh;
    /**
     * Paging state copied from the latest response by setPageInfo; mCurrentPage and mTotalPage
     * decide whether another page is requested, while mToTalCount and mPageSize decide whether
     * load-more is enabled at all.
     */
    private int mTotalPage;
    private int mCurrentPage;
    private int mToTalCount;
    private int mPageSize;
    private String type;
    private HistoryAdapter mAdapter;
    private String userId;
    /**
     * Created here in initUI and used by the adapter, so rows can only be bound after initUI has
     * run.
     */
    private SimpleDateFormat sdf;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        userId = ACache.get(this).getAsString("user_id");
        mSwipeRefresh.setOnRefreshListener(this);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String tag = getIntent().getStringExtra("tag");
        // Any non-empty "tag" value selects negative history; the text of the value itself is
        // never read.
        if (TextUtils.isEmpty(tag)) {
            type = ALL_HISTORY;
            mTvTitle.setText("我的信用历史");
        } else {
            type = NEGATIVE_HISTORY;
            mTvTitle.setText("我的负面信用");
        }
        getCreditHistory();
    }

    private void getCreditHistory() {
        // Always asks for page 1, and passes an empty string in the loading-message position.
        apiHelper.myCreditHistory(userId, type, 1, getHttpUIDelegate(), "",
                new ApiCallback<CreditHistoryModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreditHistoryModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            // Only a "10000" code builds the list; any other code, or a failed
                            // response, leaves the previous adapter (if any) in place.
                            if (data.code.equals("10000")) {
                                setPageInfo(data.getData().getPage());
                                mRvHistory.setLayoutManager(new LinearLayoutManager(CreditHistoryActivity.this));
                                mAdapter = new HistoryAdapter(R.layout.layout_credit_item, data.getData().getR1_CreditList());
                                mAdapter.setOnLoadMoreListener(CreditHistoryActivity.this);
                                // Load-more is switched on only when the server holds more rows
                                // than fit on one page: 25 rows with a page size of 10 enable it,
                                // 8 rows do not.
                                mAdapter.setEnableLoadMore(mToTalCount > mPageSize);
                                mAdapter.setEmptyView(getEmptyView("暂无信用历史记录"));
                                mAdapter.setLoadMoreView(new CustomLoadMoreView());
                                mRvHistory.setAdapter(mAdapter);
                            }
                        }
                    }
                });
    }

    private void setPageInfo(Page page) {
        mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    private View getEmptyView(String text) {
        View emptyView = getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvHistory.getParent(), false);
        TextView mTvMsg = (TextView) emptyView.findViewById(R.id.tv_msg);
        mTvMsg.setText(text);
        return emptyView;
    }

    @Override
    public void onLoadMoreRequested() {
        // Pull-to-refresh is turned off so it cannot rebuild the list while a page is being
        // appended; it is turned back on right after the request is sent, not when it returns.
        mSwipeRefresh.setEnabled(false);
        // With mCurrentPage 1 and mTotalPage 3 this asks for page 2; once the last page is loaded,
        // the else branch ends paging.
        if (mCurrentPage < mTotalPage) {
            apiHelper.myCreditHistory(userId, type, mCurrentPage + 1, getHttpUIDelegate(), "", new ApiCallback<CreditHistoryModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, CreditHistoryModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data.code.equals("10000")) {
                            setPageInfo(data.getData().getPage());
                            List<CreditHistoryModel.Data.R1_CreditList> mList = data.getData().getR1_CreditList();
                            // A null or empty page is reported as a failed load, so the footer
                            // shows the failure state rather than the end state.
                            if (mList != null && mList.size() > 0) {
                                mAdapter.addData(mList);
                                mAdapter.loadMoreComplete();
                            } else {
                                mAdapter.loadMoreFail();
                            }
                        } else {
                            mAdapter.loadMoreFail();
                        }
                    } else {
                        mAdapter.loadMoreFail();
                    }
                }
            });
            mSwipeRefresh.setEnabled(true);
        } else {
            // loadMoreEnd runs one second later through the list's message queue instead of
            // directly inside the load-more callback.
            mRvHistory.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mAdapter.loadMoreEnd();
                }
            }, 1000);
            mSwipeRefresh.setEnabled(true);
        }
    }

    @Override
    public void onRefresh() {
        getCreditHistory();
        // The refresh spinner is hidden at once; the rebuilt list appears only when the request
        // returns.
        mSwipeRefresh.setRefreshing(false);
    }


    private class HistoryAdapter extends BaseQuickAdapter<CreditHistoryModel.Data.R1_CreditList, BaseViewHolder> {

        public HistoryAdapter(int layoutResId, List<CreditHistoryModel.Data.R1_CreditList> list) {
            super(layoutResId, list);
        }

        @Override
        protected void convert(BaseViewHolder helper, CreditHistoryModel.Data.R1_CreditList item) {
            helper.setText(R.id.tv_remark, item.getRemark())
                    .setText(R.id.tv_time, sdf.format(new Date(Long.parseLong(item.getTime()) * 1000)));
            // Type "1" shows the score with a plus sign and any other type with a minus, so a
            // score of 5 renders as "+5" or "-5".
            if (item.getType().equals("1")) {
                helper.setText(R.id.tv_score, "+" + item.getScorc());
            } else {
                helper.setText(R.id.tv_score, "-" + item.getScorc());
            }
        }
    }
}
