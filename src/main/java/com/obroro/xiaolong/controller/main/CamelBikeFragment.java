/*
 * Runs the bike app's home map screen: it shows the user's position, the bikes near the map
 * centre, a walking route to a tapped bike with a reserve panel, a reservation countdown, and a
 * live ride panel. Location fixes from LocationTask drive the location marker and the first
 * nearby-bike query. Camera moves of more than 300 metres trigger refreshes, and a marker tap
 * starts a reverse geocode and a walk route search whose callback opens the pop-up panel.
 * Reservation state is kept in ACache under "book_flag" and ride state under "riding_status", so
 * onMapLoaded can rebuild the screen. Ride updates arrive as EventBus events handled on the main
 * thread, and the isRiding flag switches the map between riding and idle modes.
 */
package com.obroro.xiaolong.controller.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseFragment;
import com.obroro.xiaolong.common.quickadapter.ViewPagerAdapter;
import com.obroro.xiaolong.controller.callcenter.BugSubmitActivity_;
import com.obroro.xiaolong.controller.callcenter.IllegallyParkActivity_;
import com.obroro.xiaolong.controller.callcenter.UnlockingActivity_;
import com.obroro.xiaolong.controller.callcenter.UserServiceActivity_;
import com.obroro.xiaolong.controller.lock.LockingActivity;
import com.obroro.xiaolong.controller.lock.RideFinishActivity;
import com.obroro.xiaolong.controller.lock.RideFinishActivity_;
import com.obroro.xiaolong.controller.lock.TimerService;
import com.obroro.xiaolong.controller.login.LoginActivity_;
import com.obroro.xiaolong.controller.map.BikeManager;
import com.obroro.xiaolong.controller.map.CustomAlertDialog;
import com.obroro.xiaolong.controller.map.LocationTask;
import com.obroro.xiaolong.controller.map.MyCustomDialog;
import com.obroro.xiaolong.controller.map.OnLocationGetListener;
import com.obroro.xiaolong.controller.map.RegeocodeTask;
import com.obroro.xiaolong.controller.map.SensorEventHelper;
import com.obroro.xiaolong.controller.map.ServiceDialog;
import com.obroro.xiaolong.controller.map.WalkRouteOverlay;
import com.obroro.xiaolong.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.DefaultHttpUIDelegate;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.model.Bike;
import com.obroro.xiaolong.model.BookRoute;
import com.obroro.xiaolong.model.CheckReserveModel;
import com.obroro.xiaolong.model.GetPicModel;
import com.obroro.xiaolong.model.NearbyBikeModel;
import com.obroro.xiaolong.model.Pics;
import com.obroro.xiaolong.model.PositionEntity;
import com.obroro.xiaolong.model.PositionItem;
import com.obroro.xiaolong.model.ReserveModel;
import com.obroro.xiaolong.model.RidingModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.AMapUtil;
import com.obroro.xiaolong.util.EventUtil;
import com.obroro.xiaolong.util.GCJ2WGS;
import com.obroro.xiaolong.util.ImageLoaderManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment is itself the listener for clicks, location and reverse-geocode results, map load,
 * camera moves, marker taps, route search results and countdown end, so all of these callbacks
 * meet in the shared fields below.
 */
public class CamelBikeFragment extends BaseFragment implements View.OnClickListener, OnLocationGetListener,
        AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener,
        RouteSearch.OnRouteSearchListener, CountdownView.OnCountdownEndListener {

    private static final String TAG = "CamelBikeFragment";
    /**
     * Accuracy circle colours: the outline is a mostly opaque blue (alpha 180 of 255), and the
     * fill is almost transparent (alpha 10).
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    /**
     * Zoom level used by every camera move in this class: the first fix, moveToMyPosition and
     * moveToStartPosition.
     */
    private static final int ZOOM = 15;
    public static final int HIDE = 2;
    public static final int SHOW = 1;
    /**
     * Marker titles act as tags. The location marker and the ride marker both carry
     * LOCATION_MARKER_FLAG, while bike markers carry their bike number as title, which
     * getReserveMarkerNo reads back.
     */
    public static final String LOCATION_MARKER_FLAG = "mylocation";
    public static final String START_POSITION_MARKER_FLAG = "startposition";

    private MapView mMapView;
    private RegeocodeTask mRegeocodeTask;
    private LocationTask mLocationTask;
    private AMap mAmap;
    /**
     * Latest location fix. It is null until onLocationGet first runs, and until then
     * moveToMyPosition does nothing and the trouble and illegal-parking reports are not opened.
     */
    private LatLng myPosition;
    private Marker mLocMarker;
    private Marker mRideMarker;
    /**
     * Set by the first fix taken while not riding. That fix creates the circle and location
     * marker, centres the camera and loads nearby bikes; later fixes only move them.
     */
    private boolean mFirst = false;
    private SensorEventHelper mSensorHelper;
    private Circle mCircle;
    private ImageView mIvMyPosition;
    private ImageView mIvRefresh;
    private ImageView mIvService;
    /**
     * Map centre used for nearby-bike queries and as the start of walk routes. It is replaced on
     * every finished camera move while idle, by a search selection, and by a restored booking.
     */
    private LatLng mStartPosition;
    private LinearLayout mLayPop;
    private TextView mTvTime;
    private TextView mTvDistance;
    private TextView mTvAddress;
    private Button mBtnReserve;
    private WalkRouteOverlay walkRouteOverlay;
    private RouteSearch mRouteSearch;
    /**
     * Position of the bike the walk route leads to. onRegecodeGet accepts an address only for
     * exactly this position.
     */
    private LatLng mEndPosition;
    private WalkRouteResult mWalkRouteResult;
    /**
     * True while a walk route overlay is on the map. It stops camera moves from changing
     * mStartPosition or refreshing bikes, and stops the first fix from moving the camera.
     */
    private boolean isRoute = false;
    /**
     * Centre pin created by addMarkersToMap. It is removed whenever a walk route result arrives or
     * riding starts, and recreated when the route is cleared.
     */
    private Marker mPositionMark;
    /**
     * Riding mode flag. It is set only in getLockStatus(String) and cleared only in hideRiding.
     * While it is set, taps, refresh and position buttons are ignored.
     */
    private boolean isRiding = false;
    private LinearLayout mLayRiding;
    private TextView mTvRideCost;
    private TextView mTvRideTime;
    private TextView mTvRideSave;
    private TextView mTvRideDis;
    private TextView mTvRideBike;
    private CustomAlertDialog customAlertDialog;
    private ACache mAcache;
    private TextView mTvReserveBike;
    private LinearLayout mLayScan;
    private LinearLayout mLayReserve;
    private CountdownView mCvCountdownView;
    private LinearLayout mLayCountDown;
    private String userId;
    private String bikeNo;
    private DefaultHttpUIDelegate httpUIDelegate;
    private BikeManager mBikeManager;
    private Button mBtnLogin;
    private OnFragmentListener mCallback;
    private ServiceDialog dialog;
    public static int flag = 1;
    /**
     * Guards startRefresh so only one delayed query is pending. stopRefresh and any camera
     * movement clear it.
     */
    private boolean isRefresh;
    private LayoutInflater inflater = null;
    private MyCustomDialog mDialog;
    /**
     * Time of the last back press that showed the exit hint. A second back press within 2000 ms of
     * it finishes the activity.
     */
    long exitTime = 0;
    private View view;
    /**
     * Request code for the finish screen opened by getRidingInfo. onActivityResult reacts only to
     * this code.
     */
    private final static int GO_TO_RIDE_FINISH = 1;
    public static String RIDE_FINISH = "ride_finish";
    TextView tvDestance = null;
    TextView tvTime = null;
    private boolean isremove_riding_states = false;
    private Handler checkRideFinish = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            hasGonRideFinish = false;
        }

    };
    /**
     * Starts null, so the first finished ride always opens the finish screen.
     */
    String finishedBikeNo = null;

    private boolean hasGonRideFinish = false;
    private int changeNum = 0;
    /**
     * Bikes from the latest non-empty nearby query, as handed to BikeManager.
     */
    private ArrayList<Bike> gdList;
    private RelativeLayout vplayout;
    private ViewPager viewPager;
    /**
     * One ImageView per banner picture. getPics appends to it, and initDots and setCurDot size
     * their ranges by it.
     */
    private List<View> picViewList = new ArrayList<View>();
    private ViewPagerAdapter viewPagerAdapter = null;
    /**
     * Indicator dots, one per picture, taken from the children of ll_indicator. A disabled dot
     * marks the current page.
     */
    private ImageView[] dots;
    /**
     * Index of the dot currently shown as selected. setCurDot swaps it, and initDots resets it to
     * 0.
     */
    private int currentIndex;
    private TextView tvLine;

    /**
     * Implemented by the host activity and cast in onAttach. address() receives the address of
     * each location fix.
     */
    public interface OnFragmentListener {
        void back(int type);

        void address(String address);
    }

    /**
     * Inflates the layout and does all setup only once, keeping the view in a field for later
     * calls. The cached view is detached from any earlier parent before it is returned, because a
     * view can have only one parent and adding it to a new container would otherwise throw
     * IllegalStateException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater lif = getLayoutInflater(savedInstanceState);
        if (view == null) {
            view = lif.inflate(R.layout.layout_camelbike, container, false);
            mAcache = ACache.get(getActivity());
            initLocation();
            initMap(savedInstanceState);
            mRegeocodeTask = new RegeocodeTask(getActivity());
            mRouteSearch = new RouteSearch(getActivity());
            // Route results come back through onWalkRouteSearched on this fragment.
            mRouteSearch.setRouteSearchListener(this);

        }
        // On a second creation the cached view may still sit in the previous container, so it must
        // be removed before the new container adds it.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    /**
     * 初始化地图
     *
     * @param savedInstanceState
     */
    private void initMap(Bundle savedInstanceState) {
        // MapView must receive onCreate with the saved state before getMap is used. The same
        // forwarding continues in onResume, onPause, onSaveInstanceState and onDestroy.
        mMapView = (MapView) view.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);

        // Tilt, zoom buttons and rotation are turned off, and the fragment registers for map load,
        // camera and marker events. onMapLoaded later restores riding or booking state.
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            mAmap.getUiSettings().setTiltGesturesEnabled(false);// 禁止倾斜
            mAmap.getUiSettings().setZoomControlsEnabled(false);// 禁止地图放大缩小button
            mAmap.getUiSettings().setRotateGesturesEnabled(false);// 禁止旋转
            mAmap.setOnMapLoadedListener(this);
            mAmap.setOnCameraChangeListener(this);
            mAmap.setOnMarkerClickListener(this);

        }
        mSensorHelper = new SensorEventHelper(getActivity());
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();
        }
        // BikeManager draws bike markers on this map, so it must be created after mAmap exists.
        if (mBikeManager == null) {
            mBikeManager = new BikeManager(mAmap);
        }
        mIvMyPosition = (ImageView) view.findViewById(R.id.iv_my_position);
        mIvRefresh = (ImageView) view.findViewById(R.id.iv_refresh);
        mIvService = (ImageView) view.findViewById(R.id.iv_service);
        mLayScan = (LinearLayout) view.findViewById(R.id.layout_scancode);
        mCvCountdownView = (CountdownView) view.findViewById(R.id.tv_countDown);
        mCvCountdownView.setOnCountdownEndListener(this);

        mIvService.setOnClickListener(this);
        mLayScan.setOnClickListener(this);
        mIvRefresh.setOnClickListener(this);
        mIvMyPosition.setOnClickListener(this);
        // getPics only starts a request. Its callback uses vplayout, tvLine and viewPagerAdapter,
        // which initViewPager assigns later in this same method.
        getPics();
        initDialog();
        initPop();
        initRiding();
        initViewPager();
    }

    /**
     * Binds the ride panel text views that showRiding fills from each ride status event.
     */
    private void initRiding() {
        mLayRiding = (LinearLayout) view.findViewById(R.id.layout_riding);
        mTvRideCost = (TextView) view.findViewById(R.id.tv_ride_cost);
        mTvRideTime = (TextView) view.findViewById(R.id.tv_ride_time);
        mTvRideSave = (TextView) view.findViewById(R.id.tv_ride_save);
        mTvRideDis = (TextView) view.findViewById(R.id.tv_ride_dis);
        mTvRideBike = (TextView) view.findViewById(R.id.tv_ride_no);
    }

    /**
     * Binds the pop-up route panel. Inside it the reserve layout and the countdown layout replace
     * each other depending on whether a booking is active.
     */
    private void initPop() {
        mLayPop = (LinearLayout) view.findViewById(R.id.layout_pop);
        mTvAddress = (TextView) view.findViewById(R.id.tv_address);
        mTvDistance = (TextView) view.findViewById(R.id.tv_distance);
        mTvTime = (TextView) view.findViewById(R.id.tv_time);
        mTvReserveBike = (TextView) view.findViewById(R.id.tv_reserve_bike);
        mLayReserve = (LinearLayout) view.findViewById(R.id.layout_reserve);
        mLayCountDown = (LinearLayout) view.findViewById(R.id.layout_count_down);
        mBtnReserve = (Button) view.findViewById(R.id.btn_reserve);
        mBtnLogin = (Button) view.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        mBtnReserve.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel_book).setOnClickListener(this);
    }

    /**
     * 初始化弹出框
     */
    private void initDialog() {
        // Bottom sheet of service actions. The trouble and illegal-parking entries pass the latest
        // fix's latitude and longitude as extras, and do nothing if no fix has arrived yet.
        dialog = new ServiceDialog(getActivity(),

                new ServiceDialog.OnClickDialogListener() {
                    @Override
                    public void back(View view) {
                        switch (view.getId()) {
                            case R.id.layout_unlocking:
                                startActivity(new Intent(getActivity(), UnlockingActivity_.class));
                                break;
                            case R.id.layout_trouble:
                                if (myPosition != null) {
                                    Intent intent = new Intent(getActivity(), BugSubmitActivity_.class);
                                    intent.putExtra("latitude", myPosition.latitude);
                                    intent.putExtra("longitude", myPosition.longitude);
                                    startActivity(intent);
                                }
                                break;
                            case R.id.layout_illegally_park:
                                if (myPosition != null) {
                                    Intent intent = new Intent(getActivity(), IllegallyParkActivity_.class);
                                    intent.putExtra("latitude", myPosition.latitude);
                                    intent.putExtra("longitude", myPosition.longitude);
                                    startActivity(intent);
                                }
                                break;
                            case R.id.layout_more:
                                startActivity(new Intent(getActivity(), UserServiceActivity_.class));
                            default:
                                break;
                        }
                    }
                });

        // Places the dialog at the bottom at full width with no decor padding, and makes it close
        // on an outside touch or back.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);// 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.popWindow_animation);// 添加动画
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    /**
     * Restarts what onPause stopped: map, sensor and locating. It also refreshes the login/reserve
     * button, reinstalls the back-key handler, and reconnects the timer service if a ride is
     * recorded as active.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        showLoginBtn();
        getFocus();
        if (mSensorHelper == null) {
            mSensorHelper = new SensorEventHelper(getActivity());
        }
        mSensorHelper.registerSensorListener();
        mLocationTask.startLocate();
        checkLockStates();

    }

    /**
     * No stored access token shows the login button instead of the reserve button in the pop-up
     * panel.
     */
    private void showLoginBtn() {
        String access_token = mAcache.getAsString("access_token");
        if (TextUtils.isEmpty(access_token)) {
            mBtnLogin.setVisibility(View.VISIBLE);
            mBtnReserve.setVisibility(View.GONE);
        } else {
            mBtnLogin.setVisibility(View.GONE);
            mBtnReserve.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back key handling, acting on key release only. While riding or booked, and while idle with
     * no route, the first press hides the picture layer if it is showing, otherwise shows the exit
     * hint. A press within 2000 ms of the hint finishes the activity. Example: hint at t, press at
     * t+1500 finishes, press at t+2500 shows the hint again. While idle with a route shown, back
     * clears the route instead.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (isRiding == true) {

                        // Hiding the picture layer does not update exitTime, so the next press
                        // shows the hint rather than exiting.
                        if ((System.currentTimeMillis() - exitTime) > 2000) {
                            if (vplayout.getVisibility() == View.VISIBLE) {
                                vplayout.setVisibility(View.GONE);
                            } else {
                                toast(getText(R.string.exit_hint).toString());
                                exitTime = System.currentTimeMillis();
                            }

                        } else {
                            getActivity().finish();
                        }
                    } else {
                        if (isBook() == true) {
                            if ((System.currentTimeMillis() - exitTime) > 2000) {
                                if (vplayout.getVisibility() == View.VISIBLE) {
                                    vplayout.setVisibility(View.GONE);
                                } else {
                                    toast(getText(R.string.exit_hint).toString());
                                    exitTime = System.currentTimeMillis();
                                }

                            } else {
                                getActivity().finish();
                            }
                        } else {
                            // Clearing a route: drop the result and overlay, restore the centre
                            // pin, recentre on mStartPosition and slide the panel away.
                            if (mWalkRouteResult != null) {
                                mWalkRouteResult = null;
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                addMarkersToMap();
                                moveToStartPosition();
                                cancelRoute();

                            } else {
                                if ((System.currentTimeMillis() - exitTime) > 2000) {
                                    if (vplayout.getVisibility() == View.VISIBLE) {
                                        vplayout.setVisibility(View.GONE);
                                    } else {
                                        toast(getText(R.string.exit_hint).toString());
                                        exitTime = System.currentTimeMillis();
                                    }

                                } else {
                                    getActivity().finish();
                                }

                            }
                        }
                    }
                    // Back is consumed in every branch; other keys are left to the system.
                    return true;

                }
                return false;
            }
        });
    }

    /**
     * Only a stored "1", which getRidingInfo writes for an active ride, reconnects the timer
     * service here.
     */
    public void checkLockStates() {
        String riding_status = mAcache.getAsString("riding_status");
        if (riding_status != null && riding_status.equals("1")) {
            getLockStatus();

        }

    }

    /**
     * Reconnects the timer service through the app activity.
     */
    private void getLockStatus() {
        TimerService.getConnet(getAppActivity());
    }

    /**
     * EventBus delivers every posted String both here and to getRideError, and each handler
     * filters by value. onMapLoaded also calls this directly with UNLOCKING_SUCCESS to restore
     * riding mode. Entering riding cancels any booking on the server, removes the route, panel,
     * bikes and centre pin, and moves the camera to the user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLockStatus(String event) {
        if (event.equals(LockingActivity.UNLOCKING_SUCCESS)) {
            // Switching into riding mode happens only once. A repeated UNLOCKING_SUCCESS skips
            // the UI changes but still clears bikes and reconnects the timer service.
            if (!isRiding) {
                if (isBook()) {
                    cancelBook();
                }
                if (mWalkRouteResult != null) {
                    walkRouteOverlay.removeFromMap();
                    isRoute = false;
                }
                mLayPop.clearAnimation();
                mLayPop.setVisibility(View.GONE);
                mBikeManager.clearBike();
                // mRideMarker, mLocMarker and mCircle are created on the first location fix. Before
                // it they are missing, and the first fix while riding shows the ride marker.
                if (mRideMarker != null) {
                    mRideMarker.setVisible(true);
                }
                if (mLocMarker != null) {
                    mLocMarker.setVisible(false);
                    mCircle.setVisible(false);
                }
                if (mPositionMark != null) {
                    mPositionMark.remove();
                    mPositionMark = null;
                }
                moveToMyPosition();
                isRiding = true;
            }
            mBikeManager.clearBike();

            TimerService.getConnet(getActivity());

            Log.i("Debug", "startService");
        }
    }

    /**
     * Each ride status update is stored as "1" or "0" in "riding_status". Status 1 refreshes the
     * ride panel. Any other status ends the ride locally: the service stops, idle markers return
     * and the finish screen opens for that bike.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRidingInfo(RidingModel.Data data) {
        if (data.getR5_Status() == 1) {
            mAcache.put("riding_status", "1");
            showRiding(data);
        } else {
            mAcache.put("riding_status", "0");
            stopService();
            this.hideRiding();
            toast("ridefinish" + data.getR6_BikeNo());
            // The finish screen opens once per bike number. Later status updates for the same
            // finished bike are ignored because finishedBikeNo holds the last bike handled.
            if (data != null && !data.getR6_BikeNo().equals(finishedBikeNo)) {
                startActivityForResult(
                        new Intent(getActivity(), RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        GO_TO_RIDE_FINISH);
                finishedBikeNo = data.getR6_BikeNo();

            }

        }
    }

    /**
     * 处理骑行过程出现的异常
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRideError(String string) {
        // Only the RIDE_FINISH value acts. It removes "riding_status" rather than storing "0", so
        // a later onMapLoaded takes the booking path instead of opening the finish screen.
        if (TextUtils.isEmpty(string))
            return;
        if (string.equals(RIDE_FINISH)) {
            mAcache.remove("riding_status");
            stopService();
            this.hideRiding();
            toast("骑行异常");
        }
    }

    /**
     * A place chosen from search becomes the new map centre and nearby bikes are loaded there.
     * This is refused while a booking or ride is active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnSelectItem(PositionItem positionItem) {
        if (isBook()) {
            toast("已有预约单车");
            return;
        }
        if (isRiding) {
            toast("骑行中");
            return;
        }
        if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();// 删除overlay
                isRoute = false;
                addMarkersToMap();
            }
            mStartPosition = new LatLng(positionItem.getLatitue(), positionItem.getLongitude());
            moveToStartPosition();
            cancelRoute();
            getNearbyBike(mStartPosition);
        }
    }

    /**
     * Fills the panel with distance, ride time, cost and saving, using the units metre, minute,
     * yuan and gram. It does not change isRiding or the markers.
     */
    private void showRiding(RidingModel.Data data) {
        mTvRideDis.setText(data.getR1_Distance() + "米");
        mTvRideTime.setText(data.getR2_RideTime() + "分");
        mTvRideCost.setText(data.getR3_RideCost() + "元");
        mTvRideSave.setText(data.getR4_Save() + "克");
        mTvRideBike.setText(data.getR6_BikeNo());
        mLayRiding.setVisibility(View.VISIBLE);

    }

    /**
     * Returns the map to idle mode: the centre pin is shown or created, the ride marker is hidden,
     * and the location marker and circle are shown again if they exist.
     */
    private void hideRiding() {
        isRiding = false;
        mLayRiding.setVisibility(View.GONE);
        if (mPositionMark != null) {
            mPositionMark.setVisible(true);
        } else {
            addMarkersToMap();
        }
        if (mRideMarker != null) {
            mRideMarker.setVisible(false);
        }
        if (mLocMarker != null) {
            mLocMarker.setVisible(true);
            mCircle.setVisible(true);
        }
    }

    /**
     * 停止服务
     */
    public void stopService() {
        // TimerService.stop cancels the alarm and stops the service.
        TimerService.stop(getActivity());
        Log.i("Debug", "stopService");
    }

    /**
     * Sends the position after GCJ2WGS.delta to the server with the stored user id. A non-empty
     * list replaces the bike markers. An empty list shows a "no bikes nearby" toast and clears
     * them, and any other code just clears them. A failed HTTP response leaves the markers
     * unchanged. stopRefresh runs in every case.
     */
    private void getNearbyBike(final LatLng latLng) {
        String user_id = mAcache.getAsString("user_id");
        GCJ2WGS wg = new GCJ2WGS();
        LatLng wgs84Position = wg.delta(latLng.latitude, latLng.longitude);

        apiHelper.getNearby(user_id, wgs84Position.latitude, wgs84Position.longitude,

                getHttpUIDelegate(), "", new ApiCallback<NearbyBikeModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, NearbyBikeModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals("10000")) {
                                List<NearbyBikeModel.Data.R1_BikeList> units = data.getData().getR1_BikeList();
                                if (units != null && units.size() > 0) {
                                    gdList = getBikeList(units);
                                    mBikeManager.addBike(gdList);
                                } else {
                                    toast("附近暂无单车");
                                    mBikeManager.clearBike();
                                }

                            } else {
                                mBikeManager.clearBike();
                            }
                        }
                        stopRefresh();
                    }
                });
    }

    /**
     * Builds Bike objects from the server list, using its latitude and longitude as given. hasGift
     * "0" gives false and any other value gives true, and the destination codes become labels.
     */
    private ArrayList<Bike> getBikeList(List<NearbyBikeModel.Data.R1_BikeList> units) {
        ArrayList<Bike> mList = new ArrayList<Bike>();
        for (int i = 0; i < units.size(); i++) {
            List<String> des = getDestination(units.get(i).getDestination());
            LatLng gdLatLng = new LatLng(units.get(i).getLatitude(), units.get(i).getLongitude());
            mList.add(new Bike(units.get(i).getBikeNo(), gdLatLng, !units.get(i).getHasGift().equals("0"), des,
                    units.get(i).getPower()));
        }
        return mList;
    }

    private List<String> getDestination(String string) {
        List<String> desList = new ArrayList<String>();
        // A single code without commas gives a one-element list, for example "2" gives one label.
        // "1,3" splits into two labels, in that order.
        if (string.indexOf(",") == -1) {
            desList.add(getDes(string));
            return desList;
        }
        String[] des = string.split(",");
        for (int i = 0; i < des.length; i++) {
            desList.add(getDes(des[i]));
        }
        return desList;
    }

    /**
     * Maps destination codes 1 to 5 to labels for bus stop, subway station, school, hospital and
     * bank, and any other number to "". A non-numeric entry makes Integer.parseInt throw
     * NumberFormatException.
     */
    private String getDes(String num) {
        String des = "";
        switch (Integer.parseInt(num)) {
            case 1:
                des = "公交站";
                break;
            case 2:
                des = "地铁站";
                break;
            case 3:
                des = "学校";
                break;
            case 4:
                des = "医院";
                break;
            case 5:
                des = "银行";
                break;
        }
        return des;
    }

    /**
     * EventBus registration lasts from creation to onDestroy, so ride events are handled even
     * while the screen is paused.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventUtil.register(this);
    }

    /**
     * Sensor and locating stop while the fragment is not visible, and onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        mSensorHelper.unRegisterSensorListener();
        mLocationTask.stopLocate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Tears down in reverse: map and its overlays, sensor helper, timer service and location task,
     * then unregisters from EventBus so no event reaches the destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mAmap.clear();
        mAmap = null;
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
        stopService();
        mLocationTask.stopLocate();
        mLocationTask.onDestroy();
        mLocationTask = null;
        EventUtil.unregister(this);
    }

    /**
     * Starts the spinning refresh icon and queries bikes around mStartPosition after 1500 ms.
     * isRefresh blocks overlapping calls until stopRefresh clears it, which both the query
     * callback and any camera movement do.
     */
    private void startRefresh() {
        if (!isRefresh) {
            isRefresh = true;
            mIvRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progressbar_rotate));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mStartPosition != null) {
                        getNearbyBike(mStartPosition);
                    }
                }
            }, 1500);

        }
    }

    /**
     * Resets the flag and stops the spin, and is called after each nearby query completes.
     */
    private void stopRefresh() {
        isRefresh = false;
        mIvRefresh.clearAnimation();
    }

    /**
     * Creates the centre pin only if it is missing, so repeated calls are harmless. The pin is
     * fixed to the pixel centre of the map view, so it stays in the middle while the map pans. It
     * cannot be tapped, and its z-index of 100 draws it over lower markers.
     */
    private void addMarkersToMap() {
        if (mPositionMark == null) {
            MarkerOptions options = new MarkerOptions();
            options.setFlat(true);
            options.title(START_POSITION_MARKER_FLAG);
            options.anchor(0.5f, 1.0f);
            options.position(new LatLng(0, 0));
            options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.location_start)));
            mPositionMark = mAmap.addMarker(options);
            mPositionMark.setPositionByPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
            mPositionMark.setZIndex(100);
            mPositionMark.setClickable(false);
            mPositionMark.setInfoWindowEnable(false);
        }
    }

    /**
     * Every click first hides the picture layer. Refresh requires login and is blocked while
     * riding or booked. My-position is blocked while riding or booked. Scan sends logged-out users
     * to login. The service sheet requires login. Reserve and cancel act on the current route and
     * booking.
     */
    @Override
    public void onClick(View v) {
        hide_pica();
        switch (v.getId()) {
            case R.id.iv_refresh:
                if (isRiding) {
                    return;
                }
                if (!checkLogin()) {
                    return;
                }
                if (isBook()) {
                    toast("请先取消预约");
                    return;
                }
                if (mAmap != null) {
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                        isRoute = false;
                        addMarkersToMap();
                    }
                    moveToStartPosition();
                    cancelRoute();
                }
                startRefresh();
                break;

            case R.id.iv_my_position:
                if (isRiding) {
                    return;
                }
                if (isBook()) {
                    toast("请先取消预约");
                    return;
                }
                if (mAmap != null) {
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                        isRoute = false;
                        addMarkersToMap();
                    }

                    moveToMyPosition();
                    cancelRoute();
                }
                break;
            case R.id.layout_scancode:
                if (isRiding) {
                    return;
                }
                // With no access token, the scan button opens login instead of the scanner.
                String access_token = mAcache.getAsString("access_token");
                String certificate_state = mAcache.getAsString("0");
                if (TextUtils.isEmpty(access_token)) {
                    startActivity(new Intent(getActivity(), LoginActivity_.class));
                } else {
                    if (certificate_state.equals("3")) {
                        goToScan();
                    } else {
                        toast("请先完成认证并且保证押金已缴纳");
                    }
                }
                break;
            case R.id.iv_service:
                if (checkLogin()) {
                    dialog.show();
                } else {
                    toast("请登录后再试");
                }

                break;
            case R.id.btn_login:
                startActivity(new Intent(getActivity(), LoginActivity_.class));
                break;
            case R.id.btn_reserve:
                // The bike to reserve is found from the route's target point, so reserve does
                // nothing when no route is shown or no on-screen marker matches that point.
                if (mWalkRouteResult != null) {
                    LatLonPoint target = mWalkRouteResult.getTargetPos();
                    LatLonPoint start = mWalkRouteResult.getStartPos();
                    if (mAmap != null) {
                        String bikeNo = getReserveMarkerNo(target);
                        if (!TextUtils.isEmpty(bikeNo)) {
                            // address holds the latest location fix's address, so this replaces
                            // the reverse-geocoded address in the panel.
                            if (address != null) {
                                mTvAddress.setText(address);
                            }

                            mTvReserveBike.setText(bikeNo);
                            reserveBike(bikeNo, start, target);
                        }
                    }
                }

                break;

            case R.id.btn_cancel_book:
                mDialog = new MyCustomDialog(getActivity(),

                new String[] {
                        "取消", "确定"
                }, "取消预定", "每天可预约3次，确认取消么？", new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View v) {
                        switch (v.getId()) {
                            // Only the confirm button cancels; any other button just closes the
                            // dialog.
                            case R.id.btn_confirmd:
                                cancelBook();
                                break;
                        }
                    }
                });
                mDialog.show();
                break;
        }
    }

    /**
     * The "source" extra tells the scanner it was opened from this screen.
     */
    private void goToScan() {
        startActivity(new Intent(getActivity(), MipcaCaptureActivity.class).putExtra("source", "main"));
    }

    /**
     * Finds the on-screen marker whose position, rounded to six decimals, equals the target
     * exactly, and returns its title as the bike number, or null if none matches. Example:
     * 30.1234567 formats to "30.123457" and matches a target latitude of 30.123457.
     */
    private String getReserveMarkerNo(LatLonPoint target) {
        String bikeNo = null;
        List<Marker> markers = mAmap.getMapScreenMarkers();
        if (markers == null || markers.size() == 0) {
            return bikeNo;
        } else {
            for (Marker marker : markers) {
                DecimalFormat df = new DecimalFormat("#.000000");
                String latitude = df.format(marker.getPosition().latitude);
                String longitide = df.format(marker.getPosition().longitude);
                if (Double.valueOf(latitude) == target.getLatitude()
                        && Double.valueOf(longitide) == target.getLongitude()) {
                    bikeNo = marker.getTitle();
                    break;
                }
            }
        }
        return bikeNo;
    }

    /**
     * Reserves the bike on the server. The returned timestamp is multiplied by 1000 and used as
     * epoch milliseconds for both the stored expiry and the countdown. Example: an expiry 900000
     * ms ahead starts a 15-minute countdown. The stored BookRoute is what isBook and onMapLoaded
     * read later.
     */
    private void reserveBike(final String bikeNo, final LatLonPoint start, final LatLonPoint target) {
        String user_id = mAcache.getAsString("user_id");

        apiHelper.reserveBike(user_id, bikeNo, getHttpUIDelegate(), "预约中", new ApiCallback<ReserveModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, ReserveModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        Long timeStemp = data.getData().getR1_Timestamp();
                        mAcache.put("book_flag", new BookRoute(bikeNo, start.getLatitude(), start.getLongitude(),
                                target.getLatitude(), target.getLongitude(), timeStemp * 1000));
                        mCvCountdownView.start(timeStemp * 1000 - System.currentTimeMillis());
                        mLayReserve.setVisibility(View.GONE);
                        mLayCountDown.setVisibility(View.VISIBLE);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });

    }

    /**
     * Location fixes come back through onLocationGet.
     */
    private void initLocation() {
        mLocationTask = new LocationTask(getActivity());
        mLocationTask.setOnLocationGetListener(this);
    }

    /**
     * Only slides the panel away; callers remove the route overlay themselves.
     */
    private void cancelRoute() {
        if (mLayPop.getVisibility() == View.VISIBLE) {
            popDismiss();
        }
    }

    /**
     * Cancels on the server first. Only on the "10000" code are the countdown, stored booking,
     * route overlay and any on-screen marker titled 起点 removed, and the centre pin and camera
     * restored. Otherwise the server message is shown and the booking stays.
     */
    private void cancelBook() {
        String user_id = mAcache.getAsString("user_id");
        apiHelper.cancelBook(user_id, getHttpUIDelegate(), "加载中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        mCvCountdownView.stop();
                        mAcache.remove("book_flag");
                        mLayCountDown.setVisibility(View.GONE);
                        mLayReserve.setVisibility(View.VISIBLE);
                        if (mAmap != null) {
                            if (mWalkRouteResult != null) {
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                List<Marker> markers = mAmap.getMapScreenMarkers();
                                for (Marker marker : markers) {
                                    if (marker.getTitle().equals("起点")) {
                                        marker.remove();
                                    }
                                }
                                addMarkersToMap();
                            }
                            moveToMyPosition();
                            cancelRoute();
                        }
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });

    }

    /**
     * If the host does not implement OnFragmentListener, the cast exception is caught and ignored,
     * and mCallback stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnFragmentListener) context;
        } catch (Exception e) {
        }
    }

    /**
     * Address of the latest location fix, which the reserve button copies into the panel.
     */
    String address = null;

    /**
     * Every fix updates address and myPosition and reports the address to the host, or 未知位置
     * (unknown location) when it is empty. The ride marker is created hidden on the first fix.
     * While riding, only the ride marker follows the user. Otherwise the first fix builds the
     * circle and location marker and loads bikes unless booked, and later fixes just move them.
     */
    @Override
    public void onLocationGet(PositionEntity entity) {
        address = entity.address;
        myPosition = new LatLng(entity.latitue, entity.longitude);
        mCallback.address(TextUtils.isEmpty(entity.address) ? "未知位置" : entity.address);
        if (mRideMarker == null) {
            addRidingMarker(myPosition);
            mRideMarker.setVisible(false);
        }
        if (isRiding) {
            mRideMarker.setPosition(myPosition);
            mRideMarker.setVisible(true);
            Log.d(TAG, "骑行状态");
        } else {
            if (!mFirst) {
                mFirst = true;
                if (mCircle == null) {
                    addCircle(myPosition, entity.accuracy);
                    // addCircle drew twice the accuracy, but it is reset here to the accuracy
                    // itself. Example: accuracy 30 gives options radius 60, then 30 here.
                    mCircle.setCenter(myPosition);
                    mCircle.setRadius(entity.accuracy);
                }
                addMarker(myPosition);
                // The sensor helper rotates the location marker it is given; onDestroy clears it
                // again.
                mSensorHelper.setCurrentMarker(mLocMarker);
                if (!isRoute) {
                    mAmap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(new CameraPosition(myPosition, ZOOM, 0, 0)));
                }

                if (!isBook()) {
                    getNearbyBike(myPosition);
                }

            } else {
                mCircle.setCenter(myPosition);
                mCircle.setRadius(entity.accuracy);
                if (mLocMarker != null) {
                    mLocMarker.setPosition(myPosition);
                }

            }
        }

    }

    /**
     * A booking counts only if a stored BookRoute exists and its expiry in milliseconds is still
     * in the future. An expired entry stays stored but reads as not booked.
     */
    public boolean isBook() {
        BookRoute bookRoute = (BookRoute) mAcache.getAsObject("book_flag");
        return bookRoute != null && bookRoute.getTimeStamp() > System.currentTimeMillis();
    }

    /**
     * 绘制显示范围
     */
    private void addCircle(LatLng latlng, double radius) {
        // Draws a thin outlined circle centred on the fix with radius twice the given value.
        CircleOptions options = new CircleOptions();
        options.strokeWidth(1f);
        options.fillColor(FILL_COLOR);
        options.strokeColor(STROKE_COLOR);
        options.center(latlng);
        options.radius(2 * radius);
        mCircle = mAmap.addCircle(options);
    }

    /**
     * 绘制定位小蓝点
     *
     * @param latlng
     */
    private void addMarker(LatLng latlng) {
        // Created once, so later calls keep the existing marker, which onLocationGet then moves
        // with setPosition.
        if (mLocMarker == null) {
            Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps);
            BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);

            MarkerOptions options = new MarkerOptions();
            options.icon(des);
            options.title(LOCATION_MARKER_FLAG);
            options.anchor(0.5f, 0.5f);
            options.position(latlng);
            mLocMarker = mAmap.addMarker(options);
            mLocMarker.setInfoWindowEnable(false);
            mLocMarker.setClickable(false);
        }
    }

    /**
     * 绘制骑行标记
     *
     * @param latlng
     */
    private void addRidingMarker(LatLng latlng) {
        // Each call adds a new marker, so onLocationGet calls it only while mRideMarker is null.
        // The bottom-centre anchor puts the icon's foot on the position.
        BitmapDescriptor des = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike);
        MarkerOptions options = new MarkerOptions();
        options.icon(des);
        options.title(LOCATION_MARKER_FLAG);
        options.anchor(0.5f, 1f);
        options.position(latlng);
        mRideMarker = mAmap.addMarker(options);
        mRideMarker.setInfoWindowEnable(false);
        mRideMarker.setClickable(false);
    }

    /**
     * One loading dialog is created lazily and reused. onWalkRouteSearched hides it when the route
     * result arrives.
     */
    public void showDialog() {
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(getActivity(), "加载中");
        }
        customAlertDialog.show();
    }

    public void hideDialog() {
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
    }

    /**
     * Slides the panel down from one panel height above into place over 1000 ms. fillAfter keeps
     * it at the end position.
     */
    public void popShow() {
        mLayPop.setVisibility(View.VISIBLE);
        TranslateAnimation downTranslateAnimation = new TranslateAnimation(0, 0, -mLayPop.getHeight(), 0);
        downTranslateAnimation.setDuration(1000);
        downTranslateAnimation.setFillAfter(true);
        mLayPop.startAnimation(downTranslateAnimation);
    }

    /**
     * Slides the panel up by its own height over 1000 ms and sets it to GONE only when the
     * animation ends.
     */
    public void popDismiss() {
        TranslateAnimation topTranslateAnimation = new TranslateAnimation(0f, 0f, 0f,
                -mLayPop.getHeight());
        topTranslateAnimation.setDuration(1000);
        topTranslateAnimation.setFillAfter(true);
        mLayPop.startAnimation(topTranslateAnimation);
        topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayPop.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Does nothing before the first location fix.
     */
    private void moveToMyPosition() {
        if (myPosition != null) {
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myPosition, ZOOM, 0, 0)));
        }
    }

    private void moveToStartPosition() {
        if (mStartPosition != null) {
            mAmap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(mStartPosition, ZOOM, 0, 0)));
        }
    }

    /**
     * Reads the same access token key as showLoginBtn; a missing or empty token means logged out.
     */
    public boolean checkLogin() {
        String access_token = ACache.get(getActivity()).getAsString("access_token");
        return !TextUtils.isEmpty(access_token);
    }

    /**
     * Reverse-geocode results are accepted only when their coordinates equal mEndPosition exactly,
     * so a late result for an earlier tapped bike does not overwrite the panel.
     */
    @Override
    public void onRegecodeGet(PositionEntity entity) {
        if (mEndPosition == null) {
            return;
        }
        if (entity.latitue == mEndPosition.latitude && entity.longitude == mEndPosition.longitude) {
            if (!TextUtils.isEmpty(entity.address)) {
                mTvAddress.setText(entity.address);
            } else {
                mTvAddress.setText("未知位置");
            }
        }

    }

    /**
     * Restores state once the map is ready. Logged out, or no booking found, leaves only the
     * centre pin.
     */
    @Override
    public void onMapLoaded() {
        if (checkLogin()) {
            String riding = mAcache.getAsString("riding_status");
            if (!TextUtils.isEmpty(riding)) {
                // A stored "1" re-enters riding mode through the same handler as a fresh unlock.
                if (riding.equals("1")) {
                    getLockStatus(LockingActivity.UNLOCKING_SUCCESS);
                }
                // A stored "0", written when a ride ends, or "2" opens the finish screen with
                // request code 3. onActivityResult ignores that code.
                if (riding.equals("2") || riding.equals("0")) {
                    addMarkersToMap();
                    startActivityForResult(
                            new Intent(getActivity(), RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            3);
                }

            } else {
                // A local booking still in time restarts the countdown with the remaining
                // milliseconds and redraws the route between the stored start and bike. The
                // loading dialog stays until the route result arrives.
                BookRoute bookRoute = (BookRoute) mAcache.getAsObject("book_flag");
                if (bookRoute != null) {
                    if (bookRoute.getTimeStamp() > System.currentTimeMillis()) {
                        mCvCountdownView.start(bookRoute.getTimeStamp() - System.currentTimeMillis());
                        mStartPosition = new LatLng(bookRoute.getmStartlatitue(), bookRoute.getmStartlongitude());
                        mEndPosition = new LatLng(bookRoute.getmTargetlatitue(), bookRoute.getmTargetlongitude());
                        searchWalkResult();
                        showDialog();
                    } else {

                        addMarkersToMap();
                    }
                } else {
                    // With no local booking, the server is asked. An active reservation is only
                    // stored here, and isBook reads it from then on.
                    String user_id = mAcache.getAsString("user_id");
                    apiHelper.checkReserve(user_id, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, CheckReserveModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {
                                if (data.code.equals("10000")) {
                                    Long timeStamp = data.getData().getR4_Timestamp();
                                    if (timeStamp * 1000 > System.currentTimeMillis()) {
                                        mEndPosition = new LatLng(Double.parseDouble(data.getData().getR2_Latitude()),
                                                Double.parseDouble(data.getData().getR3_Longitude()));
                                        // The server gives no start, so the walk starts at the bike.
                                        mAcache.put("book_flag", new BookRoute(null, mEndPosition.latitude,
                                                mEndPosition.longitude, mEndPosition.latitude, mEndPosition.longitude,
                                                timeStamp * 1000));
                                    } else {

                                        addMarkersToMap();
                                    }
                                } else {
                                    addMarkersToMap();
                                }
                            }
                        }
                    });
                }
            }
        } else {
            addMarkersToMap();
        }

    }

    /**
     * Walks from the map centre to the tapped bike, with mode 0. The search runs asynchronously
     * and returns in onWalkRouteSearched.
     */
    public void searchWalkResult() {
        if (mStartPosition != null && mEndPosition != null) {
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(mStartPosition.latitude,
                    mStartPosition.longitude), new LatLonPoint(mEndPosition.latitude, mEndPosition.longitude));
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, 0);
            mRouteSearch.calculateWalkRouteAsyn(query);
        }

    }

    /**
     * Any camera movement ends the refresh spin and clears isRefresh, even while a delayed query
     * is pending.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (isRefresh) {
            stopRefresh();
        }

    }

    /**
     * Only while idle, with no route and no ride: the new centre always replaces mStartPosition,
     * and bikes are refreshed only when it moved more than 300 m and the user is logged in.
     * Example: two 250 m pans never refresh, because each distance is measured from the previous
     * centre. The first call, with no centre yet, measures 0 m.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        float distance = 0.0f;
        if (!isRoute && !isRiding) {
            if (mStartPosition != null) {
                LatLng targetPosition = cameraPosition.target;
                distance = AMapUtils.calculateLineDistance(targetPosition, mStartPosition);
                Log.i("Debug", "distance:" + distance);
            }
            mStartPosition = cameraPosition.target;
            if (distance > 300 && checkLogin()) {
                startRefresh();
            }

        }

    }

    /**
     * Hides the picture layer; it is called on every click and marker tap.
     */
    private void hide_pica() {
        if (vplayout.getVisibility() == View.VISIBLE) {
            vplayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true consumes the tap, so the map does not run its default marker handling. Taps
     * are swallowed while booked or riding. The pin and location marker fall back to the default.
     * Any other marker is treated as a bike: its address is looked up, any old overlay is removed
     * and a walk route from the map centre is requested behind the loading dialog.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        hide_pica();
        if (mAmap == null)
            return false;

        if (isBook()) {
            return true;
        }

        if (isRiding) {
            return true;
        }

        if (marker.equals(mPositionMark) || marker.equals(mLocMarker)) {
            return false;
        } else {
            mEndPosition = marker.getPosition();
            mRegeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
            mRegeocodeTask.setOnLocationGetListener(this);
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();// 删除overlay
            }
            searchWalkResult();
            showDialog();
        }

        return true;
    }

    /**
     * Only walking routes are requested in this class, so the bus, drive and ride callbacks have
     * nothing to handle.
     */
    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    /**
     * The centre pin is removed and the loading dialog hidden whatever the result. Only errorCode
     * 1000 with a non-empty path list draws the first path. The panel shows its friendly distance
     * and time, and it shows the countdown when booked or the reserve button otherwise. Other
     * error codes are only logged.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        if (mPositionMark != null) {
            mPositionMark.remove();
            mPositionMark = null;
        }
        hideDialog();
        if (errorCode == 1000) {
            if (result != null && result.getPaths() != null) {
                if (result.getPaths().size() > 0) {
                    mWalkRouteResult = result;
                    isRoute = true;
                    WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
                    int dis = (int) walkPath.getDistance();
                    int dur = (int) walkPath.getDuration();
                    String mDur = AMapUtil.getFriendlyTime(dur);
                    String mDis = AMapUtil.getFriendlyLength(dis);
                    mTvTime.setText(mDur);
                    mTvDistance.setText(mDis);
                    walkRouteOverlay = new WalkRouteOverlay(getActivity(), mAmap, walkPath,
                            mWalkRouteResult.getStartPos(), mWalkRouteResult.getTargetPos());
                    // removeFromMap runs before addToMap, and zoomToSpan fits the route using two
                    // fifths of the map height as its argument.
                    walkRouteOverlay.removeFromMap();
                    walkRouteOverlay.zoomToSpan(mMapView.getHeight() * 2 / 5);
                    if (isBook()) {
                        walkRouteOverlay.addToMap(true);
                        mLayReserve.setVisibility(View.GONE);
                        mLayCountDown.setVisibility(View.VISIBLE);
                    } else {
                        walkRouteOverlay.addToMap(false);
                        mLayCountDown.setVisibility(View.GONE);
                        mLayReserve.setVisibility(View.VISIBLE);
                    }
                    popShow();

                } else {
                    toast("路线规划失败");
                }

            } else {
                toast("路线规划失败");
            }
        } else {
            Log.i("Tag", "errorCode" + errorCode);
        }

    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    /**
     * Runs when the reservation countdown reaches zero. It does the same local cleanup as a
     * successful cancelBook but makes no server call, and toasts that the reservation was
     * cancelled automatically.
     */
    @Override
    public void onEnd(CountdownView cv) {
        toast("预约已自动取消");
        cv.stop();
        mAcache.remove("book_flag");
        mLayCountDown.setVisibility(View.GONE);
        mLayReserve.setVisibility(View.VISIBLE);
        if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
                isRoute = false;
                List<Marker> markers = mAmap.getMapScreenMarkers();
                for (Marker marker : markers) {
                    if (marker.getTitle().equals("起点")) {
                        marker.remove();
                    }
                }
                addMarkersToMap();
            }
            moveToMyPosition();
            cancelRoute();
        }
    }

    /**
     * Request code 3 from onMapLoaded is ignored. Only GO_TO_RIDE_FINISH returning
     * RideFinishActivity.RIDE_FINISH asks for a single location fix.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A ride-finish screen that returns RIDE_FINISH triggers one fresh location fix.
        if (requestCode == GO_TO_RIDE_FINISH && resultCode == RideFinishActivity.RIDE_FINISH) {

            mLocationTask.startSingleLocate();

        }
    }

    // 获取图片地址
    public void getPics() {
        // On the "10000" code the data string is treated as a JSON array of Pics objects. Each
        // picture becomes an ImageView loaded from its URL and appended to picViewList, then the
        // dots are built and the picture layer shown. The adapter and the line view are updated
        // even when the string is empty.
        apiHelper.getPics(getHttpUIDelegate(), new ApiCallback<GetPicModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, GetPicModel data) {
                super.onApiCallback(response, data);

                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {

                        String json = data.getData();
                        if (json.length() > 0) {
                            // Splits the array by hand. Example: [{"url":"a"},{"url":"b"}] loses
                            // its brackets, becomes {"url":"a"}&{"url":"b"}, and splits into two
                            // objects for JSON.parseObject.
                            String[] result = json.substring(1, json.length() - 1).replace("},{", "}&{").split("&");
                            for (int i = 0; i < result.length; i++) {
                                Pics pics = JSON.parseObject(result[i], Pics.class);
                                ImageView imageView = new ImageView(getContext());
                                ImageLoaderManager.setLoadBigImg(pics.getUrl(), imageView);
                                picViewList.add(imageView);
                            }

                            initDots();
                            vplayout.setVisibility(View.VISIBLE);
                        }
                        viewPagerAdapter.setList(picViewList);
                        tvLine.setVisibility(View.VISIBLE);
                    }

                }

            }
        });
    }

    // 初始化viewpager
    private void initViewPager() {
        // Tapping the picture layer hides it, and page changes move the selected dot.
        vplayout = (RelativeLayout) view.findViewById(R.id.layout_views);
        tvLine = (TextView) view.findViewById(R.id.tv_line);
        vplayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vplayout.setVisibility(View.GONE);
            }
        });
        viewPager = (ViewPager) vplayout.findViewById(R.id.vp_pics);
        viewPagerAdapter = new ViewPagerAdapter();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setCurDot(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(viewPagerAdapter);

    }

    /**
     * 设置当前页面的位置
     */
    private void setCurDot(int positon) {
        // Ignores positions outside the picture list or equal to the current one. Otherwise the
        // new dot is disabled (selected) and the old one enabled. Example: current 0, select 2:
        // dots[2] disabled, dots[0] enabled, currentIndex becomes 2.
        if (positon < 0 || positon > picViewList.size() - 1 || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(false);
        dots[currentIndex].setEnabled(true);

        currentIndex = positon;
    }

    /**
     * 初始化下标
     */
    private void initDots() {
        // One dot per picture, taken from the indicator's children in order; children beyond the
        // picture count are hidden. getPics calls this only after adding views from a non-empty
        // string, and the first dot starts selected.
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_indicator);

        dots = new ImageView[picViewList.size()];

        // 循环取得小点图片
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (i < picViewList.size()) {
                dots[i] = (ImageView) ll.getChildAt(i);
                dots[i].setEnabled(true);// 都设为未选中
                dots[i].setOnClickListener(this);
                dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
            } else {
                ll.getChildAt(i).setVisibility(View.GONE);
            }

        }

        currentIndex = 0;
        dots[currentIndex].setEnabled(false);// 设为选中状态
    }

}
