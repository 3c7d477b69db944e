/*
 * Tests the paying screens against the test backend. The deposit and recharge screens pay an order
 * through Alipay or WeChat and, on success, open PayResultActivity_ with the order. The result
 * screen then leads on to identity verification, the verified screen, the map or the wallet. A
 * payment counts as paid only after a test queues an answer with PayTask.answerNextForTest or
 * WXAPIFactory.answerNextForTest; without one the screen shows the failure toast. The helpers at
 * the end build paid orders and user info by calling the backend API directly, and the wallet test
 * reuses userInfo.
 */
package com.obroro.xiaolong.controller.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.controller.main.MainActivity_;
import com.obroro.xiaolong.controller.my.DepositActivity_;
import com.obroro.xiaolong.controller.my.IdentityVerifyActivity_;
import com.obroro.xiaolong.controller.my.VerifyFinishActivity_;
import com.obroro.xiaolong.model.OrderInfoModel;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theDepositIsPaidWithTheChosenWayAndAnUnpaidAnswerFails() throws Exception {
        // a restarted server no longer knows the session: its error reply carries no order
        TestBackend.login(app, "13800000701");
        TestBackend.stop();
        TestBackend.start();
        DepositActivity_ forgotten = Robolectric.buildActivity(DepositActivity_.class).setup().get();
        forgotten.findViewById(R.id.btn_pay).performClick();
        // After the pay click, the test waits for the dialog to close and then expects that no
        // screen was started.
        TestBackend.waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(forgotten).getNextStartedActivity());

        // Logging in again on the fresh backend makes the session valid for the rest of the test.
        TestBackend.login(app, "13800000701");
        DepositActivity_ deposit = Robolectric.buildActivity(DepositActivity_.class).setup().get();
        assertEquals("299", ((TextView) deposit.findViewById(R.id.tv_price)).getText().toString());
        deposit.findViewById(R.id.layout_alipay).performClick();
        // icon returns the resource id each check image was created from, so a tap on a payment
        // row must swap check_on and check_off between the two images.
        assertEquals(R.drawable.check_on, icon(deposit, R.id.iv_check_alipay));
        assertEquals(R.drawable.check_off, icon(deposit, R.id.iv_check_weixin));

        deposit.findViewById(R.id.btn_pay).performClick();
        // No answer is queued for this first payment, so it fails with a toast and the screen
        // stays open for another try.
        TestBackend.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        // Queues the answer for the next Alipay call; with it the payment goes through and the
        // screen finishes.
        PayTask.answerNextForTest("9000");
        deposit.findViewById(R.id.btn_pay).performClick();
        TestBackend.waitFor(deposit::isFinishing);
        Intent result = shadowOf(deposit).getNextStartedActivity();
        assertEquals(PayResultActivity_.class.getName(), result.getComponent().getClassName());
        OrderInfoModel.Data order = (OrderInfoModel.Data) result.getSerializableExtra("orderInfo");
        // The result carries the order the backend reports: amount "299" and pay type "3" for a
        // deposit.
        assertEquals("299", order.getP2_Amount());
        assertEquals("3", order.getP3_PayType());

        // The screen is finishing but its views still respond, so the swap to WeChat is checked
        // last.
        deposit.findViewById(R.id.layout_weixin).performClick();
        assertEquals(R.drawable.check_on, icon(deposit, R.id.iv_check_weixin));
        assertEquals(R.drawable.check_off, icon(deposit, R.id.iv_check_alipay));
    }

    @Test
    public void aDepositResultLeadsToTheIdentityCheckThenTheVerifiedScreenAndBackToTheMap() throws Exception {
        String userId = TestBackend.login(app, "13800000702");
        Intent depositPaid = paid(userId, "3", "299");
        PayResultActivity_ result = Robolectric.buildActivity(PayResultActivity_.class, depositPaid).setup().get();
        assertEquals("押金支付", text(result, R.id.tv_type));
        assertEquals("¥299", text(result, R.id.tv_amount));
        assertEquals("支付宝", text(result, R.id.tv_payment));
        OrderInfoModel.Data order = (OrderInfoModel.Data) depositPaid.getSerializableExtra("orderInfo");
        // P4_PayTime is in seconds, so it is multiplied by 1000 and formatted in the default time
        // zone as yyyy-MM-dd HH:mm:ss, the same text the screen must show.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(order.getP4_PayTime()) * 1000)),
                text(result, R.id.tv_paytime));
        result.findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(result::isFinishing);
        assertEquals(IdentityVerifyActivity_.class.getName(), started(result));
        // After a paid deposit, the status cached under key "0" is "2"; once verification succeeds
        // below it must be "3".
        assertEquals("2", ACache.get(app).getAsString("0"));

        IdentityVerifyActivity_ identity = Robolectric.buildActivity(IdentityVerifyActivity_.class).setup().get();
        ((EditText) identity.findViewById(R.id.et_realname)).setText("张三");
        ((EditText) identity.findViewById(R.id.et_idcard)).setText("44030119900101");
        ((RadioButton) identity.findViewById(R.id.rb_woman)).setChecked(true);
        identity.findViewById(R.id.btn_confirm).performClick();
        // A 14-digit id number is rejected with this toast, while the 18-digit one entered next
        // passes.
        TestBackend.waitFor(() -> "姓名或身份证号有误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) identity.findViewById(R.id.et_idcard)).setText("440301199001011234");
        identity.findViewById(R.id.btn_confirm).performClick();
        TestBackend.waitFor(identity::isFinishing);
        // A successful verification finishes with result code 13.
        assertEquals(13, shadowOf(identity).getResultCode());
        assertEquals("3", ACache.get(app).getAsString("0"));

        // The same paid order, shown again now that the user is verified, must route to
        // VerifyFinishActivity_ on back instead of to identity verification.
        PayResultActivity_ again = Robolectric.buildActivity(PayResultActivity_.class, depositPaid).setup().get();
        // Only a key-down back event is sent; the screen must react to it without a matching
        // key-up.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestBackend.waitFor(again::isFinishing);
        assertEquals(VerifyFinishActivity_.class.getName(), started(again));

        VerifyFinishActivity_ verified = Robolectric.buildActivity(VerifyFinishActivity_.class).setup().get();
        // The verified screen stores user_info after setup, so the complete button is pressed only
        // once it is cached.
        TestBackend.waitFor(() -> ACache.get(app).getAsObject("user_info") != null);
        verified.findViewById(R.id.btn_complete).performClick();
        Intent map = shadowOf(verified).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), map.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP must be set so the map already on the stack is brought back
        // instead of a new one being stacked.
        assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(verified.isFinishing());
    }

    @Test
    public void aRechargeResultReturnsToTheWallet() throws Exception {
        String userId = TestBackend.login(app, "13800000703");
        // Type "1" with amount "50" is a recharge order, which the result screen labels 充值. Its
        // back arrow must return to the wallet with CLEAR_TOP and finish.
        PayResultActivity_ result = Robolectric.buildActivity(PayResultActivity_.class, paid(userId, "1", "50")).setup().get();
        assertEquals("充值", text(result, R.id.tv_type));
        result.findViewById(R.id.iv_back).performClick();
        Intent wallet = shadowOf(result).getNextStartedActivity();
        assertEquals(MyWalletActivity_.class.getName(), wallet.getComponent().getClassName());
        assertTrue((wallet.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(result.isFinishing());
    }

    @Test
    public void aRechargeNeedsAnAmountAndAPaidOneRaisesTheWalletBalance() throws Exception {
        String userId = TestBackend.verifiedRider(app, "13800000704");
        // The recharge screen reads user_info from the cache, so it is stored before the screen is
        // built.
        ACache.get(app).put("user_info", userInfo(userId));
        RechargeActivity_ recharge = Robolectric.buildActivity(RechargeActivity_.class).setup().get();
        recharge.findViewById(R.id.layout_alipay).performClick();
        recharge.findViewById(R.id.btn_pay).performClick();
        // With the amount field empty, paying only shows this toast.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());

        ((EditText) recharge.findViewById(R.id.et_amount)).setText("25.5");
        recharge.findViewById(R.id.btn_pay).performClick();
        TestBackend.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        PayTask.answerNextForTest("9000");
        recharge.findViewById(R.id.btn_pay).performClick();
        TestBackend.waitFor(recharge::isFinishing);
        Intent result = shadowOf(recharge).getNextStartedActivity();
        assertEquals(PayResultActivity_.class.getName(), result.getComponent().getClassName());
        OrderInfoModel.Data order = (OrderInfoModel.Data) result.getSerializableExtra("orderInfo");
        assertEquals("1", order.getP3_PayType());
        assertEquals("25.5", order.getP2_Amount());

        MyWalletActivity_ wallet = Robolectric.buildActivity(MyWalletActivity_.class).setup().get();
        TestBackend.waitFor(() -> "25.50".equals(text(wallet, R.id.tv_balance)));
    }

    @Test
    public void weChatHandsItsAnswerToTheEntryActivityWhichFailsUnpaidAndShowsAPaidResult() throws Exception {
        TestBackend.login(app, "13800000705");
        DepositActivity_ deposit = Robolectric.buildActivity(DepositActivity_.class).setup().get();
        deposit.findViewById(R.id.btn_pay).performClick();
        // With no WeChat answer queued, the entry activity shows the failure toast and finishes.
        WXPayEntryActivity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(deposit)).setup().get();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(unpaid.isFinishing());

        // Queues the answer for the next WeChat call; with it the entry activity opens the result
        // with the deposit's pay type "3".
        WXAPIFactory.answerNextForTest(0);
        deposit.findViewById(R.id.btn_pay).performClick();
        WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(deposit)).setup().get();
        TestBackend.waitFor(paid::isFinishing);
        Intent result = shadowOf(paid).getNextStartedActivity();
        assertEquals(PayResultActivity_.class.getName(), result.getComponent().getClassName());
        assertEquals("3", ((OrderInfoModel.Data) result.getSerializableExtra("orderInfo")).getP3_PayType());
    }

    /** What WeChat starts once the order is made: the app's entry activity with the answer. */
    private static Intent weChatAnswer(Activity payer) throws Exception {
        // The entry intent is started only after the order comes back from the backend. The test
        // polls with peek, which leaves the intent queued, and then takes it with get.
        TestBackend.waitFor(() -> shadowOf(payer).peekNextStartedActivity() != null);
        Intent answer = shadowOf(payer).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        return answer;
    }

    /** An order of the type, paid, as PayResultActivity gets it. */
    private static Intent paid(String userId, String type, String amount) throws Exception {
        // Creates the order through the API with payment "1" and reads its number. The checkOrder
        // reply's data object is then parsed into the model that the result screen reads from the
        // "orderInfo" extra.
        String orderNo = TestBackend.api("createOrder", "user_id", userId, "amount", amount, "type", type, "payment", "1")
                .getJSONObject("data").getString("R2_OrderNo");
        OrderInfoModel.Data order = JSON.parseObject(TestBackend.api("checkOrder", "user_id", userId, "order_no", orderNo)
                .getJSONObject("data").toJSONString(), OrderInfoModel.Data.class);
        return new Intent().putExtra("orderInfo", order);
    }

    /**
     * Package-private so the wallet test can fill the user_info cache. It parses the data object
     * of the getUserInfo reply into UserInfoModel.Data.
     */
    static UserInfoModel.Data userInfo(String userId) throws Exception {
        return JSON.parseObject(TestBackend.api("getUserInfo", "user_id", userId).getJSONObject("data").toJSONString(),
                UserInfoModel.Data.class);
    }

    private static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, which the
        // tests compare with check_on and check_off.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
