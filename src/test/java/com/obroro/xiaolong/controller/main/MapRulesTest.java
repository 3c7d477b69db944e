/*
 * Checks map rules that need no tapping of bikes: the GCJ-02/WGS-84 conversion, and two cases
 * where a booking must not take over the map, one whose cached deadline has passed and one whose
 * target marker has gone.
 */
package com.obroro.xiaolong.controller.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.obroro.xiaolong.MapScreen;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.model.BookRoute;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.GCJ2WGS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    @Test
    public void gcj02AndWgs84RoundTrip() {
        // Three points spread across mainland China, given in WGS-84.
        double[][] points = {{22.543410, 114.049660}, {39.908692, 116.397477}, {31.230416, 121.473701}};
        for (double[] wgs : points) {
            LatLng gcj = new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(wgs[0], wgs[1])).convert();
            // The conversion must shift each point by more than 100 metres, otherwise a round trip
            // would prove nothing.
            assertTrue("China's maps are offset", AMapUtils.calculateLineDistance(gcj, new LatLng(wgs[0], wgs[1])) > 100);
            // GCJ2WGS.delta must invert the forward conversion to 1e-7 degrees, about 1 cm in
            // latitude.
            LatLng back = new GCJ2WGS().delta(gcj.latitude, gcj.longitude);
            assertEquals(wgs[0], back.latitude, 1e-7);
            assertEquals(wgs[1], back.longitude, 1e-7);
        }
    }

    @Test
    public void anExpiredBookingNoLongerHoldsTheMap() throws Exception {
        TestBackend.start();
        // A BookRoute whose deadline passed one second ago is cached before the screen opens.
        ACache.get(RuntimeEnvironment.getApplication()).put("book_flag",
                new BookRoute("0755000005", 22.54, 114.05, 22.53778, 114.05704, System.currentTimeMillis() - 1000));
        TestBackend.login(RuntimeEnvironment.getApplication(), "13800000105");
        MainActivity_ activity = MapScreen.open().get();
        MapView map = MapScreen.map(activity);
        MapScreen.tap(map, MapScreen.bike(map, "0755000005").getPosition());
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_pop).getVisibility() == View.VISIBLE);
        // The expired booking is ignored: the tapped bike offers reserving and no countdown
        // appears.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_reserve).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_count_down).getVisibility());
    }

    @Test
    public void reservingNeedsABikeMarkerAtTheRoutesTarget() throws Exception {
        ActivityController<MainActivity_> controller = MapScreen.open();
        MainActivity_ activity = controller.get();
        String userId = TestBackend.login(activity, "13800000106");
        controller.pause().resume();
        MapView map = MapScreen.map(activity);
        MapScreen.tap(map, MapScreen.bike(map, "0755000006").getPosition());
        TestBackend.waitFor(() -> activity.findViewById(R.id.layout_pop).getVisibility() == View.VISIBLE);

        // Removing the bike's marker after the pop-up opens leaves the route with no marker at its
        // target.
        MapScreen.bike(map, "0755000006").remove();
        activity.findViewById(R.id.btn_reserve).performClick();
        // This drains pending work once without waiting for any particular change.
        TestBackend.waitFor(() -> true);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_count_down).getVisibility());
        // 10011 is the code checkReserve gives with no booking, as after the cancel in
        // CamelBikeFragmentTest, so nothing was booked on the server.
        assertEquals("10011", TestBackend.api("checkReserve", "user_id", userId).getString("code"));
    }
}
