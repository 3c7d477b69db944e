/*
 * Place search screen. Each edit of the search box starts an asynchronous POI query for the
 * trimmed text, and the results fill a list of titles and snippets. Tapping a row returns that
 * place's coordinates to the caller.
 */
package com.obroro.xiaolong.controller.address;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.model.PositionItem;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

/**
 * 地点搜索：输入关键字查找地点，选中的地点以 "item"（PositionItem）返回
 */
@EActivity(R.layout.activity_search)
public class SearchAcivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener {
    @ViewById(R.id.tv_pos)
    TextView mTvPos;
    @ViewById(R.id.et_search)
    EditText mEtSearch;
    @ViewById(R.id.lv_result)
    ListView mLvResult;
    private final List<PoiItem> mPois = new ArrayList<PoiItem>();
    private ArrayAdapter<String> mAdapter;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
        String pos = getIntent().getStringExtra("mPos");
        // The current address comes from the "mPos" extra. A missing or empty value shows the
        // unknown-place text instead.
        mTvPos.setText("当前位置：" + (TextUtils.isEmpty(pos) ? "未知位置" : pos));
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mLvResult.setAdapter(mAdapter);
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke sends its own query.
                search(s.toString().trim());
            }
        });
    }

    private void search(String keyword) {
        // Blank input, including text that is only spaces before trim, clears the list without
        // querying.
        if (TextUtils.isEmpty(keyword)) {
            showPois(new ArrayList<PoiItem>());
            return;
        }
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", "");
        // Only the first page of up to 20 results is requested, and no further pages are loaded.
        query.setPageSize(20);
        query.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // On any code other than 1000, or a null result, the previous list stays on screen.
        if (code == 1000 && result != null) {
            showPois(result.getPois());
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }

    private void showPois(List<PoiItem> pois) {
        // mPois and the adapter are rebuilt together in the same order. That lets onPoiClick use
        // the row position directly.
        mPois.clear();
        mPois.addAll(pois);
        mAdapter.clear();
        for (PoiItem poi : pois) {
            // The row text joins title and snippet with a newline, giving a two-line entry.
            mAdapter.add(poi.getTitle() + "\n" + poi.getSnippet());
        }
    }

    @ItemClick(R.id.lv_result)
    void onPoiClick(int position) {
        // position is the row index. It is valid here because mPois matches the adapter's order.
        PoiItem poi = mPois.get(position);
        Intent data = new Intent();
        data.putExtra("item", new PositionItem(poi.getLatLonPoint().getLatitude(),
                poi.getLatLonPoint().getLongitude()));
        // The caller reads the chosen point from the "item" extra, and the screen closes right
        // after.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
