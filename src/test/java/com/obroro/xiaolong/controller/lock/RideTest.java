/*
 * Tests the unlock-and-ride path end to end under Robolectric against the local backend server. It
 * covers the map screen's scan button, the QR scanner fed synthetic camera frames, the locking
 * screen that polls the server until the lock opens or it gives up, the TimerService that follows
 * the ride, and the map after settlement. Accounts, open orders and lock state are set up through
 * TestBackend's API calls, and closing a lock goes through its device calls. Tests that stop the
 * server restart it in finally blocks; the scanner's camera and the locking screen's handler are
 * reached by reflection.
 */
package com.obroro.xiaolong.controller.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obroro.xiaolong.MapScreen;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.amap.api.maps.model.Marker;
import com.obroro.xiaolong.controller.login.LoginActivity_;
import com.obroro.xiaolong.controller.main.CamelBikeFragment;
import com.obroro.xiaolong.controller.main.MainActivity_;
import com.obroro.xiaolong.controller.zxing.scan.MipcaCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RideTest {

    @Test
    public void scanningABikesCodeUnlocksItAndTheMapRidesUntilTheLockCloses() throws Exception {
        ActivityController<MainActivity_> map = MapScreen.open();
        MainActivity_ main = map.get();
        // The rider is verified and signed in through main's context, so the scan button passes
        // its login and deposit checks.
        String userId = TestBackend.verifiedRider(main, "13800000201");
        main.findViewById(R.id.layout_scancode).performClick();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(MipcaCaptureActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<MipcaCaptureActivity> scanner = Robolectric.buildActivity(MipcaCaptureActivity.class, scan).setup();
        // A blank frame decodes to nothing and must start nothing, so the next started activity
        // can only come from the second frame, which carries the bike URL.
        frame(scanner.get(), "no code here");
        frame(scanner.get(), TestBackend.bikeUrl("0755000002"));
        Intent locking = shadowOf(scanner.get()).getNextStartedActivity();
        assertEquals(TestBackend.bikeUrl("0755000002"), locking.getStringExtra("url"));
        assertTrue(scanner.get().isFinishing());

        // The locking screen is built from the scanner's own intent, which carries the URL under
        // "url".
        LockingActivity_ lockScreen = Robolectric.buildActivity(LockingActivity_.class, locking).setup().get();
        TextView message = lockScreen.findViewById(R.id.tv_msg);
        TestBackend.waitFor(() -> "开锁成功".equals(message.getText().toString()));
        // Robolectric records a started service without running it, so the TimerService intent is
        // taken here and the service is driven by hand below.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimerService.class.getName(), service.getComponent().getClassName());
        TestBackend.waitFor(lockScreen::isFinishing);

        // A last known fix 0.001° north of FIX_LATITUDE is set before the timer starts; the end of
        // the test checks that the server received riding locations.
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(MapScreen.FIX_LATITUDE + 0.001);
        here.setLongitude(MapScreen.FIX_LONGITUDE);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class, service).create().startCommand(0, 1);
        Intent settlement;
        try {
            TestBackend.waitFor(() -> main.findViewById(R.id.layout_riding).getVisibility() == View.VISIBLE);
            assertEquals("0755000002", ((TextView) main.findViewById(R.id.tv_ride_no)).getText().toString());
            assertTrue(((TextView) main.findViewById(R.id.tv_ride_cost)).getText().toString().endsWith("元"));

            // One second of real time lets the timer's background loop run before the lock is
            // closed; the empty waitFor then drains its posted replies.
            Thread.sleep(1000);
            TestBackend.waitFor(() -> true);
            // Closing the lock on the server ends the ride, which hides the riding layout and
            // makes main start the settlement screen for a result.
            TestBackend.device("closeLock?bike_no=0755000002");
            TestBackend.waitFor(() -> main.findViewById(R.id.layout_riding).getVisibility() == View.GONE);
            settlement = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(RideFinishActivity_.class.getName(), settlement.getComponent().getClassName());
        } finally {
            // Destroyed in finally, so the service is torn down even when an assertion above
            // fails.
            timer.destroy();
        }
        // A fix 0.002° south of FIX_LATITUDE, set before the result comes back, so the marker test
        // below can tell the new fix from the earlier ones.
        android.location.Location moved = new android.location.Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(MapScreen.FIX_LATITUDE - 0.002);
        moved.setLongitude(MapScreen.FIX_LONGITUDE);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        // Hands main the RIDE_FINISH result, as the settlement screen's back button returns it.
        shadowOf(main).receiveResult(settlement, RideFinishActivity.RIDE_FINISH, null);
        // Waits for a visible rider-location marker below latitude 22.539, which the test uses as
        // the sign that the map has taken up the moved fix after the result.
        TestBackend.waitFor(() -> {
            for (Marker marker : MapScreen.map(main).getMap().getMapScreenMarkers()) {
                if (marker.isVisible() && marker.getTitle().equals(CamelBikeFragment.LOCATION_MARKER_FLAG)
                        && marker.getPosition().latitude < 22.539) {
                    return true;
                }
            }
            return false;
        });
        // rideFinish is called straight on the server to get the route id of the ride just
        // finished; that route's recorded locations must not be empty.
        String routeId = TestBackend.api("rideFinish", "user_id", userId).getJSONObject("data").getString("R3_RouteId");
        assertTrue("the service sent where I rode", TestBackend.api("getRouteDetail", "user_id", userId, "route_id", routeId)
                .getJSONObject("data").getJSONArray("R7_Locations").size() > 0);
    }

    @Test
    public void scanningNeedsALoginAndAVerifiedAccount() throws Exception {
        MainActivity_ main = MapScreen.open().get();
        // Opening the map may already have started activities; clearing them makes the next one
        // the scan click's.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.layout_scancode).performClick();
        assertEquals(LoginActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A freshly signed-in account that has neither paid the deposit nor been verified.
        TestBackend.login(main, "13800000202");
        main.findViewById(R.id.layout_scancode).performClick();
        assertEquals("请先完成认证并且保证押金已缴纳", ShadowToast.getTextOfLatestToast());
        // The toast is the only reaction; no activity is started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unlockingWithAnUnfinishedRideOrNoMoneyIsRefused() throws Exception {
        // start() keeps an already listening server, so it is safe to call here even if another
        // test started it.
        TestBackend.start();
        String userId = TestBackend.verifiedRider(RuntimeEnvironment.getApplication(), "13800000203");
        // Unlocking bike 3 straight on the server leaves this rider with an open ride, so the
        // locking screen for bike 5 must show R.string.ordered.
        TestBackend.api("unlocking", "user_id", userId, "url", TestBackend.bikeUrl("0755000003"));
        try {
            LockingActivity_ ordered = Robolectric.buildActivity(LockingActivity_.class,
                    new Intent().putExtra("url", TestBackend.bikeUrl("0755000005"))).setup().get();
            TestBackend.waitFor(() -> ordered.getString(R.string.ordered).equals(
                    ((TextView) ordered.findViewById(R.id.tv_msg)).getText().toString()));
        } finally {
            // Closed in finally, so the open ride ends even when the wait above fails.
            TestBackend.device("closeLock?bike_no=0755000003");
        }
        // Settling the ride is what leaves this account unable to pay: the next unlock closes the
        // locking screen with the no_enouth_money toast.
        TestBackend.api("rideFinish", "user_id", userId);

        LockingActivity_ noMoney = Robolectric.buildActivity(LockingActivity_.class,
                new Intent().putExtra("url", TestBackend.bikeUrl("0755000005"))).setup().get();
        TestBackend.waitFor(() -> noMoney.isFinishing());
        assertEquals(noMoney.getString(R.string.no_enouth_money), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLockPollGivesUpAfterItsRetries() throws Exception {
        TestBackend.start();
        TestBackend.verifiedRider(RuntimeEnvironment.getApplication(), "13800000204");
        LockingActivity_ lockScreen = Robolectric.buildActivity(LockingActivity_.class,
                new Intent().putExtra("url", TestBackend.bikeUrl("0755999999"))).setup().get();
        TextView message = lockScreen.findViewById(R.id.tv_msg);
        // For bike 0755999999 the unlock ends in error_client and the screen then closes.
        TestBackend.waitFor(() -> lockScreen.getString(R.string.error_client).equals(message.getText().toString()));
        TestBackend.waitFor(lockScreen::isFinishing);

        // the fallback poll after 10 s is not started once the screen closes
        for (int i = 0; i < 12; i++) {
            // Twelve rounds of 2 s simulated time, 200 ms real time and a drain move the looper 24
            // s on, past the 10 s fallback poll; an unchanged message shows no poll ran after the
            // screen closed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(200);
            TestBackend.waitFor(() -> true);
        }
        assertEquals(lockScreen.getString(R.string.error_client), message.getText().toString());

        // with the server out of reach the poll still stops after its five tries, and the screen closes
        TestBackend.stop();
        try {
            LockingActivity_ offline = Robolectric.buildActivity(LockingActivity_.class,
                    new Intent().putExtra("url", TestBackend.bikeUrl("0755000004"))).setup().get();
            // The locking screen's handler is read by reflection so the test can see whether a
            // CHECK_LOCK poll is queued.
            Field field = LockingActivity.class.getDeclaredField("handler");
            field.setAccessible(true);
            android.os.Handler handler = (android.os.Handler) field.get(offline);
            TextView offlineMessage = offline.findViewById(R.id.tv_msg);
            String givenUp = offline.getString(R.string.error_not_network);
            // Each round waits until either a CHECK_LOCK message is queued or the give-up text
            // shows. If a poll is queued, the clock moves 2 s so it runs. polls ends at 5 when the
            // give-up text appears on the fifth wait, after four rounds with a queued poll. The
            // bound of 20 keeps the loop finite if the text never appears.
            int polls = 1;
            for (; polls < 20; polls++) {
                TestBackend.waitFor(() -> handler.hasMessages(LockingActivity.CHECK_LOCK)
                        || givenUp.equals(offlineMessage.getText().toString()));
                if (givenUp.equals(offlineMessage.getText().toString())) {
                    break;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
            assertEquals(5, polls);
            TestBackend.waitFor(offline::isFinishing);
        } finally {
            // Restarted in finally so later tests find the server listening.
            TestBackend.start();
        }
    }

    @Test
    public void aRideCachedAsGoingIsTakenUpBeforeTheFirstFix() throws Exception {
        TestBackend.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the main screen is built, so it can take the fix
        // set below.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        TestBackend.login(app, "13800000205");
        // riding_status "1" is cached before MainActivity is created, so the screen reads it at
        // startup as a ride in progress.
        com.obroro.xiaolong.pref.ACache.get(app).put("riding_status", "1");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        MapScreen.fix(main, MapScreen.FIX_LATITUDE, MapScreen.FIX_LONGITUDE);
        // Passes once the rider-location marker exists and is visible.
        TestBackend.waitFor(() -> {
            Marker rider = MapScreen.bike(MapScreen.map(main), CamelBikeFragment.LOCATION_MARKER_FLAG);
            return rider != null && rider.isVisible();
        });
    }

    /** Shows the scanner's camera one preview frame holding the text as a QR code (or none). */
    private static void frame(MipcaCaptureActivity scanner, String text) throws Exception {
        // The scanner's camera is read by reflection; its preview size sets the frame's layout.
        Field field = MipcaCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height luminance bytes followed by width*height/2 chroma bytes,
        // so a 640×480 preview takes 460800 bytes. Filling with 255 makes every luminance byte
        // white.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        // Text starting with "no code" leaves the frame blank.
        if (!text.startsWith("no code")) {
            // The QR square is as tall as the preview and centred across its width: for 640×480,
            // left is (640 − 480) / 2 = 80, so the code fills columns 80 to 559.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            int left = (size.width - size.height) / 2;
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.height; x++) {
                    if (code.get(x, y)) {
                        // Each dark module sets one luminance byte to black; the chroma bytes
                        // after width*height are never written.
                        nv21[y * size.width + left + x] = 0;
                    }
                }
            }
        }
        // Delivers the frame to the preview callback the scanner registered on this camera.
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
