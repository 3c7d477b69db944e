/*
 * Shows the user's "my" page: profile, balance, ride and carbon totals, coupon count, credit
 * score, and a verification badge. Each onResume calls showView, which branches on whether an
 * access token is cached. Logged in, it fills the views from ACache entries and falls back to
 * loadUser and getUserStatus, which fetch from the server and write their results back to the same
 * cache keys. EventBus is registered in onCreate and unregistered in onDestroy so a login event
 * can trigger both fetches. The scroll view reports to onScrollChanged, which fades in the title
 * bar background as the header scrolls away.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.common.ObservableScrollView;
import com.obroro.xiaolong.controller.callcenter.UserServiceActivity_;
import com.obroro.xiaolong.controller.login.LoginActivity_;
import com.obroro.xiaolong.controller.wallet.MyWalletActivity_;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.LoginModel;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.model.UserStatusModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.EventUtil;
import com.obroro.xiaolong.util.ImageLoaderManager;
import com.obroro.xiaolong.util.StatusUtil;
import com.obroro.xiaolong.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页——我的模块
 * 
 */
@EActivity(R.layout.activity_mycenter)
public class MyCenterActivity extends BaseBackActivity implements ObservableScrollView.OnScrollChangedListener {

	@ViewById(R.id.iv_photo)
	CircleImageView mIvPhoto;// 头像图片
	@ViewById(R.id.iv_status)
	ImageView mIvStatus;// 已认证状态
	@ViewById(R.id.tv_nickname)
	TextView mTvNickName;// 用户名
	@ViewById(R.id.btn_credit)
	Button mBtnCredit;// 信用分
	@ViewById(R.id.tv_balance)
	TextView mTvBalance;// 账户余额

	@ViewById(R.id.tv_ride)
	TextView mTvRide;// 骑行次数
	@ViewById(R.id.tv_save)
	TextView mTvSave;// 节省碳排量
	@ViewById(R.id.tv_coupon)
	TextView mTvCoupon;// 优惠券数量
	@ViewById(R.id.btn_login)
	Button mBtnlogin;// 登录
	@ViewById(R.id.layout_item)
	LinearLayout mLayItem;
	@ViewById(R.id.layout_save)
	LinearLayout mLaySave;
	@ViewById(R.id.layout_total_route)
	LinearLayout mLayTotal;
	@ViewById(R.id.layout_nickname)
	LinearLayout mLayNickName;
	@ViewById(R.id.layout_use_guide)
	LinearLayout mLayUseGuide;

	@ViewById(R.id.sv_my_center)
	ObservableScrollView mSvCenter;

	@ViewById(R.id.layout_my_title)
	RelativeLayout mLayoutTitle;// 标题栏
	@ViewById(R.id.layout_my_bg)
	RelativeLayout mLayoutmy;// 滑动背景

	@ViewById(R.id.tv_mycenter_title)
	TextView mTvTitle;// 标题

	private int dyHeigth = 0;
	/**
	 * Status and refund type from the cache or server; they decide the badge in setStatusImg and
	 * where a photo tap leads.
	 */
	private String status;
	private String refundType;

	private ACache mACache;

	@AfterViews
	void initUI() {
		StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
		mACache = ACache.get(this);
		mSvCenter.setOnScrollListener(this);
		// The title bar starts fully transparent; mutate() gives this view its own drawable state,
		// so the alpha change does not reach other users of the same background.
		mLayoutTitle.getBackground().mutate().setAlpha(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 注册EventBus
		EventUtil.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解注册EventBus
		EventUtil.unregister(this);
	}

	private void showView() {
		// checkLogin only tests for a non-empty cached access token.
		if (checkLogin()) {
			mLayItem.setVisibility(View.VISIBLE);
			mLayTotal.setVisibility(View.VISIBLE);
			mLaySave.setVisibility(View.VISIBLE);
			mLayUseGuide.setVisibility(View.GONE);
			mLayNickName.setVisibility(View.VISIBLE);
			mBtnCredit.setVisibility(View.VISIBLE);
			mBtnlogin.setVisibility(View.GONE);

			String couponSize = mACache.getAsString("coupon_size");
			if (!TextUtils.isEmpty(couponSize)) {
				mTvCoupon.setText(couponSize + "张");
			}
			String phone = mACache.getAsString("user_phone");

			// 我的个人信息
			UserInfoModel.Data userData = (UserInfoModel.Data) mACache.getAsObject("user_info");
			if (userData != null) {
				String nickname = userData.getR1_User().getNickname();
				mTvNickName.setText(TextUtils.isEmpty(nickname) ? StringUtils.getBarrierPhone(phone) : nickname);
				mTvBalance.setText(userData.getR2_Money() + "元");
				String url = userData.getR1_User().getImageUrl();
				if (!TextUtils.isEmpty(url)) {
					String newUrl = url.replaceAll("\\/", "/");
					ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto);
				}
				mTvRide.setText(String.valueOf(userData.getR5_Riding()));
				mTvSave.setText(String.valueOf(userData.getR3_Save()));
				mBtnCredit.setText("我的信用分 " + userData.getR4_Credit());
			} else {
				mIvPhoto.setImageResource(R.drawable.headphoto);
				mTvNickName.setText(StringUtils.getBarrierPhone(phone));
				loadUser(mACache.getAsString("user_id"));
			}

			// Key "0" holds the status saved by getUserStatus. The server is asked only when
			// either this value or the refund type is missing.
			status = mACache.getAsString("0");
			refundType = mACache.getAsString("refund_type");
			if (!TextUtils.isEmpty(status) && !TextUtils.isEmpty(refundType)) {
				setStatusImg();
			} else {
				getUserStatus(mACache.getAsString("user_id"));// 状态
			}
		} else {// 未登录
			// Clearing these makes a photo tap while logged out open the login screen.
			status = null;
			refundType = null;
			mLayUseGuide.setVisibility(View.VISIBLE);
			mLayNickName.setVisibility(View.GONE);
			mLayTotal.setVisibility(View.GONE);
			mLaySave.setVisibility(View.GONE);
			mLayItem.setVisibility(View.GONE);
			mBtnCredit.setVisibility(View.GONE);
			mBtnlogin.setVisibility(View.VISIBLE);
			mIvPhoto.setImageResource(R.drawable.headphoto);
		}
	}

	/**
	 * Status "3" always shows the verified badge. Status "1" shows it only with refund type "2" or
	 * "3", so for example "1" with "1" shows unautherized. Any other status also shows
	 * unautherized, and if either value is null the badge is left unchanged.
	 */
	private void setStatusImg() {
		// 3 已认证 1 已交押金
		if (status != null && refundType != null) {
			if (status.equals("3")) {
				mIvStatus.setImageResource(R.drawable.my_identification);// 已认证
			} else if (status.equals("1")) {
				if ("3".equals(refundType) || "2".equals(refundType)) {// 缴纳了全款
					mIvStatus.setImageResource(R.drawable.my_identification);
				} else if ("1".equals(refundType)) {// 只缴纳了押金,未认证
					mIvStatus.setImageResource(R.drawable.unautherized);
				} else {// 未缴纳押金和全款,未认证
					mIvStatus.setImageResource(R.drawable.unautherized);
				}
			} else {
				mIvStatus.setImageResource(R.drawable.unautherized);
			}
		}
	}

	/**
	 * Delivered on the main thread when a LoginModel.Data event is posted. It reloads both profile
	 * and status for the id in the event, rather than the cached id.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getUserInfo(LoginModel.Data login) {
		loadUser(login.getR1_UserId());
		getUserStatus(login.getR1_UserId());
	}

	/**
	 * 获取用户信息
	 */
	private void loadUser(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
				@Override
				protected void onApiCallback(HttpResponse response, UserInfoModel data) {
					super.onApiCallback(response, data);
					if (response.isSuccessful()) {
						if (data.code.equals("10000")) {
							String phone = mACache.getAsString("user_phone");
							UserInfoModel.Data userData = data.getData();
							if (userData != null) {
								String nickname = userData.getR1_User().getNickname();
								mTvNickName.setText(TextUtils.isEmpty(nickname) ? StringUtils.getBarrierPhone(phone) : nickname);
								mTvBalance.setText(userData.getR2_Money() + "元");
								String url = userData.getR1_User().getImageUrl();
								if (!TextUtils.isEmpty(url)) {
									String newUrl = url.replaceAll("\\/", "/");
									ImageLoaderManager.setLoadPhoto(newUrl, mIvPhoto);
								}
								mTvRide.setText(String.valueOf(userData.getR5_Riding()));
								mTvSave.setText(String.valueOf(userData.getR3_Save()));
								mBtnCredit.setText("我的信用分 " + userData.getR4_Credit());
							}
							mACache.put("user_info", userData);
						}
					}
				}
			});
		}
	}

	@Click({ R.id.iv_photo, R.id.btn_login, R.id.btn_credit, R.id.layout_my_wallet, R.id.layout_my_route, R.id.layout_my_msg,
			R.id.layout_invitation, R.id.layout_my_coupon, R.id.layout_guide, R.id.iv_setting, R.id.iv_status })
	void Click(View v) {
		switch (v.getId()) {
			case R.id.iv_photo:
				// Routing follows the same values as the badge: null opens login, "3" opens
				// personal data, and "1" opens personal data for refund type "2" or "3" or the
				// deposit screen for "1". "2" opens identity verification; other combinations open
				// nothing.
				if (status == null) {
					startActivity(new Intent(this, LoginActivity_.class));
				} else {
					if (status.equals("3")) {
						startActivity(new Intent(this, PersonalDataActivity_.class));
					} else if (status.equals("1")) {
						if ("2".equals(refundType) || "3".equals(refundType)) {
							startActivity(new Intent(this, PersonalDataActivity_.class));
						} else if ("1".equals(refundType)) {
							startActivity(new Intent(this, DepositActivity_.class));
						}
					} else if ("2".equals(status)) {
						startActivity(new Intent(this, IdentityVerifyActivity_.class));
					}
				}
				break;
			case R.id.btn_login:
				startActivity(new Intent(this, LoginActivity_.class));
				break;
			case R.id.btn_credit:
				startActivity(new Intent(this, CreditActivity_.class));
				break;
			case R.id.layout_my_wallet:
				startActivity(new Intent(this, MyWalletActivity_.class));
				break;
			case R.id.layout_my_route:
				startActivity(new Intent(this, MyRouteActivity_.class));
				break;
			case R.id.layout_my_msg:
				startActivity(new Intent(this, MyMsgActivity_.class));
				break;
			case R.id.layout_invitation:
				startActivity(new Intent(this, InviteFriendActivity_.class));
				break;
			case R.id.layout_my_coupon:
				startActivity(new Intent(this, MyCouponActivity_.class));
				break;
			case R.id.layout_guide:
				startActivity(new Intent(this, UserServiceActivity_.class));
				break;
			case R.id.iv_setting:
				startActivity(new Intent(this, SettingActiviy_.class));
				break;
			default:
				break;
		}
	}
	
	/**
	 * 获取用户押金申请退款状态
	 * 
	 * @param userId
	 *            用户ID
	 */
	private void getUserStatus(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			apiHelper.getUserStatus(userId, getHttpUIDelegate(), "", new ApiCallback<UserStatusModel>() {
				@Override
				public void onApiCallback(HttpResponse response, UserStatusModel data, boolean destroy) {
					super.onApiCallback(response, data, destroy);
					if (response.isSuccessful()) {
						if (data.code.equals("10000")) {
							status = data.getData().getR1_Status();
							refundType = data.getData().getR2_RefundType();
							mACache.put("refund_type", refundType);
							mACache.put("0", status);
							setStatusImg();
						}
					}
				}
			});
		}
	}

	/**
	 * 检查认证
	 */
	public boolean checkVerify() {
		String status = mACache.getAsString("0");
		String refundtype = mACache.getAsString("refund_type");
		if (status.equals("1")) {
			if (refundtype.equals("1")) {
				toast("请完成押金认证");
				return false;
			} else if (refundtype.equals("2")) {
				toast("请缴纳押金");
				return false;
			} else if (refundtype.equals("3")) {
				toast("请缴纳押金");
				return false;
			}
		}
		return true;
	}

	public boolean checkLogin() {
		String token = mACache.getAsString("access_token");
		if (!TextUtils.isEmpty(token)) {
			return true;
		}
		return false;
	}

	@Override
	public void onScrollChanged(int x, int y, int oldx, int oldy) {
		// 设置顶部标题栏透明度
		if (mLayoutmy.getHeight() > 0) {
			int lHeight = mLayoutmy.getHeight();
			if (y >= lHeight) {
				mLayoutTitle.getBackground().mutate().setAlpha(255);
			} else if (y >= 0) {
				// Alpha grows linearly with scroll: a 400 px header scrolled 100 px gives 100 /
				// 400 * 255 = 63.75, cast to 63. A negative y leaves the alpha unchanged.
				int progress = (int) ((float) y / lHeight * 255);
				mLayoutTitle.getBackground().mutate().setAlpha(progress);
			}
		}
	}
}
