/*
 * Covers the credit screens: which list the credit screen opens, the empty-history row, and the
 * paged credit history list loading more pages on scroll until its end marker and starting over on
 * refresh. Each test starts the backend and logs in a fresh account.
 */
package com.obroro.xiaolong.controller.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CreditHistoryActivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theCreditScreenOpensAllAndNegativeRecordsAndAnEmptyHistorySaysSo() throws Exception {
        TestBackend.login(app, "13800000601");
        CreditActivity_ credit = Robolectric.buildActivity(CreditActivity_.class).setup().get();
        credit.findViewById(R.id.layout_negative_credit).performClick();
        // Each click is followed by popping its started intent, so the two intents are not mixed
        // up.
        Intent negative = shadowOf(credit).getNextStartedActivity();
        credit.findViewById(R.id.layout_credit_history).performClick();
        Intent all = shadowOf(credit).getNextStartedActivity();
        // The full history is opened with no "tag" extra; the negative one is opened with the
        // intent captured first.
        assertEquals(null, all.getStringExtra("tag"));

        CreditHistoryActivity_ history = Robolectric.buildActivity(CreditHistoryActivity_.class, negative).setup().get();
        assertEquals("我的负面信用", ((TextView) history.findViewById(R.id.tv_credit_title)).getText().toString());
        RecyclerView list = history.findViewById(R.id.rv_credit_history);
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);
        // An empty history shows exactly one row carrying the empty-history message.
        assertEquals("暂无信用历史记录", ((TextView) list.getChildAt(0).findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void allThreePagesLoadOnScrollUntilTheEndAndRefreshStartsAgain() throws Exception {
        String userId = TestBackend.verifiedRider(app, "13800000602");
        // A paid order plus twenty finished rides give the account enough credit records to span
        // three pages.
        String order = TestBackend.api("createOrder", "user_id", userId, "amount", "20", "type", "1", "payment", "1")
                .getJSONObject("data").getString("R2_OrderNo");
        TestBackend.api("checkOrder", "user_id", userId, "order_no", order);
        for (int i = 0; i < 20; i++) {
            TestBackend.ride(userId, "0755000006");
            TestBackend.api("rideFinish", "user_id", userId);
        }
        CreditHistoryActivity_ history = Robolectric.buildActivity(CreditHistoryActivity_.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rv_credit_history);
        // The expected counts go 11, 21, 22: up by ten and then by one, so the third page is the
        // short last one.
        TestBackend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        assertEquals("我的信用历史", ((TextView) history.findViewById(R.id.tv_credit_title)).getText().toString());

        list.scrollToPosition(10);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(21);
        TestBackend.waitFor(() -> true);
        // The main looper clock is advanced past 1.1 s before scrolling to the end again, so a
        // delayed step can run before the end view is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        list.scrollToPosition(21);
        TestBackend.waitFor(() -> {
            View end = list.findViewById(R.id.load_more_load_end_view);
            return end != null && end.getVisibility() == View.VISIBLE;
        });

        // Refreshing throws away the loaded pages and loads only the first one again.
        history.onRefresh();
        TestBackend.waitFor(() -> list.getAdapter().getItemCount() == 11);
    }
}
