/*
 * Shows the settlement for a finished ride and the extras that follow it. On start it asks the
 * server to settle the ride. The reply fills cost, time and balance, and a gift other than "0"
 * starts a delayed nearby place search whose hits decide whether the gift can be claimed. Taps
 * open the route detail, a gift dialog that claims the gift, or a share dialog that posts an
 * invitation link built from a second request. poiList, gift and the riding_status cache entry tie
 * these steps together, and leaving by back clears riding_status and returns RIDE_FINISH to the
 * caller.
 */
package com.obroro.xiaolong.controller.lock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.main.CamelBikeFragment;
import com.obroro.xiaolong.controller.map.ShareDialog;
import com.obroro.xiaolong.controller.my.RouteDetailActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.model.MyInvitationModel;
import com.obroro.xiaolong.model.RideFinishModel;
import com.obroro.xiaolong.model.RouteDetailModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 骑行结束页面
 */
@EActivity(R.layout.activity_ride_finish)
public class RideFinishActivity extends BaseBackActivity implements
        PoiSearch.OnPoiSearchListener {

    /**
     * Result code set by both back exits, the back key in onKeyDown and the back view in onClick,
     * so the caller can tell that the settlement page was closed.
     */
    public static final int RIDE_FINISH = 0x02;
    @ViewById(R.id.tv_ride_cost)
    TextView mTvCost;

    @ViewById(R.id.tv_ride_time)
    TextView mTvTime;

    @ViewById(R.id.tv_gift)
    TextView mTvGift;

    @ViewById(R.id.tv_balance)
    TextView mTvBalance;

    @ViewById(R.id.tv_coupon_used)
    TextView mTvCoupanUsed;

    @ViewById(R.id.layout_page)
    LinearLayout mLayPage;
    /**
     * userId is loaded in initUI before any request is made. gift and routeId come from the
     * settlement reply, stay null until it arrives, and gate the gift and route taps.
     */
    private String userId;
    private String gift;
    private String routeId;
    /**
     * range, latLng and desList are set together, and only when the reply carries a gift; the
     * handler's delayed search reads them.
     */
    private String range;
    private List<String> desList;
    private LatLonPoint latLng;
    /**
     * The search objects are replaced on each doSearchQuery call, and the activity itself receives
     * the results.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private PoiSearch.SearchBound searchBound;
    /**
     * Cache that holds user_id and the riding_status entry, which this page sets and removes.
     */
    private ACache mACache;

    /**
     * 延时后按目的地类型发起周边POI搜索
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 1 is posted one second after a settlement reply that carries a gift;
            // onDestroy removes it if the page closes first.
            switch (msg.what) {
                case 1:

                    // Joins the type names with a pipe and then drops the trailing one, so [公交站,
                    // 地铁站] becomes "公交站|地铁站", which is passed as the search type.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < desList.size(); i++) {
                        sb.append(desList.get(i) + "|");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    // range arrives as a string and is parsed here to an int, the radius of the
                    // search around the ride's position.
                    doSearchQuery(sb.toString(),
                            RideFinishActivity.this.latLng,
                            Integer.valueOf(range));

                    break;
            }
        }
    };

    /**
     * Runs after the views are bound. userId must be loaded first because getRideFinishInfo reads
     * the field. The gift label starts as "暂无红包" in grey and changes only if the reply carries a
     * gift.
     */
    @AfterViews
    void initUI() {
        CamelBikeFragment.flag =1;
        mACache = ACache.get(this);
         userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(this , getResources().getColor(R.color.status_bar_bg) , true);
        mTvGift.setText("暂无红包");
        mTvGift.setTextColor(Color.parseColor("#999999"));
        getRideFinishInfo();
        getInvitation();
    }

    private void getRideFinishInfo() {
        // Empties hits from any earlier search, so the gift tap only sees places found for this
        // settlement.
        poiList.clear();
        apiHelper.rideFinish(userId, getHttpUIDelegate(), "结算中",
                new ApiCallback<RideFinishModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response,
                                                 RideFinishModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            // Only code 10000 fills the page, and mLayPage is made visible only in
                            // this branch; any other code toasts the server's message.
                            if (data.code.equals("10000")) {
                                mTvCost.setText(data.getData().getR1_Amount());
                                mTvTime.setText(data.getData().getR2_RideTime()
                                        + "分");
                                mTvBalance.setText(data.getData().getR5_Balance()
                                        + "元");
                                gift = data.getData().getR4_Gift();
                                routeId = data.getData().getR3_RouteId();
                                String coupan = data.getData().getTickInfo();
                                // The coupon line changes only when the reply has ticket info, and
                                // then it shows the fixed coupon_used string, not the ticket
                                // itself.
                                if (coupan != null) {
                                    mTvCoupanUsed.setText(getText(R.string.coupon_used).toString());
                                }
                                // A gift of "0" counts as no gift: the label keeps its initial
                                // text and no search runs. Any other value keeps the position,
                                // radius and destination types, shows "查询中", and schedules the
                                // search one second later.
                                if (!"0".equals(gift)) {
                                    double lat, lon;
                                    lat = data.getData().getR6_Position()
                                            .getLatitude();
                                    lon = data.getData().getR6_Position()
                                            .getLongitude();
                                    range = data.getData().getR8_Range();
                                    latLng = new LatLonPoint(lat, lon);

                                    desList = getDestination(data.getData()
                                            .getR7_Destination());

                                    mTvGift.setText("查询中");
                                    mTvGift.setTextColor(Color.parseColor("#999999"));
                                    handler.sendMessageDelayed(
                                            handler.obtainMessage(1), 1000);
                                }
                                mLayPage.setVisibility(View.VISIBLE);
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
    }

    @Override
    @Click({R.id.layout_route, R.id.layout_gift, R.id.tv_share})
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Same exit as the back key: riding_status is dropped, RIDE_FINISH is set as the
            // result and the page finishes.
            case R.id.iv_back:
                mACache.remove("riding_status");
                setResult(RIDE_FINISH);
                finish();
                break;

            case R.id.layout_route:
                // Does nothing until the settlement reply has supplied a route id.
                if (!TextUtils.isEmpty(routeId)) {
                    getRouteDetail(routeId);
                }

                break;

            case R.id.layout_gift:
                // Opens only for a gift other than "0" when at least one nearby place was found; a
                // gift of "5" shows as "¥5". getGift empties poiList on success, so a second tap
                // after claiming does nothing.
                if (!TextUtils.isEmpty(gift) && !"0".equals(gift) && poiList != null && poiList.size() > 0) {
                    GiftDialog giftDialog = new GiftDialog(
                            RideFinishActivity.this, "¥" + gift,
                            new GiftDialog.OnCustomDialogListener() {

                                @Override
                                public void back(int typ) {
                                    // Only choice 1 from the dialog claims the gift; any other
                                    // value does nothing here.
                                    if (typ == 1) {
                                        getGift();
                                    }
                                }
                            });
                    giftDialog.show();
                }

                break;

            case R.id.tv_share:
                // Each of the four targets first checks for a network, then shares the same cached
                // link from getWeb and reports through umShareListener.
                ShareDialog dialog = new ShareDialog(this,
                        new ShareDialog.OnClickDialogListener() {
                            @Override
                            public void back(View typ) {
                                switch (typ.getId()) {
                                    case R.id.iv_weixin:
                                        if (checkShare(getApplicationContext())){
                                            new ShareAction(RideFinishActivity.this)
                                                    .setPlatform(SHARE_MEDIA.WEIXIN)
                                                    .withMedia(getWeb())
                                                    .setCallback(umShareListener)
                                                    .share();
                                        }
                                        break;

                                    case R.id.iv_pengyou:
                                        if (checkShare(getApplicationContext())){
                                            new ShareAction(RideFinishActivity.this)
                                                    .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                                    .withMedia(getWeb())
                                                    .setCallback(umShareListener)
                                                    .share();
                                        }
                                        break;

                                    case R.id.iv_qq:
                                        if (checkShare(getApplicationContext())){
                                            new ShareAction(RideFinishActivity.this)
                                                    .setPlatform(SHARE_MEDIA.QQ)
                                                    .withMedia(getWeb())
                                                    .setCallback(umShareListener)
                                                    .share();
                                        }
                                        break;

                                    case R.id.iv_qq_zone:
                                        if (checkShare(getApplicationContext())){
                                            new ShareAction(RideFinishActivity.this)
                                                    .setPlatform(SHARE_MEDIA.QZONE)
                                                    .withMedia(getWeb())
                                                    .setCallback(umShareListener)
                                                    .share();
                                        }
                                        break;

                                    default:
                                        break;
                                }

                            }
                        });
                // The dialog window is placed at the bottom, stretched to full width with no
                // padding, and sized to its content.
                Window w = dialog.getWindow();
                w.setGravity(Gravity.BOTTOM); // dialog 显示在底部
                w.setWindowAnimations(R.style.popWindow_animation);
                w.getDecorView().setPadding(0, 0, 0, 0);
                // 获得window窗口的属性
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // 设置窗口属性
                w.setAttributes(lp);

                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * Returns whether a network is up. When it is not, it toasts error_not_network and the caller
     * skips the share.
     */
    private boolean checkShare(Context context) {
        boolean isShare = false;
        if (isConnect(context)) {
            isShare = true;
        } else {
            toast(R.string.error_not_network);
        }
        return isShare;
    }

    /**
     * 检测网络是否可用
     */
    public static boolean isConnect(Context context) {
        // True only when an active network exists, reports itself connected and is in state
        // CONNECTED. A missing service or any exception counts as offline.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context
                    .getSystemService(CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
            ;
        }
        return false;
    }

    /**
     * Claims the gift for the current user. On code 10000 the label becomes "已领取", poiList is
     * emptied to block a second claim, and riding_status is removed; other replies change nothing.
     */
    private void getGift() {

        apiHelper.getGift(userId, getHttpUIDelegate(), "领取中",
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response,
                                                 BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                toast("领取成功");
                                poiList.clear();
                                mTvGift.setText("已领取");
                                mACache.remove("riding_status");
                            }
                        }
                    }
                });
    }

    /**
     * 把目的地编号转换为对应的POI搜索类型名称
     *
     * @param destination 格式：以逗号分隔的目的地编号，如 1,2
     * @return 搜索类型名称列表
     */
    private List<String> getDestination(String destination) {
        // A string without a comma is a single code, so "3" gives [学校]. Otherwise each
        // comma-separated part is mapped in order, so "1,2" gives [公交站, 地铁站].
        List<String> desList = new ArrayList<String>();
        if (destination.indexOf(",") == -1) {
            desList.add(getDes(destination));
            return desList;
        }
        String[] des = destination.split(",");
        for (int i = 0; i < des.length; i++) {
            desList.add(getDes(des[i]));
        }

        return desList;
    }

    private String getDes(String des) {
        String strDes = "";
        // Each code is parsed as an integer. Codes outside 1 to 5 map to an empty name, which
        // still takes a slot in the list and in the joined search type.
        switch (Integer.parseInt(des)) {
            case 1:
                strDes = "公交站";
                break;

            case 2:
                strDes = "地铁站";
                break;

            case 3:
                strDes = "学校";
                break;

            case 4:
                strDes = "医院";
                break;

            case 5:
                strDes = "银行";
                break;

            default:
                break;
        }
        return strDes;
    }

    /**
     * 开始进行poi搜索
     */
    private void doSearchQuery(String select_type, LatLonPoint latLonPoint,
                                 int juli) {

        // Searches by type only, with an empty keyword, in the fixed city, and returns only the
        // first page of at most 10 places.
        query = new PoiSearch.Query("", select_type, "深圳");
        // keyWord表示搜索字符串，第二个参数表示POI搜索类型，二者选填其一，选用POI搜索类型时建议填写类型代码，码表可以参考下方（而非文字）
        // cityCode表示POI搜索区域，可以是城市编码也可以是城市名称，也可以传空字符串，空字符串代表全国在全国范围内进行搜索
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // With a position, the search is bounded to a circle of radius juli around it; without
        // one, only the city limits it.
        if (latLonPoint != null) {
            searchBound = new PoiSearch.SearchBound(latLonPoint, juli);
            poiSearch.setBound(searchBound);
        }
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    /**
     * Created when the activity is constructed, so it exists before initUI clears it.
     * onPoiSearched fills it; getRideFinishInfo and a successful claim empty it. A non-empty list
     * is what allows a claim.
     */
    ArrayList<PoiItem> poiList = new ArrayList<PoiItem>();

    /**
     * POI信息查询回调方法
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Any other result code, or a null result, leaves the label at "查询中" and poiList
        // unchanged.
        if (rCode == 1000) {// 1000 表示搜索成功
            if (result != null) {// 搜索poi的结果
                ArrayList<PoiItem> pois = result.getPois();
                // Hits are appended, not replaced. With any places, the gift shows as unclaimed in
                // red and riding_status is stored as "2"; with none, the label says no gift and
                // riding_status is removed.
                poiList.addAll(pois);
                if (poiList.size() > 0) {
                    mTvGift.setText("未领取");
                    mTvGift.setTextColor(Color.parseColor("#ff584b"));
                    mACache.put("riding_status","2");
                } else {
                    mTvGift.setText("未获得红包");
                    mACache.remove("riding_status");
                }

            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * 行程详情
     *
     * @param routeId 行程id
     */
    private void getRouteDetail(String routeId) {
        // Reads user_id from the cache again rather than from the field. On code 10000 with data
        // present, the detail object goes to RouteDetailActivity as the "detail" extra; a success
        // without data opens nothing.
        String userId = mACache.getAsString("user_id");
        apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(), "加载中",
                new ApiCallback<RouteDetailModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response,
                                                 RouteDetailModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                RouteDetailModel.Data detailData = data.getData();
                                if (null != detailData) {
                                    Intent intent = new Intent(RideFinishActivity.this, RouteDetailActivity.class);
                                    intent.putExtra("detail", detailData);
                                    startActivity(intent);
                                }
                            } else {
                                toast("获取行程详情失败");
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Drops the pending search message so that doSearchQuery cannot run after the page is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves exactly like the back view and is consumed; all other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mACache.remove("riding_status");
            setResult(RIDE_FINISH);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //友盟分享监听
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            toast("分享成功啦");
        }

        // A null throwable gets the plain failure text. A message containing "2008" gets
        // share_failed_noapp; any other message is appended to share_failed.
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if (t != null) {
                if (t.getMessage().contains("2008")) {
                    toast(getString(R.string.share_failed_noapp));
                } else {
                    toast(getString(R.string.share_failed) + t.getMessage());
                }
            } else {
                toast(getString(R.string.share_failed));
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            toast("分享取消了");
        }
    };

    /**
     * Set from getInvitation's reply; the first getWeb call reads it and replaces it with its
     * encoded form.
     */
    private String invitation = null;

    /**
     * Requested once at start. Only code 10000 stores the invitation; any other reply leaves it
     * null.
     */
    private void getInvitation() {
        String userId = ACache.get(this).getAsString("user_id");
        apiHelper.myInvitation(userId, getHttpUIDelegate(), "加载中",
                new ApiCallback<MyInvitationModel>() {

                    @Override
                    protected void onApiCallback(HttpResponse response,
                                                 MyInvitationModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                invitation = data.getData().getR1_Invitation();
                            }
                        }
                    }
                });
    }

    /**
     * Share link cached on the first share and reused for every platform after that.
     */
    private UMWeb web;
    /**
     * Built once and cached. The invitation is URL-encoded in place and sent as the code
     * parameter, so later changes to it do not reach the share page. A code not yet received goes
     * out empty.
     */
    public UMWeb getWeb() {
        if (web == null) {
            invitation = URLEncoder.encode(invitation == null ? "" : invitation);
            web = new UMWeb("http://share.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + invitation);
            web.setTitle("好友邀请");
            web.setThumb(new UMImage(this, R.drawable.camelbb_icon));
            web.setDescription("结伴骑行，相约旧识的路。");
        }
        return web;
    }
}
