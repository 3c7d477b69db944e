/*
 * Drives the SMS login screen under Robolectric against a test backend started once for the whole
 * class. It checks the toast each bad input produces, a full login that leaves the account in the
 * ACache, a refused code, and the agreement link. Toasts are read through ShadowToast and started
 * screens through the activity's shadow.
 */
package com.obroro.xiaolong.controller.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.controller.my.UserGuideActivity_;
import com.obroro.xiaolong.pref.ACache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800000001";

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void newUserLogsInWithTheSmsCode() throws Exception {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        EditText phone = activity.findViewById(R.id.et_phone);
        EditText code = activity.findViewById(R.id.et_code);

        // With both fields empty the phone is checked first. The steps below show the empty-code
        // check runs before the phone-format check, and the code-format check only runs once the
        // phone passes.
        activity.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("1380000");
        // The send-code button rejects the seven-digit number by itself, whatever the code field
        // holds.
        activity.findViewById(R.id.tv_verify).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        code.setText("12345");
        activity.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText(PHONE);
        activity.findViewById(R.id.layout_next).performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tv_verify).performClick();
        // Sending is asynchronous, so the test polls until the sent toast appears; from then on
        // the send button must stay disabled.
        TestBackend.waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.findViewById(R.id.tv_verify).isEnabled());

        // The code typed is the one the backend recorded for this phone, so the login can only
        // succeed through the real send path.
        code.setText(TestBackend.device("sms?phone=" + PHONE));
        activity.findViewById(R.id.layout_next).performClick();
        TestBackend.waitFor(() -> "登陆成功".equals(ShadowToast.getTextOfLatestToast()));
        ACache cache = ACache.get(activity);
        assertNotNull(cache.getAsString("user_id"));
        assertNotNull(cache.getAsString("access_token"));
        assertEquals(PHONE, cache.getAsString("user_phone"));
        // A new account leaves key "0" at "1", the value MyCenterActivityTest pairs with
        // refund_type to pick the status icon and where the photo leads.
        assertEquals("1", cache.getAsString("0"));
        // A successful login closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000002");
        ((EditText) activity.findViewById(R.id.et_code)).setText("000000");
        activity.findViewById(R.id.layout_next).performClick();
        TestBackend.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login must leave no token in the cache.
        assertNull(ACache.get(activity).getAsString("access_token"));
    }

    @Test
    public void theAgreementOpensInTheGuide() {
        LoginActivity_ activity = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // The agreement link starts the guide screen with its title and a URL ending in
        // file=user_agr, read back from the next started intent.
        activity.findViewById(R.id.tv_bike_use_statment).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserGuideActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals("用户协议", intent.getStringExtra("title"));
        assertTrue(intent.getStringExtra("url").endsWith("file=user_agr"));
    }
}
