/*
 * Exercises the map tab of the main screen under Robolectric. Most tests open the map with a
 * location fix through MapScreen, log in through TestBackend and then tap markers or buttons,
 * polling with waitFor for the asynchronous server replies. Markers are found by their bike number
 * or by the route start marker's label, so a marker's presence or absence shows what was loaded or
 * drawn. Bookings are checked in three places: the on-screen layouts, the "book_flag" BookRoute in
 * the ACache, and the backend's checkReserve code. Each test uses its own phone number.
 */
package com.obroro.xiaolong.controller.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.xiaolong.MapScreen;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.controller.address.SearchAcivity_;
import com.obroro.xiaolong.controller.callcenter.BugSubmitActivity_;
import com.obroro.xiaolong.controller.callcenter.IllegallyParkActivity_;
import com.obroro.xiaolong.controller.callcenter.UnlockingActivity_;
import com.obroro.xiaolong.controller.callcenter.UserServiceActivity_;
import com.obroro.xiaolong.controller.map.MyCustomDialog;
import com.obroro.xiaolong.model.BookRoute;
import com.obroro.xiaolong.pref.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CamelBikeFragmentTest {

    @Test
    public void opensOnTheMapAndRemembersARefusedCamera() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        // The main screen holds two tabs, and the map fragment is the one tagged "camelbike".
        assertEquals(2, tabs.getTabCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("camelbike") instanceof CamelBikeFragment);
        // Startup asks for location and camera in one permission request; the result below answers
        // that same request code.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));

        // Location granted and camera denied: only the camera refusal should produce a toast and
        // be remembered.
        activity.onRequestPermissionsResult(MainActivity.SDK_PERMISSION_REQUEST,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("照相机权限被拒绝", ShadowToast.getTextOfLatestToast());
        // The default of true means this passes only if false was actually written under "camera".
        assertFalse(activity.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("camera", true));
    }

    @Test
    public void aFixShowsMeAndTheBikesAroundAndThePictures() throws Exception {
        MainActivity_ activity = MapScreen.open().get();
        MapView map = MapScreen.map(activity);
        // The fix places the user's own marker plus the bikes in range: 0755000004 is loaded while
        // 0755000007 is too far from the fix.
        assertNotNull(MapScreen.bike(map, CamelBikeFragment.LOCATION_MARKER_FLAG));
        assertNotNull(MapScreen.bike(map, "0755000004"));
        assertNull("a bike out of reach", MapScreen.bike(map, "0755000007"));

        View pictures = activity.findViewById(R.id.layout_views);
        // The picture strip shows up once its data arrives.
        TestBackend.waitFor(() -> pictures.getVisibility() == View.VISIBLE);
        // The second indicator dot is shown and the third hidden, so the strip is expected to hold
        // exactly two pictures.
        assertEquals(View.VISIBLE, ((android.view.ViewGroup) activity.findViewById(R.id.ll_indicator)).getChildAt(1).getVisibility());
        assertEquals(View.GONE, ((android.view.ViewGroup) activity.findViewById(R.id.ll_indicator)).getChildAt(2).getVisibility());
        // Tapping the strip dismisses it.
        pictures.performClick();
        assertEquals(View.GONE, pictures.getVisibility());
    }

    @Test
    public void refreshDragAndMyPositionReloadAndRecentre() throws Exception {
        ActivityController<MainActivity_> controller = MapScreen.open();
        MainActivity_ activity = controller.get();
        TestBackend.login(activity, "13800000101");
        MapView map = MapScreen.map(activity);
        // The user's marker position is kept to compare with the camera target after recentring.
        LatLng me = MapScreen.bike(map, CamelBikeFragment.LOCATION_MARKER_FLAG).getPosition();

        // A reload creates new markers, so a changed Marker object for the same bike shows the
        // bikes were fetched again.
        Marker before = MapScreen.bike(map, "0755000001");
        activity.findViewById(R.id.iv_refresh).performClick();
        // Advancing the main looper by 1.6 s lets any delayed reload run before polling for the
        // new marker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TestBackend.waitFor(() -> MapScreen.bike(map, "0755000001") != before && MapScreen.bike(map, "0755000001") != null);

        Marker beforeDrag = MapScreen.bike(map, "0755000001");
        // Dragging 200 pixels sideways moves the camera and must trigger a fresh load, again seen
        // as a new marker object.
        MapScreen.drag(map, 200, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        TestBackend.waitFor(() -> MapScreen.bike(map, "0755000001") != beforeDrag);
        assertNotSame(me, map.getMap().getCameraPosition().target);

        // The my-position button must put the camera back exactly on the user's marker.
        activity.findViewById(R.id.iv_my_position).performClick();
        assertEquals(me, map.getMap().getCameraPosition().target);
    }

    @Test
    public void aPlacePickedInSearchMovesTheMapThere() throws Exception {
        MainActivity_ activity = MapScreen.open().get();
        activity.findViewById(R.id.iv_search).performClick();
        // Search is started for a result, and it carries the current position in "mPos".
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchAcivity_.class.getName(), search.getComponent().getClassName());
        assertNotNull(search.getStringExtra("mPos"));

        SearchAcivity_ searchActivity = Robolectric.buildActivity(SearchAcivity_.class, search).setup().get();
        ((EditText) searchActivity.findViewById(R.id.et_search)).setText("机场东");
        ListView results = searchActivity.findViewById(R.id.lv_result);
        // The query must resolve to exactly one result before it is picked.
        TestBackend.waitFor(() -> results.getCount() == 1);
        shadowOf(results).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(searchActivity).getResultCode());

        // Feeding the search's result intent back to the main screen moves the camera to the
        // picked place, latitude 22.5741 within 1e-6.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, shadowOf(searchActivity).getResultIntent());
        MapView map = MapScreen.map(activity);
        assertEquals(22.5741, map.getMap().getCameraPosition().target.latitude, 1e-6);
        // Bikes are reloaded around the new centre: 0755000007, out of range at the fix, appears,
        // and 0755000001 drops out.
        TestBackend.waitFor(() -> MapScreen.bike(map, "0755000007") != null);
        assertNull(MapScreen.bike(map, "0755000001"));
    }

    @Test
    public void aTappedBikeShowsItsWalkAndCanBeBookedAndCancelled() throws Exception {
        ActivityController<MainActivity_> controller = MapScreen.open();
        MainActivity_ activity = controller.get();
        String userId = TestBackend.login(activity, "13800000102");
        // The login happens after the screen is up, so pause and resume bring the new login into
        // the open screen.
        controller.pause().resume();
        MapView map = MapScreen.map(activity);
        // The picture strip is dismissed first so it does not cover the map.
        activity.findViewById(R.id.layout_views).performClick();

        // Tapping a bike opens its pop-up with the reverse-geocoded address, a walking distance in
        // metres and a time in minutes, and draws the route, whose start marker must exist.
        MapScreen.tap(map, MapScreen.bike(map, "0755000004").getPosition());
        TextView address = activity.findViewById(R.id.tv_address);
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_pop).getVisibility() == View.VISIBLE
                && address.getText().length() > 0);
        assertEquals("广东省深圳市福田区福中三路深圳市民中心", address.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_distance)).getText().toString().endsWith("米"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_time)).getText().toString().endsWith("分钟"));
        assertNotNull("the route's start", MapScreen.bike(map, "起点"));

        activity.findViewById(R.id.btn_reserve).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_count_down).getVisibility() == View.VISIBLE);
        assertEquals("0755000004", ((TextView) activity.findViewById(R.id.tv_reserve_bike)).getText().toString());
        // A booking caches a BookRoute whose timestamp is a deadline still in the future.
        assertTrue(((BookRoute) ACache.get(activity).getAsObject("book_flag")).getTimeStamp() > System.currentTimeMillis());
        // The backend reports the booking with code 10000; after cancelling it reports 10011.
        assertEquals("10000", TestBackend.api("checkReserve", "user_id", userId).getString("code"));

        activity.findViewById(R.id.btn_cancel_book).performClick();
        // Cancelling asks first; only pressing confirm in the custom dialog cancels, brings back
        // the reserve layout and clears "book_flag".
        MyCustomDialog confirm = (MyCustomDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirmd).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_reserve).getVisibility() == View.VISIBLE);
        assertNull(ACache.get(activity).getAsObject("book_flag"));
        assertEquals("10011", TestBackend.api("checkReserve", "user_id", userId).getString("code"));
    }

    @Test
    public void aBookingIsRestoredWhenTheMapLoadsAgainAndEndsWithItsCountdown() throws Exception {
        ActivityController<MainActivity_> controller = MapScreen.open();
        MainActivity_ activity = controller.get();
        TestBackend.login(activity, "13800000103");
        controller.pause().resume();
        MapView map = MapScreen.map(activity);
        MapScreen.tap(map, MapScreen.bike(map, "0755000002").getPosition());
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_pop).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_reserve).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_count_down).getVisibility() == View.VISIBLE);
        // The first screen is fully destroyed, so whatever the second one shows must come from the
        // cache or the server.
        controller.pause().stop().destroy();

        MainActivity_ again = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Giving the new screen a location fix is what restores the countdown and redraws the
        // route from the cached booking.
        MapScreen.fix(again, MapScreen.FIX_LATITUDE, MapScreen.FIX_LONGITUDE);
        TestBackend.waitFor(() -> again.findViewById(R.id.layout_count_down).getVisibility() == View.VISIBLE);
        assertNotNull("the route is drawn again", MapScreen.bike(MapScreen.map(again), "起点"));

        // Sixteen minutes of looper time outruns the countdown, which cancels the booking by
        // itself, shows the auto-cancel toast and clears the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals("预约已自动取消", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_reserve).getVisibility());
        assertNull(ACache.get(again).getAsObject("book_flag"));
    }

    @Test
    public void aBookingOnlyTheServerKnowsIsTakenUpWhenTheMapLoads() throws Exception {
        // The booking is made directly on the backend before any screen exists, so the cache
        // starts without it.
        TestBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        // Granting location on the application up front lets setup proceed without the permission
        // prompt answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        String userId = TestBackend.login(app, "13800000107");
        // R1_Timestamp is in seconds; the cached BookRoute holds milliseconds, so a deadline of
        // 1000 s must appear as 1000000 ms.
        long deadline = TestBackend.api("reserveBike", "user_id", userId, "bike_no", "0755000003")
                .getJSONObject("data").getLongValue("R1_Timestamp");
        try {
            MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
            TestBackend.waitFor(() -> ACache.get(app).getAsObject("book_flag") != null);
            assertEquals(deadline * 1000, ((BookRoute) ACache.get(app).getAsObject("book_flag")).getTimeStamp());
            MapScreen.fix(activity, MapScreen.FIX_LATITUDE, MapScreen.FIX_LONGITUDE);
            TestBackend.waitFor(() -> MapScreen.bike(MapScreen.map(activity), CamelBikeFragment.LOCATION_MARKER_FLAG) != null);
            // While a booking holds the map, no bikes are loaded around the fix, only the user's
            // own marker.
            assertNull("a booking loads no bikes", MapScreen.bike(MapScreen.map(activity), "0755000001"));
        } finally {
            // The backend booking is cancelled even when an assertion fails, so it does not
            // outlive the test.
            TestBackend.api("cancelBook", "user_id", userId);
        }
    }

    @Test
    public void theServiceDialogOpensEachScreenForALoggedInUser() throws Exception {
        ActivityController<MainActivity_> controller = MapScreen.open();
        MainActivity_ activity = controller.get();
        activity.findViewById(R.id.iv_service).performClick();
        // Logged out, the service button only shows a login toast and opens no dialog.
        assertEquals("请登录后再试", ShadowToast.getTextOfLatestToast());

        TestBackend.login(activity, "13800000104");
        // entries and screens are paired by index, so the two arrays must stay the same length and
        // order.
        int[] entries = {R.id.layout_unlocking, R.id.layout_trouble, R.id.layout_illegally_park, R.id.layout_more};
        Class<?>[] screens = {UnlockingActivity_.class, BugSubmitActivity_.class, IllegallyParkActivity_.class,
                UserServiceActivity_.class};
        for (int i = 0; i < entries.length; i++) {
            // Each pass opens a fresh dialog and clicks its entry in the latest one.
            activity.findViewById(R.id.iv_service).performClick();
            ShadowDialog.getLatestDialog().findViewById(entries[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void backHidesThePicturesClearsTheRouteThenAsksBeforeLeaving() throws Exception {
        MainActivity_ activity = MapScreen.open().get();
        MapView map = MapScreen.map(activity);
        View fragmentView = activity.getSupportFragmentManager().findFragmentByTag("camelbike").getView();
        View pictures = activity.findViewById(R.id.layout_views);
        TestBackend.waitFor(() -> pictures.getVisibility() == View.VISIBLE);
        // Back is handled one step per press, delivered as a key-up to the fragment's view.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        fragmentView.dispatchKeyEvent(back);
        assertEquals(View.GONE, pictures.getVisibility());

        // With the strip already hidden, a tapped bike draws a route that the next back clears,
        // without leaving the screen.
        MapScreen.tap(map, MapScreen.bike(map, "0755000003").getPosition());
        TestBackend.waitFor(() -> MapScreen.bike(map, "起点") != null);
        fragmentView.dispatchKeyEvent(back);
        assertNull("the route is cleared", MapScreen.bike(map, "起点"));
        assertFalse(activity.isFinishing());

        // The first back with nothing left to clear only shows the exit hint; the next one
        // finishes the activity.
        fragmentView.dispatchKeyEvent(back);
        assertEquals(activity.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        fragmentView.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
