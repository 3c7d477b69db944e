/*
 * Walks the wallet screen through one deposit's life in a single test: paid, refund requested,
 * refund pending, refund paid back, and deposit paid again. At each step it checks which screen
 * the pay button and the refund link open. After each change of backend state, the test pauses and
 * resumes the same controller and polls the shown texts until they match the new state.
 */
package com.obroro.xiaolong.controller.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.pref.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyWalletActivityTest {

    @Test
    public void theWalletRoutesByStatusFromRechargeThroughRefundToPayingTheDepositAgain() throws Exception {
        TestBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        // The rider needs a cached user_info before the wallet is built, so it is fetched from the
        // backend through PaymentTest.userInfo.
        String userId = TestBackend.verifiedRider(app, "13800000801");
        ACache.get(app).put("user_info", PaymentTest.userInfo(userId));
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<MyWalletActivity_> controller = Robolectric.buildActivity(MyWalletActivity_.class).setup();
        MyWalletActivity_ wallet = controller.get();
        TestBackend.waitFor(() -> "¥299".equals(text(wallet, R.id.tv_deposit)));
        assertEquals("0.00", text(wallet, R.id.tv_balance));
        wallet.findViewById(R.id.btn_pay).performClick();
        assertEquals(RechargeActivity_.class.getName(), started(wallet));
        wallet.findViewById(R.id.tv_detail).performClick();
        assertEquals(WalletDetailActivity_.class.getName(), started(wallet));

        // A refund request needs a confirm dialog. After the success toast, the wallet must open
        // the refund screen and cache refund_type "2".
        wallet.findViewById(R.id.tv_refund).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        TestBackend.waitFor(() -> "退款申请成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(RefundActivity_.class.getName(), started(wallet));
        assertEquals("2", ACache.get(app).getAsString("refund_type"));
        RefundActivity_ refund = Robolectric.buildActivity(RefundActivity_.class).setup().get();
        assertEquals("¥299", text(refund, R.id.tv_deposit));
        assertEquals("退款申请已提交\n押金将在1-7个工作日内退回", text(refund, R.id.tv_state));

        // After the pause and resume, the shown deposit must turn to ¥0 while the refund is
        // pending.
        controller.pause().resume();
        TestBackend.waitFor(() -> "¥0".equals(text(wallet, R.id.tv_deposit)));
        // While the refund is pending, both the refund link and the pay button lead to the refund
        // screen.
        wallet.findViewById(R.id.tv_refund).performClick();
        assertEquals(RefundActivity_.class.getName(), started(wallet));
        wallet.findViewById(R.id.btn_pay).performClick();
        assertEquals(RefundActivity_.class.getName(), started(wallet));

        // Marks the refund as paid back on the backend before the next resume reads the status.
        TestBackend.device("refundDone?user_id=" + userId);
        controller.pause().resume();
        // No text changes here, so the test waits until the latest dialog is no longer showing.
        TestBackend.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Once the refund is settled, both pay and refund ask for confirmation and then open the
        // deposit payment screen. The second intent is used to build that screen.
        wallet.findViewById(R.id.btn_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        assertEquals(CashPledgeActivity_.class.getName(), started(wallet));
        wallet.findViewById(R.id.tv_refund).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        CashPledgeActivity_ pledge = Robolectric.buildActivity(CashPledgeActivity_.class,
                shadowOf(wallet).getNextStartedActivity()).setup().get();
        assertEquals("299", text(pledge, R.id.tv_price));
        pledge.findViewById(R.id.layout_alipay).performClick();
        pledge.findViewById(R.id.btn_pay).performClick();
        // No paid answer was queued for this payment, so it ends in the failure toast.
        TestBackend.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
