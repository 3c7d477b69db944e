/*
 * Tests the personal centre screen against the test backend for a logged-out user, a user logging
 * in while it is open, and a verified rider. It checks the login entry, the account figures, where
 * each entry leads, the title bar fading in on scroll, and how the cached "0" and "refund_type"
 * values choose the status icon and the photo's target. Started screens are read one at a time
 * through started.
 */
package com.obroro.xiaolong.controller.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.common.ObservableScrollView;
import com.obroro.xiaolong.controller.callcenter.UserServiceActivity_;
import com.obroro.xiaolong.controller.login.LoginActivity_;
import com.obroro.xiaolong.controller.wallet.MyWalletActivity_;
import com.obroro.xiaolong.pref.ACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyCenterActivityTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loggingInFromMyCenterFillsIt() throws Exception {
        MyCenterActivity_ center = Robolectric.buildActivity(MyCenterActivity_.class).setup().get();
        // Logged out, the login button and user guide show while the account items stay hidden.
        assertEquals(View.VISIBLE, center.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, center.findViewById(R.id.layout_use_guide).getVisibility());
        assertEquals(View.GONE, center.findViewById(R.id.layout_item).getVisibility());
        center.findViewById(R.id.iv_photo).performClick();
        assertEquals(LoginActivity_.class.getName(), started(center));
        center.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity_.class.getName(), started(center));

        // The login runs on a separate screen while the centre stays open, and the centre must
        // fill in by itself afterwards.
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000401");
        login.findViewById(R.id.tv_verify).performClick();
        // The backend answers "null" until a code has been recorded for the phone.
        TestBackend.waitFor(() -> !"null".equals(TestBackend.device("sms?phone=13800000401")));
        ((EditText) login.findViewById(R.id.et_code)).setText(TestBackend.device("sms?phone=13800000401"));
        login.findViewById(R.id.layout_next).performClick();
        TestBackend.waitFor(() -> "我的信用分 100".equals(text(center, R.id.btn_credit)));
        // The nickname masks the middle four digits of the phone number.
        assertEquals("138****0401", text(center, R.id.tv_nickname));
        assertEquals("0.00元", text(center, R.id.tv_balance));
        assertEquals("0", text(center, R.id.tv_ride));
        TestBackend.waitFor(() -> "1".equals(ACache.get(app).getAsString("refund_type")));
    }

    @Test
    public void aLoggedInUserSeesTheAccountAndEveryEntryOpensItsScreen() throws Exception {
        TestBackend.verifiedRider(app, "13800000402");
        // The coupon count is read from the cache, so "2" must show as "2张".
        ACache.get(app).put("coupon_size", "2");
        MyCenterActivity_ center = Robolectric.buildActivity(MyCenterActivity_.class).setup().get();
        TestBackend.waitFor(() -> "我的信用分 100".equals(text(center, R.id.btn_credit)));
        assertEquals(View.GONE, center.findViewById(R.id.btn_login).getVisibility());
        assertEquals("2张", text(center, R.id.tv_coupon));
        TestBackend.waitFor(() -> ACache.get(app).getAsString("refund_type") != null);
        assertEquals(R.drawable.my_identification, shadowOf(((ImageView) center.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());

        // entries and screens are paired by index; each click is checked against the next started
        // screen.
        int[] entries = {R.id.btn_credit, R.id.layout_my_wallet, R.id.layout_my_route, R.id.layout_my_msg,
                R.id.layout_invitation, R.id.layout_my_coupon, R.id.layout_guide, R.id.iv_setting, R.id.iv_photo};
        Class<?>[] screens = {CreditActivity_.class, MyWalletActivity_.class, MyRouteActivity_.class, MyMsgActivity_.class,
                InviteFriendActivity_.class, MyCouponActivity_.class, UserServiceActivity_.class, SettingActiviy_.class,
                PersonalDataActivity_.class};
        for (int i = 0; i < entries.length; i++) {
            center.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), started(center));
        }

        ObservableScrollView scroll = center.findViewById(R.id.sv_my_center);
        View title = center.findViewById(R.id.layout_my_title);
        // The title bar starts fully transparent.
        assertEquals(0, title.getBackground().getAlpha());
        int height = center.findViewById(R.id.layout_my_bg).getHeight();
        scroll.scrollTo(0, height / 2);
        int half = title.getBackground().getAlpha();
        // Scrolling half the header's height must give close to half of the full alpha 255
        // (127.5), within 120 to 135.
        assertTrue("half faded in: " + half, half > 120 && half < 135);
        scroll.scrollTo(0, height);
        assertTrue(title.getBackground().getAlpha() > half);
    }

    @Test
    public void theStatusChoosesTheIconAndWhereThePhotoLeads() throws Exception {
        TestBackend.login(app, "13800000403");
        // Each case is the cached "0" value, the refund_type, and the class the photo must open;
        // icons holds the matching icon at the same index.
        String[][] cases = {{"1", "1", "DepositActivity_"}, {"1", "2", "PersonalDataActivity_"},
                {"1", "3", "PersonalDataActivity_"}, {"2", "1", "IdentityVerifyActivity_"}, {"3", "1", "PersonalDataActivity_"}};
        int[] icons = {R.drawable.unautherized, R.drawable.my_identification, R.drawable.my_identification,
                R.drawable.unautherized, R.drawable.my_identification};
        for (int i = 0; i < cases.length; i++) {
            ACache.get(app).put("0", cases[i][0]);
            ACache.get(app).put("refund_type", cases[i][1]);
            // A new centre is built for each case, so each reads the values just cached.
            MyCenterActivity_ center = Robolectric.buildActivity(MyCenterActivity_.class).setup().get();
            assertEquals(cases[i][0] + "/" + cases[i][1], icons[i],
                    shadowOf(((ImageView) center.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
            center.findViewById(R.id.iv_photo).performClick();
            assertTrue(started(center).endsWith("." + cases[i][2]));
        }

        // logged out in the settings while my center stays open: back on it, the photo asks for a login
        org.robolectric.android.controller.ActivityController<MyCenterActivity_> open =
                Robolectric.buildActivity(MyCenterActivity_.class).setup();
        // Removing the token and "0" while the screen stays open, then pausing and resuming, makes
        // it read the logged-out state again.
        ACache.get(app).remove("access_token");
        ACache.get(app).remove("0");
        open.pause().resume();
        open.get().findViewById(R.id.iv_photo).performClick();
        assertTrue(started(open.get()).endsWith(".LoginActivity_"));
    }

    /**
     * Pops the next started intent, so each call consumes one start and calls must match clicks
     * one to one.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
