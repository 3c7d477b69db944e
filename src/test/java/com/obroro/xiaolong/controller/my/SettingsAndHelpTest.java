/*
 * Drives the settings, invitation and customer-service screens under Robolectric against the local
 * test backend, clicking rows and buttons and checking the texts, toasts, dialogs and intents that
 * follow. Each click that opens a screen leaves one intent on the shadow activity's queue, and the
 * tests take them off one by one in click order. The logout and invitation tests log a user in
 * through TestBackend first. The invitation test also stops and restarts that backend to cover the
 * offline case.
 */
package com.obroro.xiaolong.controller.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.controller.callcenter.AllQuestionActivity_;
import com.obroro.xiaolong.controller.callcenter.UserServiceActivity_;
import com.obroro.xiaolong.pref.ACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before any activity is built, since the screens call it
        // during setup.
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void settingsShowTheVersionAskForUpgradesDialAndOpenTheHelpPages() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are bound and
        // filled before the first assertion.
        SettingActiviy_ settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        assertEquals("设置", ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("App Version 1.0", ((TextView) settings.findViewById(R.id.tv_app_ver)).getText().toString());
        settings.findViewById(R.id.layout_appver).performClick();
        // The only check on the version row's click is one log entry under the tag "Beta"; no
        // dialog or intent is expected.
        assertEquals(1, ShadowLog.getLogsForTag("Beta").size());

        settings.findViewById(R.id.layout_contact_us).performClick();
        // The contact row only shows a confirm dialog, and the dial intent starts after its
        // confirm button is pressed, so both clicks must come before the intent is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        Intent dial = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-0000000", dial.getDataString());

        // rows and files are parallel arrays: the row at index i must open a page whose "url"
        // extra ends with "file=" plus files[i]. For example, index 1 clicks layout_use_treaty and
        // expects the url to end in "file=user_agr".
        int[] rows = {R.id.layout_about_camel, R.id.layout_use_treaty, R.id.layout_cash, R.id.layout_recharge};
        String[] files = {"about_camel", "user_agr", "deposit_fare", "recharge_agreement"};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            Intent page = shadowOf(settings).getNextStartedActivity();
            assertTrue(page.getStringExtra("url").endsWith("file=" + files[i]));
            // Only the first page is built from its intent, to check that the guide screen titles
            // it and loads exactly the given url into its WebView.
            if (i == 0) {
                UserGuideActivity_ guide = Robolectric.buildActivity(UserGuideActivity_.class, page).setup().get();
                assertEquals("关于骆驼", ((TextView) guide.findViewById(R.id.tv_title)).getText().toString());
                assertEquals(page.getStringExtra("url"),
                        shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOnlyWhenLoggedIn() throws Exception {
        SettingActiviy_ settings = Robolectric.buildActivity(SettingActiviy_.class).setup().get();
        // Without a login, the logout button shows a toast and no dialog, so no confirm click
        // follows.
        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals("当前无法退出", ShadowToast.getTextOfLatestToast());

        TestBackend.login(app, "13800000501");
        settings.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        // The session is cleared only after the backend answers, so the test polls until the
        // activity finishes before reading the toast and the cache.
        TestBackend.waitFor(settings::isFinishing);
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        // Both cache keys that hold the session must be gone after logout.
        assertNull(ACache.get(app).getAsString("access_token"));
        assertNull(ACache.get(app).getAsString("user_id"));
    }

    @Test
    public void invitationsShowTheCodeAndShareIt() throws Exception {
        String userId = TestBackend.login(app, "13800000502");
        InviteFriendActivity_ invite = Robolectric.buildActivity(InviteFriendActivity_.class).setup().get();
        TextView code = invite.findViewById(R.id.tv_invitation);
        // The code arrives from the backend after setup, so the view starts empty and is polled
        // until it has text.
        TestBackend.waitFor(() -> code.getText().length() > 0);
        // The shown code is "CB" followed by the user id that login returned.
        assertEquals("CB" + userId, code.getText().toString());
        assertEquals(invite.getString(R.string.no_invit_coupan),
                ((TextView) invite.findViewById(R.id.tv_invite_text)).getText().toString());
        invite.findViewById(R.id.iv_qq_zone).performClick();
        assertEquals(invite.getString(R.string.share_failed_noapp), ShadowToast.getTextOfLatestToast());

        // With the backend stopped, a freshly built screen must give the same toast on the share
        // click. The finally block restarts the backend even if the assertion fails, so later
        // tests find it running.
        TestBackend.stop();
        try {
            InviteFriendActivity_ offline = Robolectric.buildActivity(InviteFriendActivity_.class).setup().get();
            offline.findViewById(R.id.iv_qq_zone).performClick();
            assertEquals(invite.getString(R.string.share_failed_noapp), ShadowToast.getTextOfLatestToast());
        } finally {
            TestBackend.start();
        }
    }

    @Test
    public void customerServiceOpensItsHelpPagesDialsAndTheHandbook() throws Exception {
        // The service screen reads the bike number from the "denumber" cache key during setup, so
        // the value is stored before the activity is built.
        ACache.get(app).put("denumber", "0755000001");
        UserServiceActivity_ service = Robolectric.buildActivity(UserServiceActivity_.class).setup().get();
        assertEquals("0755000001", ((TextView) service.findViewById(R.id.tv_bikeno)).getText().toString());
        // Each help row must open UserGuideActivity_ with a non-empty title. Reading one intent
        // per click leaves the queue empty for the dial check below.
        int[] entries = {R.id.layout_refund, R.id.layout_recharge, R.id.layout_attention, R.id.layout_riding,
                R.id.layout_account, R.id.layout_appuse, R.id.layout_others};
        for (int entry : entries) {
            service.findViewById(entry).performClick();
            Intent page = shadowOf(service).getNextStartedActivity();
            assertEquals(UserGuideActivity_.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("title").length() > 0);
        }
        // As with the settings contact row, dialling happens only after the dialog is confirmed.
        service.findViewById(R.id.layout_phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(service).getNextStartedActivity().getAction());

        service.findViewById(R.id.tv_need_help).performClick();
        Intent handbook = shadowOf(service).getNextStartedActivity();
        // The handbook is built from the intent that the help link started, and its all-questions
        // row must then open AllQuestionActivity_.
        HandbookActivity_ book = Robolectric.buildActivity(HandbookActivity_.class, handbook).setup().get();
        book.findViewById(R.id.layout_allquestion).performClick();
        assertEquals(AllQuestionActivity_.class.getName(), started(book));
        service.findViewById(R.id.iv_back).performClick();
        TestBackend.waitFor(service::isFinishing);
    }

    /**
     * Takes the next queued started intent and returns its target class name. If nothing was
     * started, getNextStartedActivity gives null and this throws NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
