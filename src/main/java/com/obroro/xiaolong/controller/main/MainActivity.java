/*
 * Home screen holding two tabs, CamelBikeFragment and MyCamelFragment, in a FragmentTabHost, plus
 * search and personal-centre buttons. CamelBikeFragment reports back through the
 * OnFragmentListener methods: back() slides the tab bar in or out and address() stores the current
 * position text, which is later passed to the search screen. The search result returns through
 * onActivityResult and is republished on EventBus. Login and deposit state are read from ACache
 * entries written at login, and on API 23 and later location, camera, storage and phone-state
 * permissions are requested on start.
 */
package com.obroro.xiaolong.controller.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseFragmentActivity;
import com.obroro.xiaolong.controller.address.SearchAcivity_;
import com.obroro.xiaolong.controller.my.MyCenterActivity_;
import com.obroro.xiaolong.model.PositionItem;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

@EActivity(R.layout.activity_main)

public class MainActivity extends BaseFragmentActivity implements CamelBikeFragment.OnFragmentListener {
    private View indicator;
    private FragmentTabHost mTabHost;
    private ACache mACache;
    /**
     * Last address reported by the fragment; while empty, search opens without a preset position.
     */
    String address = "";
    private String status;
    private String refundType;
    @ViewById(R.id.layout_tab_host)
    LinearLayout mLayTabHost;
    @ViewById(R.id.btn_explain)
    Button mBtnExplain;
    /**
     * Request code that ties onRequestPermissionsResult to the batch sent by getPersimmions.
     */
    public static final int SDK_PERMISSION_REQUEST = 127;
    private String permissionInfo;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), false);
        initTabHost();
        getPersimmions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 窗口像素格式设为半透明
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    private void initTabHost() {
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab; tab fragments are shown in the realtabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        indicator = getIndicatorView("骆驼单车", R.layout.camelbike_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("camelbike").setIndicator(indicator), CamelBikeFragment.class, null);

        indicator = getIndicatorView("我的骆驼", R.layout.mycamel_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("mycamel").setIndicator(indicator), MyCamelFragment.class, null);

        // These listeners replace the tab views' own click handling, so a tab only switches while
        // the tab bar is visible and taps on a hidden bar are ignored.
        mTabHost.getTabWidget().getChildTabViewAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayTabHost.getVisibility() == View.VISIBLE) {
                    mTabHost.setCurrentTab(0);
                }
            }
        });
        mTabHost.getTabWidget().getChildTabViewAt(1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLayTabHost.getVisibility() == View.VISIBLE) {
                    mTabHost.setCurrentTab(1);
                }
            }
        });
    }

    /**
     * Inflates a tab's indicator layout and writes name into its tabText label.
     */
    private View getIndicatorView(String name, int layoutId) {
        View view = getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) view.findViewById(R.id.tabText);
        tv.setText(name);
        return view;
    }

    /**
     * Checked on each resume so that returning from login hides the explain button; it stays
     * visible whenever no access token is cached.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (checkLogin()) {
            mBtnExplain.setVisibility(View.GONE);
        } else {
            mBtnExplain.setVisibility(View.VISIBLE);
        }
    }

    @Click({R.id.iv_search, R.id.iv_my, R.id.btn_explain})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_search:
                Intent intent = new Intent(this, SearchAcivity_.class);
                // The position is only passed once the fragment has reported one; request code 1
                // is matched in onActivityResult.
                if (address != null && address.length() != 0) {
                    intent.putExtra("mPos", address);
                }
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_my:
            // Both the profile icon and the explain button open the personal centre.
            case R.id.btn_explain:
                startActivity(new Intent(this, MyCenterActivity_.class));
                break;
        }
    }

    /**
     * Returns true only when a token is cached and, if the certification status under key "0" is
     * "1", the refund type is not "1", "2" or "3"; e.g. status "1" with refund type "2" shows a
     * deposit prompt and returns false, while any other status returns true regardless of refund
     * type.
     */
    public boolean checkVerify() {
        boolean isOk = false;
        if (!checkLogin()) {
            toast("请登录后再试");
        } else {
            String status = mACache.getAsString("0");
            String refundType = mACache.getAsString("refund_type");
            if (status.equals("1")) {
                if (refundType.equals("1")) {
                    toast("请完成押金认证");
                    return isOk;
                } else if (refundType.equals("2")) {
                    toast("请缴纳押金");
                    return isOk;
                } else if (refundType.equals("3")) {
                    toast("请缴纳押金");
                    return isOk;
                }
            }
            isOk = true;
        }
        return isOk;
    }

    /**
     * Logged in means a non-empty access_token in ACache, as stored by the login screen.
     */
    public boolean checkLogin() {
        String token = mACache.getAsString("access_token");
        if (TextUtils.isEmpty(token)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the search screen; its chosen PositionItem is forwarded to EventBus
        // subscribers rather than handled here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PositionItem item = (PositionItem) data.getSerializableExtra("item");
            EventBus.getDefault().post(item);
        }
    }

    @Override
    public void back(int type) {
        switch (type) {
            case CamelBikeFragment.SHOW:
                if (mLayTabHost.getVisibility() == View.GONE) {
                    popShow(mLayTabHost);
                }
                Log.i("Debug", mLayTabHost.getVisibility() + "");
                break;
            case CamelBikeFragment.HIDE:
                if (mLayTabHost.getVisibility() == View.VISIBLE) {
                    popDismiss(mLayTabHost);
                }
                break;
        }
    }

    @Override
    public void address(String address) {
        this.address = address;
    }

    /**
     * 由上至下
     *
     * @param view
     */
    public void popShow(View view) {
        // Made visible first, then slides from one view height above its place down to rest over
        // one second; setFillAfter keeps the final position.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation downTranslateAnimation = new TranslateAnimation(0.0f, 0.0f,
                -view.getHeight(), 0.0f);
        downTranslateAnimation.setDuration(1000);
        downTranslateAnimation.setFillAfter(true);
        view.startAnimation(downTranslateAnimation);
    }

    /**
     * 由下至上
     *
     * @param view
     */
    public void popDismiss(final View view) {

        // Slides the view up by its own height over one second and keeps that position; the
        // listener then sets it GONE so it stops taking space and touches.
        TranslateAnimation topTranslateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
                -view.getHeight());
        topTranslateAnimation.setDuration(1000);
        topTranslateAnimation.setFillAfter(true);
        view.startAnimation(topTranslateAnimation);
        topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
    }

    @TargetApi(23)
    private void getPersimmions() {
        // Runtime permission checks exist only from API 23, so older devices skip the whole
        // request.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<String>();
            /*** 定位权限为必须权限，用户如果禁止，则每次进入都会申请 ***/
            // 定位精确位置
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.CAMERA);
            }
            // 写入sd卡权限
            if (addPermission(permissions, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            // 读取手机状态权限
            if (addPermission(permissions, android.Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }
            // All missing permissions go out in one request; nothing is asked when the list is
            // empty.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SDK_PERMISSION_REQUEST) {
            // permissions and grantResults share indexes; a refused camera grant is stored as
            // camera=false in the userinfo preferences and announced with a toast.
            for (int i= 0;i < grantResults.length;i++){
                if (android.Manifest.permission.CAMERA.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    SharedPreferences sharedPreferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("camera", false).apply();
                    toast("照相机权限被拒绝");
                }
            }
        }
    }
}
