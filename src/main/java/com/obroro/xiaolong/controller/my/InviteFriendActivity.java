/*
 * Fetches the signed-in user's invitation code from the server, shows it with an invitation-count
 * message, and shares a web link carrying that code to WeChat, WeChat Moments, QQ or QZone through
 * the Umeng share SDK. initUI starts the fetch, and its callback stores the code in the invitation
 * field. Each share button first checks connectivity, then builds a ShareAction around the UMWeb
 * that getWeb builds once and caches. The outcome of every share comes back to umShareListener,
 * which reports it with a toast.
 */
package com.obroro.xiaolong.controller.my;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.MyInvitationModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.StatusUtil;

import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 邀请好友
 * 
 */
@EActivity(R.layout.actvityt_invite)
public class InviteFriendActivity extends BaseActivity {
	@ViewById(R.id.tv_invitation)
	TextView mTvInvitation;
	@ViewById(R.id.tv_invite_text)
	TextView mTvInviteText;

	/**
	 * Built lazily on the first share and reused for every later share, so the link keeps whatever
	 * code was held at that moment.
	 */
	private UMWeb web;
	/**
	 * Set from the server response and read by getWeb; stays null until a successful response with
	 * code "10000" arrives.
	 */
	private String invitation = null;

	@AfterViews
	void initUI() {
		StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
		getInvitation();
	}

	private void getInvitation() {
		String userId = ACache.get(this).getAsString("user_id");
		// The user id is read from the ACache entry "user_id", and the request shows a loading
		// message through the HTTP UI delegate.
		apiHelper.myInvitation(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {
			@Override
			protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
				super.onApiCallback(response, data);
				if(response.isSuccessful()){
					// Only the "10000" result code fills the views; any other code or a failed
					// response leaves them as laid out.
					if(data.code.equals("10000")){
						invitation = data.getData().getR1_Invitation();
						mTvInvitation.setText(data.getData().getR1_Invitation());
						String inviteNum = data.getData().getSendnum();
						// A count from the server is wrapped between two string resources, and a
						// null count shows the no-coupon text instead.
						if(inviteNum!=null){
							mTvInviteText.setText(getText(R.string.invite_text_1).toString()+inviteNum+getText(R.string.invite_text_2).toString());
						}else{
							mTvInviteText.setText(getText(R.string.no_invit_coupan).toString());
						}
					}
				}
			}
		});
	}

	@Click({ R.id.iv_back, R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone })
	void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.iv_weixin:
				// With no connection, checkShare shows a toast and nothing is shared.
				if (checkShare(getApplicationContext())) {
					// getWeb() is evaluated before the withText argument, so this WeChat text is
					// the already URL-encoded code, not the raw one.
					new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(getWeb()).withText(invitation)
							.setCallback(umShareListener).share();
				}
				break;
			case R.id.iv_pengyou:
				if (checkShare(getApplicationContext())) {
					new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(getWeb()).setCallback(umShareListener).share();
				}
				break;
			case R.id.iv_qq:
				if (checkShare(getApplicationContext())) {
					new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withMedia(getWeb()).setCallback(umShareListener).share();
				}
				break;
			case R.id.iv_qq_zone:
				if (checkShare(getApplicationContext())) {
					new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE).withMedia(getWeb()).setCallback(umShareListener).share();

				}
				break;

			default:
				break;
		}

	}

	/**
	 * 封装好的分享回调
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {
		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			toast("分享成功啦");
		}

		// A null throwable gets the plain failure text; a message containing "2008" gets the
		// no-app text, and any other message is appended to the failure text.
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
	 * Returns true only when isConnect does; otherwise it shows the no-network toast and returns
	 * false.
	 */
	private boolean checkShare(Context context) {
		boolean isShare = false;
		if (isConnect(context))
			isShare = true;
		else {
			toast(R.string.error_not_network);
		}
		return isShare;
	}

	/**
	 * Returns true only when there is an active network, it reports connected and its state is
	 * CONNECTED; a missing service, no active network, or any exception gives false.
	 */
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取当前活动网络的信息
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null) {
					if (info.isConnected()) {
						// 判断当前网络是否已经连接
						if (info.getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public UMWeb getWeb() {
		if (web == null) {
			// This overwrites the invitation field with its URL-encoded form, so characters such
			// as '&' or spaces cannot break the query string. It runs only once because web is
			// cached, so the code is never encoded twice. A code not yet received goes out empty.
			invitation = URLEncoder.encode(invitation == null ? "" : invitation);
			web = new UMWeb("http://share.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + invitation);
			web.setTitle("好友邀请");
			web.setThumb(new UMImage(this, R.drawable.camelbb_icon));
			web.setDescription("结伴骑行，相约旧识的路。");
		}
		return web;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
