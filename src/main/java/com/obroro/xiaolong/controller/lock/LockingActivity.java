/*
 * Sends an unlock request for the lock named by the intent's "url" extra, then polls that lock's
 * status through one main-thread Handler until it reports open or five checks have failed. Control
 * goes initUI, unLocking, then a CHECK_LOCK message into checkLockStatus, which re-sends
 * CHECK_LOCK after a delay to retry. Every final outcome except a not-enough-money code calls
 * count, whose background thread posts 3, 2, 1 and 0 to the same handler, updating the skip text
 * and finally closing the screen. onDestroy clears pending messages and the back key is swallowed,
 * so the screen closes only through finish.
 */
package com.obroro.xiaolong.controller.lock;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.common.BaseBackActivity;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.LockModel;
import com.obroro.xiaolong.model.LockStatusModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.EventUtil;
import com.obroro.xiaolong.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_unlocking)
public class LockingActivity extends BaseBackActivity {
	@ViewById(R.id.iv_lock)
	ImageView mIvLock;
	@ViewById(R.id.tv_msg)
	TextView mTvMsg;
	@ViewById(R.id.tv_skip)
	TextView mTvSkip;

	private static final String TAG = "LockingActivity";
	/**
	 * 127 lies outside the countdown values 0 to 3 sent by count, so handleMessage cannot confuse
	 * a poll with a tick.
	 */
	public static final int CHECK_LOCK = 0x7f;

	public static final String UNLOCKING_SUCCESS = "unlocking_success";

	private static final long CHECK_DELAY = 2 * 1000;
	private static final long RECHECK = 10000;

	private ACache mACache;
	private String userId;

	/**
	 * Created on the main thread, so handleMessage runs there even for the messages posted by
	 * count's worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECK_LOCK:
				String denumber = (String) msg.obj;
				checkLockStatus(denumber);
				break;
			case 0:
				finish();
				break;

			default:
				// Reached for the ticks 3, 2 and 1, showing how many seconds are left before tick
				// 0 closes the screen.
				mTvSkip.setText(msg.what + "秒后自动跳转");
				break;
			}
		}

	};

	private void checkLockStatus(final String denumber) {
		// Incremented before each request, so the first check counts as 1: checks 1 to 4 that fail
		// schedule a retry, and a fifth failure gives up.
		check_times++;
		apiHelper.checkLock(userId, denumber, getHttpUIDelegate(), "", new ApiCallback<LockStatusModel>() {

			@Override
			protected void onApiCallback(HttpResponse response, LockStatusModel data) {
				super.onApiCallback(response, data);
				// Anything but an open lock, a code other than "10000" or an HTTP failure included,
				// retries after CHECK_DELAY (2 s) while the retry limit allows, and then gives up.
				if (response.isSuccessful() && data.code.equals("10000") && data.getData().getR1_Status() == 1) {
					Log.d(TAG, "status:" + data.getData().getR1_Status());
					mIvLock.setImageResource(R.drawable.lock_open);
					mTvMsg.setText("开锁成功");
					// Reset so that a later poll would start counting again; the RECHECK timer is
					// kept from polling by isunlock, or after a give-up by the visible skip text.
					check_times = 0;
					isunlock = true;
					mACache.put("denumber", denumber);
					EventUtil.post(UNLOCKING_SUCCESS);
					count();
					mTvSkip.setVisibility(View.VISIBLE);
				} else if (check_times < 5) {
					handler.sendMessageDelayed(handler.obtainMessage(CHECK_LOCK, denumber), CHECK_DELAY);
				} else {
					// If the HTTP call succeeded the server's codeMsg is shown, otherwise the
					// network error string.
					mTvMsg.setText(response.isSuccessful() ? data.codeMsg : getText(R.string.error_not_network));
					check_times = 0;
					count();
					mTvSkip.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	private int check_times = 0;
	/**
	 * Stays null until unLocking sets it to false, before the delayed check at RECHECK unboxes it.
	 */
	Boolean isunlock = null;

	/**
	 * Posts 3, 2, 1 and 0 one second apart on a new thread, so the screen closes about three
	 * seconds after this is called.
	 */
	private void count() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 3; i >= 0; i--) {
					handler.sendMessage(handler.obtainMessage(i));
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}).start();

	}

	@AfterViews
	void initUI() {
		// userId comes from the "user_id" cache entry and is sent with both the unlock and the
		// status requests.
		mACache = ACache.get(this);
		userId = mACache.getAsString("user_id");
		StatusUtil.setStatus(this, getResources().getColor(R.color.status_bar_bg), true);
		String url = getIntent().getStringExtra("url");
		unLocking(url);
	}

	private void unLocking(final String url) {
		// The lock number is the last ten characters of url; a url shorter than ten characters
		// throws StringIndexOutOfBoundsException and a null url throws NullPointerException.
		final String lockNum = url.substring(url.length() - 10, url.length());
		apiHelper.unlocking(userId, url, getUnlockHttpDelegate(handler, lockNum), "", new ApiCallback<LockModel>() {

			@Override
			protected void onApiCallback(HttpResponse response, LockModel data) {
				super.onApiCallback(response, data);
				if (response.isSuccessful()) {

					if (data.code.equals("10000")) {
						String denumber = data.getData().getR1_Denumber();
						mACache.put("denumber", denumber);
						// With code "10000" polling uses the server's denumber rather than the
						// lockNum cut from the url.
						handler.obtainMessage(CHECK_LOCK, denumber).sendToTarget();
					} else if (data.code.equals("10048")) {
						// Code "10048" closes at once with a toast; "10047" and any other code
						// show a message and start the countdown instead.
						toast(R.string.no_enouth_money);
						finish();
					} else if ("10047".equals(data.code)) {
						mTvMsg.setText(getText(R.string.ordered));
						count();
						mTvSkip.setVisibility(View.VISIBLE);
					} else {
						mTvMsg.setText(getText(R.string.error_client));
						count();
						mTvSkip.setVisibility(View.VISIBLE);
					}
				} else {
					// Even when the unlock call fails at the HTTP level, the status is polled
					// using the lock number taken from the url.
					handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
				}
			}

		});
		// If no unlock is seen within RECHECK (10 s) and no poll has started and the screen is not
		// counting down to close, a poll starts with lockNum.
		isunlock = false;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isunlock && check_times == 0 && mTvSkip.getVisibility() != View.VISIBLE) {
					handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
				}
			}
		}, RECHECK);
	}

	@Override
	protected void onDestroy() {
		// Drops pending CHECK_LOCK retries, countdown ticks and the RECHECK runnable, so none of
		// them act on this screen after it is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses are consumed and every other key goes to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	};

}
