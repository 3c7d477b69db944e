/*
 * Drives the ride settlement screen, and the route detail screen it opens, under Robolectric
 * against the local backend server that TestBackend starts before each test. Each test first
 * builds server state through TestBackend, such as a signed-in verified rider and a finished ride
 * on a given bike. It then builds the activity, runs the main looper until the network replies
 * have landed, and checks views, toasts, dialogs, the cached riding status and the started
 * intents. Tests that stop the server restart it in a finally block, so later tests in the same
 * JVM find it listening again.
 */
package com.obroro.xiaolong.controller.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.xiaolong.MapScreen;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.controller.my.RouteDetailActivity;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.widget.GuaGuaKa;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RideFinishActivityTest {
    /**
     * Application context whose ACache and system services the activities under test share with
     * the test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // start() keeps the running server when one already listens on the port, so calling it
        // before every test also brings the server back after a test stopped it.
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes one rider through a whole ride and opens the settlement screen on it. The phone gets a
     * verified account, the bike is unlocked, fed the given latitude/longitude pairs and locked on
     * the server, and riding_status is cached as "0" before the activity is built. It returns only
     * once layout_page is visible, which is how the tests know the settlement has arrived. Each
     * test passes its own phone number, so orders on the server do not carry from one test to the
     * next.
     */
    private RideFinishActivity_ settle(String phone, String bikeNo, double... points) throws Exception {
        String userId = TestBackend.verifiedRider(app, phone);
        TestBackend.ride(userId, bikeNo, points);
        ACache.get(app).put("riding_status", "0");
        RideFinishActivity_ activity = Robolectric.buildActivity(RideFinishActivity_.class).setup().get();
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_page).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void theSettlementShowsTheRideAndItsGiftIsScratchedAndClaimed() throws Exception {
        // No points are given, so this ride has no track; the figures below are what the server
        // settled for it.
        RideFinishActivity_ activity = settle("13800000301", "0755000004");
        assertEquals("1.00", text(activity, R.id.tv_ride_cost));
        assertEquals("1分", text(activity, R.id.tv_ride_time));
        assertEquals("-1.00元", text(activity, R.id.tv_balance));
        assertEquals("未使用优惠券", text(activity, R.id.tv_coupon_used));
        // The gift line keeps "查询中" until the gift query has run; idleFor advances the paused main
        // looper's clock by one second so that posted work fires.
        assertEquals("查询中", text(activity, R.id.tv_gift));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("未领取", text(activity, R.id.tv_gift));
        // Once the gift is known, the cached riding_status has moved from "0" to "2"; claiming the
        // gift below removes the key altogether.
        assertEquals("2", ACache.get(app).getAsString("riding_status"));

        activity.findViewById(R.id.layout_gift).performClick();
        GiftDialog gift = (GiftDialog) ShadowDialog.getLatestDialog();
        // Claiming before the card is scratched only gives a toast and leaves the dialog open.
        gift.findViewById(R.id.iv_get).performClick();
        assertEquals("请刮完后再领取", ShadowToast.getTextOfLatestToast());
        assertTrue(gift.isShowing());
        scratch(gift.findViewById(R.id.id_guaguaka));
        gift.findViewById(R.id.iv_get).performClick();
        // The claim is a server call, so the test polls until the gift line shows the claimed text
        // rather than checking it right away.
        TestBackend.waitFor(() -> "已领取".equals(text(activity, R.id.tv_gift)));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        assertNull(ACache.get(app).getAsString("riding_status"));

        // The back button sets RIDE_FINISH as the result code, the value RideTest hands back to
        // the map screen as the settlement's result.
        activity.findViewById(R.id.iv_back).performClick();
        assertEquals(RideFinishActivity.RIDE_FINISH, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGiftIsOnlyGivenWhenItsDestinationsAreNear() throws Exception {
        // bike 7 asks for a bank (code 5): none is near where it stands, by the airport
        RideFinishActivity_ activity = settle("13800000302", "0755000007");
        // One simulated second lets the gift query run for this bike.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("未获得红包", text(activity, R.id.tv_gift));
        activity.findViewById(R.id.layout_gift).performClick();
        // The gift row then opens no GiftDialog; whatever dialog was shown last is of another
        // kind.
        assertFalse(ShadowDialog.getLatestDialog() instanceof GiftDialog);
    }

    @Test
    public void theRouteDetailShowsTheRideAndItsTrack() throws Exception {
        // Three GCJ-02 points heading north become the ride's track, so the start marker should
        // sit at the first latitude and the end marker at the last.
        RideFinishActivity_ finish = settle("13800000303", "0755000003", 22.5400, 114.0540, 22.5420, 114.0550,
                22.5440, 114.0560);
        finish.findViewById(R.id.layout_route).performClick();
        // The detail screen is started only after the settlement screen's request returns, so the
        // test polls for the started intent before taking it.
        TestBackend.waitFor(() -> shadowOf(finish).peekNextStartedActivity() != null);
        Intent detail = shadowOf(finish).getNextStartedActivity();
        RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class, detail).setup().get();
        assertEquals("13800000303", text(activity, R.id.tv_phone));
        assertEquals("0755000003", text(activity, R.id.tv_bikeno));
        assertEquals("1", text(activity, R.id.tv_ride_time));
        assertEquals("1.00", text(activity, R.id.tv_ride_cost));
        // Distance and saving are compared as the text the detail screen shows for this
        // three-point track.
        assertEquals("489", text(activity, R.id.tv_distance));
        assertEquals("73", text(activity, R.id.tv_ride_save));
        // A single pass of the main looper, so markers posted after setup are on the map before
        // they are looked up.
        TestBackend.waitFor(() -> true);
        MapView map = activity.findViewById(R.id.map);
        Marker start = MapScreen.bike(map, "起点");
        assertEquals(22.5400, start.getPosition().latitude, 1e-6);
        assertEquals(22.5440, MapScreen.bike(map, "终点").getPosition().latitude, 1e-6);

        // A second detail screen is built from the same intent while the server is down.
        TestBackend.stop();
        try {
            RouteDetailActivity offline = Robolectric.buildActivity(RouteDetailActivity.class, detail).setup().get();
            offline.findViewById(R.id.tv_share).performClick();
            // With no QQ package installed, sharing reports share_failed_noapp even while the
            // server is unreachable.
            ShadowDialog.getLatestDialog().findViewById(R.id.iv_qq).performClick();
            assertEquals(activity.getString(R.string.share_failed_noapp), ShadowToast.getTextOfLatestToast());
        } finally {
            TestBackend.start();
        }
    }

    @Test
    public void aRideWithNoTrackShowsMyPosition() throws Exception {
        // The last known GPS fix is set before the ride, because the detail screen falls back to
        // it when the ride has no track.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(MapScreen.FIX_LATITUDE);
        here.setLongitude(MapScreen.FIX_LONGITUDE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        RideFinishActivity_ finish = settle("13800000304", "0755000006");
        finish.findViewById(R.id.layout_route).performClick();
        TestBackend.waitFor(() -> shadowOf(finish).peekNextStartedActivity() != null);
        RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class,
                shadowOf(finish).getNextStartedActivity()).setup().get();
        // The route request for a track-less ride ends in the get_rout_failed toast.
        assertEquals(activity.getString(R.string.get_rout_failed), ShadowToast.getTextOfLatestToast());
        MapView map = activity.findViewById(R.id.map);
        TestBackend.waitFor(() -> MapScreen.bike(map, "起点") != null);
        // The start marker carries the fix after conversion from GPS (WGS-84) to GCJ-02, so the
        // expected value goes through the same CoordinateConverter instead of being compared raw.
        LatLng gcj = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(MapScreen.FIX_LATITUDE, MapScreen.FIX_LONGITUDE)).convert();
        assertEquals(gcj, MapScreen.bike(map, "起点").getPosition());
    }

    @Test
    public void sharingHandsTheInvitationOnOrSaysWhatIsMissing() throws Exception {
        // Only a login, with no ride behind it; the settlement screen is opened here just to
        // exercise sharing.
        String userId = TestBackend.login(app, "13800000305");
        RideFinishActivity_ activity = Robolectric.buildActivity(RideFinishActivity_.class).setup().get();
        // Drains posted work, then gives the activity's background requests 300 ms of real time,
        // then drains again so their replies reach the views before any share is tried.
        TestBackend.waitFor(() -> true);
        Thread.sleep(300);
        TestBackend.waitFor(() -> true);

        // No WeChat activity is registered yet, so sharing to it fails with share_failed_noapp.
        share(activity, R.id.iv_weixin);
        assertEquals(activity.getString(R.string.share_failed_noapp), ShadowToast.getTextOfLatestToast());
        TestBackend.stop();
        try {
            RideFinishActivity_ offline = Robolectric.buildActivity(RideFinishActivity_.class).setup().get();
            share(offline, R.id.iv_weixin);
            assertEquals(activity.getString(R.string.share_failed_noapp), ShadowToast.getTextOfLatestToast());
        } finally {
            TestBackend.start();
        }

        // Registers a WeChat activity that accepts plain-text ACTION_SEND, so the moments target
        // now finds an app to hand the invitation to.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, send);
        share(activity, R.id.iv_pengyou);
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // The shared text ends with "code=CB" and the user id, so a user id of 42 would give a
        // text ending in "code=CB42".
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("code=CB" + userId));

        // With no active network the QQ share stops at error_not_network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        share(activity, R.id.iv_qq);
        assertEquals(activity.getString(R.string.error_not_network), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the share dialog through tv_share and taps the given target inside the dialog shown
     * last.
     */
    private static void share(RideFinishActivity_ activity, int target) {
        activity.findViewById(R.id.tv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(target).performClick();
    }

    /** Drags a finger over the whole card, row by row. */
    private static void scratch(GuaGuaKa card) throws Exception {
        // Waits until layout has given the card a size, since the steps below are fractions of
        // that size.
        TestBackend.waitFor(() -> card.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // Rows step by a tenth of the height and columns by a twentieth of the width, right edge
        // included. A 200×100 card gets rows at y = 0, 10, …, 90 with 21 points each at x = 0, 10,
        // …, 200, which makes 210 ACTION_MOVE events, all with the same timestamp.
        for (int y = 0; y < card.getHeight(); y += card.getHeight() / 10) {
            for (int x = 0; x <= card.getWidth(); x += card.getWidth() / 20) {
                MotionEvent move = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
                card.dispatchTouchEvent(move);
                // Recycling hands the event back to MotionEvent's pool once the card has handled
                // it.
                move.recycle();
            }
        }
    }

    /**
     * Reads a view's text; the id must belong to a TextView or the cast fails.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
