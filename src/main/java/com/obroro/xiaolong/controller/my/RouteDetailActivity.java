/*
 * Shows one finished ride. The ride record passed in the launching Intent under "detail" fills the
 * text fields, and its location list is drawn on an AMap map with start and end markers and a
 * route line. Points are converted from GPS coordinates to the map's system before display. The
 * route is first sent to the trace-correction client, and the converted raw points are drawn if
 * correction fails. With no locations the map centres on one fresh location fix instead, while the
 * invitation code is fetched so the share dialog can build a link for WeChat or QQ targets.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.controller.map.LocationTask;
import com.obroro.xiaolong.controller.map.OnLocationGetListener;
import com.obroro.xiaolong.controller.map.ShareDialog;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.MyInvitationModel;
import com.obroro.xiaolong.model.PositionEntity;
import com.obroro.xiaolong.model.RouteDetailModel.Data;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.ImageLoaderManager;
import com.obroro.xiaolong.util.StatusUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 路线详情界面
 */
public class RouteDetailActivity extends BaseBackActivity {
  private static final String TAG = "RouteDetailActivity";
  /**
   * 地图控件
   */
  private MapView mapView;
  /**
   * 缓存
   */
  private ACache mACache;

  private CircleImageView mIvPhoto;
  /**
   * Views for the ride values; setText leaves a view untouched when its value is null or empty, so
   * the layout default stays visible.
   */
  private TextView mTvPhone, mTvBikeNo, mTvTime, mTvCost, mTvSave, mTvDistance;
  private TextView mTvShare;
  /**
   * Map controller taken from mapView once in initUI; every marker and polyline goes through it,
   * so it must exist before addRouteLine or the location callback runs.
   */
  private AMap mAMap;

  //友盟分享
  private UMWeb web;
  /**
   * Turns the outcome of each share started from the share dialog into a toast; the start event is
   * ignored.
   */
  private UMShareListener umShareListener = new UMShareListener() {
    @Override
    public void onStart(SHARE_MEDIA share_media) {

    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
      toast("分享成功啦");
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
      if (throwable != null) {
        // A message containing "2008" gets the dedicated no-app string; any other message is
        // appended to the generic failure text.
        if (throwable.getMessage().contains("2008")) {
          toast(getString(R.string.share_failed_noapp));
        } else {
          toast(getString(R.string.share_failed) + throwable.getMessage());
        }
      } else {
        toast(getString(R.string.share_failed));
      }
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
      toast("分享取消了");
    }
  };
  /**
   * Stays null until getInvitation's request succeeds with body code "10000"; getWeb later
   * overwrites it with its URL-encoded form.
   */
  private String invitation = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_routedetail);
    mACache = ACache.get(this);
    // Called after setContentView because initUI looks up views from activity_routedetail; it also
    // needs the Bundle to pass on to mapView.onCreate.
    initUI(savedInstanceState);
  }

  @SuppressWarnings("deprecation")
  void initUI(Bundle savedInstanceState) {
    StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
    // 获取地图控件引用
    mapView = (MapView) findViewById(R.id.map);
    // 此方法必须重写
    mapView.onCreate(savedInstanceState);

    //初始化一些控件，根据数据做出相应变化
    Data data = (Data) getIntent().getSerializableExtra("detail");

    // Precondition: the launching Intent carries a Data under "detail"; all six text values and
    // the location list come from that one object.
    String phone = data.getR1_Phone();
    String bikeNo = data.getR2_biekNo();
    String time = data.getR3_RideTime();
    String cost = data.getR4_Expense();
    String save = data.getR6_Save();
    String distance = data.getR5_Distance();
    // 头像
    mIvPhoto = (CircleImageView) findViewById(R.id.iv_photo);

    //头像
    UserInfoModel.Data userInfo = (UserInfoModel.Data) mACache.getAsObject("user_info");
    // The avatar comes from the cached user_info entry (VerifyFinishActivity stores it), not from
    // the ride record; with no entry or an empty URL the view keeps its layout image.
    if (userInfo !=  null){
      String url = userInfo.getR1_User().getImageUrl();
      if (!TextUtils.isEmpty(url)) {
        String newUrl = url.replaceAll("\\/", "/");
        // 网络加载图片
        ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto);
      }
    }
    mTvPhone = (TextView) findViewById(R.id.tv_phone);
    mTvBikeNo = (TextView) findViewById(R.id.tv_bikeno);
    mTvTime = (TextView) findViewById(R.id.tv_ride_time);
    mTvCost = (TextView) findViewById(R.id.tv_ride_cost);
    mTvSave = (TextView) findViewById(R.id.tv_ride_save);
    mTvDistance = (TextView) findViewById(R.id.tv_distance);
    mTvShare = (TextView) findViewById(R.id.tv_share);
    // The activity itself is the listener, and onClick routes tv_share to the share dialog.
    mTvShare.setOnClickListener(this);
    setText(mTvPhone, phone);
    setText(mTvBikeNo, bikeNo);
    setText(mTvTime, time);
    setText(mTvCost, cost);
    setText(mTvSave, save);
    setText(mTvDistance, distance);
    // 初始化地图控制器对象
    if (mAMap == null) {
      mAMap = mapView.getMap();
      //隐藏3D俯视视角
      mAMap.getUiSettings().setTiltGesturesEnabled(false);
      //关闭地图上的缩放按钮显示
      mAMap.getUiSettings().setZoomControlsEnabled(false);
      //设置，是否允许手势控制地图旋转
      mAMap.getUiSettings().setRotateGesturesEnabled(false);
    }
    //地图初始化
    if (data.getR7_Locations() == null || data.getR7_Locations().size() == 0) {
      toast(getText(R.string.get_rout_failed).toString());
      // 初始化当前位置
      getCurrentPosition();
    } else {
      // The first and last entries mark the ride's ends; for a one-point ride both markers land on
      // the same spot.
      Data.R7_Locations startpoint = data.getR7_Locations().get(0);
      Data.R7_Locations endpoint = data.getR7_Locations().get(data.getR7_Locations().size() - 1);
      LatLng startLatLng = new LatLng(startpoint.getLatitude(), startpoint.getLongitude());
      LatLng endLatLng = new LatLng(endpoint.getLatitude(), endpoint.getLongitude());
      //起点终点
      mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convert(startLatLng, CoordinateConverter.CoordType.GPS), 15));
      addStartMarker(convert(startLatLng, CoordinateConverter.CoordType.GPS));
      //添加终点
      addEndMarker(convert(endLatLng, CoordinateConverter.CoordType.GPS));

      // Receives the raw list, since addRouteLine does its own conversion and correction request.
      addRouteLine(data.getR7_Locations());
    }

    //初始化邀请码
    getInvitation();
  }

  //初始化点击事件
  @Override
  public void onClick(View v) {
    // The parent handler runs first; here only tv_share is handled.
    super.onClick(v);
    switch (v.getId()) {
      case R.id.tv_share:
        //分享
        ShareDialog dialog = new ShareDialog(this, new ShareDialog.OnClickDialogListener() {
          @Override
          public void back(View view) {
            switch (view.getId()) {
              case R.id.iv_weixin:
                if (checkShare(getApplicationContext())) {
                  new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                          .withMedia(getWeb())
                          .setCallback(umShareListener)
                          .share();
                }
                break;
              case R.id.iv_pengyou:
                if (checkShare(getApplicationContext())) {
                  new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                          .withMedia(getWeb())
                          .setCallback(umShareListener)
                          .share();
                }
                break;
              case R.id.iv_qq:
                if (checkShare(getApplicationContext())) {
                  new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.QQ)
                          .withMedia(getWeb())
                          .setCallback(umShareListener)
                          .share();
                }
                break;
              case R.id.iv_qq_zone:
                if (checkShare(getApplicationContext())) {
                  new ShareAction(RouteDetailActivity.this).setPlatform(SHARE_MEDIA.QZONE)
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
        // These window settings make the dialog a full-width sheet at the bottom with no decor
        // padding and the popWindow animation; show() comes last so they apply on first display.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);// 底部
        window.setWindowAnimations(R.style.popWindow_animation);// 添加动画
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
        break;
      default:
        break;
    }
  }

  /**
   * Gate for every share: true only when isConnect sees a connected network, otherwise it shows
   * the no-network toast and returns false.
   */
  private boolean checkShare(Context context) {
    boolean flag = false;
    if (isConnect(context)) {
      flag = true;
    } else {
      toast(R.string.error_not_network);
    }
    return flag;
  }

  /**
   * 判断is是否连网
   */
  public static boolean isConnect(Context context) {
    // True only when an active network exists, reports connected and is in state CONNECTED; any
    // exception thrown on the way falls through to false.
    try {
      ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity != null) {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
          if (info.getState() == NetworkInfo.State.CONNECTED) {
            return true;
          }
        }
      }
    } catch (Exception e) {

    }
    return false;
  }

  /**
   * Skips null views and null or empty text, so a missing ride field keeps what the layout shows.
   */
  private void setText(TextView tv, String content) {
    if (tv != null && !TextUtils.isEmpty(content)) {
      tv.setText(content);
    }
  }

  /**
   * Builds two lists from the same locations: latLngList holds GPS-converted points for the
   * fallback line, and paths holds unconverted points for the trace-correction request. Which list
   * is drawn is decided later, asynchronously, by the listener.
   */
  private void addRouteLine(List<Data.R7_Locations> locations) {

    // Final because the listener below reads it when the correction request fails.
    final ArrayList<LatLng> latLngList = new ArrayList<>();
    //轨迹纠偏
    if (locations.size() == 0) {
      latLngList.add(convert(new LatLng(mlatitude, mlongitude), CoordinateConverter.CoordType.GPS));
      latLngList.add(convert(new LatLng(mlatitude, mlongitude), CoordinateConverter.CoordType.GPS));
    }
    for (int i = 0; i < locations.size(); i++) {
      LatLng orginal = new LatLng(locations.get(i).getLatitude(), locations.get(i).getLongitude());
      LatLng changed = convert(orginal, CoordinateConverter.CoordType.GPS);
      latLngList.add(changed);
    }

    LBSTraceClient lbsTraceClient = new LBSTraceClient(this.getApplicationContext());
    List<TraceLocation> paths = new ArrayList<>();
    for (int i = 0; i < locations.size(); i++) {
      TraceLocation location = getTraceLocation(locations.get(i));
      paths.add(location);
    }
    // onRequestFailed draws the locally converted points, onFinished draws the corrected points
    // returned by the client, and progress updates are ignored.
    lbsTraceClient.queryProcessedTrace(0, paths, 1, new TraceListener() {
      @Override
      public void onRequestFailed(int i, String s) {
        //画出轨迹（纠偏失败）
        drowPoluLine(latLngList);
      }

      @Override
      public void onTraceProcessing(int i, int i1, List<LatLng> latLngs) {

      }

      @Override
      public void onFinished(int i, List<LatLng> latLngs, int i1, int i2) {
        //画出轨迹（纠偏成功）
        drowPoluLine(latLngs);
      }
    });

  }

  /**
   * Copies only latitude and longitude; no time, speed or bearing is set on the TraceLocation.
   */
  private TraceLocation getTraceLocation(Data.R7_Locations locations) {
    TraceLocation traceLocation = new TraceLocation();
    traceLocation.setLatitude(locations.getLatitude());
    traceLocation.setLongitude(locations.getLongitude());
    return traceLocation;
  }

  //画出轨迹
  private void drowPoluLine(List<LatLng> list) {
    // Each call adds a new polyline of width 13 in colour #537edc; earlier lines stay on the map.
    mAMap.addPolyline(new PolylineOptions()
            .addAll(list)
            .width(13)
            .color(Color.parseColor("#537edc")));
  }

  //坐标转换
  private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coord) {
    // 初始化coordinateConverter
    CoordinateConverter coordinateConverter = new CoordinateConverter(this);
    // 设置待转换坐标类型
    coordinateConverter.from(coord);
    /*
     * sourceLatLng待转换坐标点 LatLng类型
     * 执行转换操作
     */
    coordinateConverter.coord(sourceLatLng);
    // Converts the single point set by coord() from the type given to from(); a new converter is
    // created for every point.
    LatLng desLatLng = coordinateConverter.convert();
    return desLatLng;
  }

  /**
   * Adds the start_position icon with its info window disabled and keeps the marker in
   * startMarker.
   */
  protected void addStartMarker(LatLng point) {
    BitmapDescriptor bitmapDescriptor
            = BitmapDescriptorFactory.fromResource(R.drawable.start_position);
    startMarker = mAMap.addMarker(new MarkerOptions().position(point)
            .icon(bitmapDescriptor)
            .infoWindowEnable(false)
            .title("起点"));
  }

  /**
   * Same as addStartMarker, with the end_position icon and the end title.
   */
  protected void addEndMarker(LatLng point) {
    BitmapDescriptor bitmapDescriptor
            = BitmapDescriptorFactory.fromResource(R.drawable.end_position);
    startMarker = mAMap.addMarker(new MarkerOptions().position(point)
            .icon(bitmapDescriptor)
            .infoWindowEnable(false)
            .title("终点"));
  }

  /**
   * 方法必须重写
   */
  @Override
  protected void onResume() {
    super.onResume();
    // MapView follows the activity only through these forwards; each override calls super and then
    // the matching MapView method.
    mapView.onResume();
  }

  /**
   * 方法必须重写
   */
  @Override
  protected void onPause() {
    super.onPause();
    mapView.onPause();
  }

  /**
   * 方法必须重写
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    mapView.onSaveInstanceState(outState);
  }

  /**
   * 方法必须重写
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
  }

  /**
   * Holds whichever marker was added last by any of the three marker-adding paths; each call
   * overwrites it.
   */
  private Marker startMarker;

  //初始化邀请码
  private void getInvitation() {
    // user_id is read from the cache; the reply arrives later and fills invitation only on HTTP
    // success with body code "10000", so a share before that sends an empty code.
    String userId = ACache.get(this).getAsString("user_id");
    apiHelper.myInvitation(userId, this.getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {
      @Override
      protected void onApiCallback(HttpResponse response, MyInvitationModel model) {
        super.onApiCallback(response, model);
        if (response.isSuccessful()) {
          if (model.code.equals("10000")) {
            invitation = model.getData().getR1_Invitation();
          }
        }
      }
    });
  }

  /**
   * Builds the share link once and keeps it in web, so the invitation value at the first share is
   * used for the rest of the activity's life.
   */
  public UMWeb getWeb() {
    if (web == null) {
      // Replaces invitation with its URL-encoded form, so the field no longer holds the raw code.
      // A code not yet received goes out empty.
      invitation = URLEncoder.encode(invitation == null ? "" : invitation);
      // The encoded code is appended as the final query parameter of the download page link.
      web = new UMWeb("http://app.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + invitation);
      web.setTitle("好友邀请");//标题
      web.setThumb(new UMImage(this, R.drawable.camelbb_icon));  //缩略图
      web.setDescription("结伴骑行，相约旧识的路。");//描述
    }
    return web;
  }

  /**
   * Last fix from getCurrentPosition; both stay 0.0 until its callback runs.
   */
  double mlatitude = 0.0;
  double mlongitude = 0.0;

  /**
   * 当前位置获取
   */
  private void getCurrentPosition() {
    // Asks for one location fix; on arrival the map centres on it at zoom 15 and an icon_position
    // marker is added. Unlike ride points, this position is used without GPS conversion.
    final LocationTask locationTask = new LocationTask(getApplicationContext());
    locationTask.setOnLocationGetListener(new OnLocationGetListener() {
      @Override
      public void onLocationGet(PositionEntity positionEntity) {
        mlatitude = positionEntity.latitue;
        mlongitude = positionEntity.longitude;

        LatLng latLng = new LatLng(mlatitude, mlongitude);
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        //向地图添加marker
        BitmapDescriptor bitmapDescriptor
                = BitmapDescriptorFactory.fromResource(R.drawable.icon_position);
        startMarker = mAMap.addMarker(new MarkerOptions().position(latLng)
                .icon(bitmapDescriptor)
                .infoWindowEnable(false)
                .title("起点"));
      }

      @Override
      public void onRegecodeGet(PositionEntity positionEntity) {
        //不需要反向解析的地址
      }
    });
    locationTask.startSingleLocate();
  }
}
