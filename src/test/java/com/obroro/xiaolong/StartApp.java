/*
 * Runs the main screen under Robolectric against the local test backend. It grants location and
 * camera permissions, builds MainActivity_, feeds a GPS fix and waits until a bike marker appears.
 * It then prints every visible non-empty text and every map marker, and draws the decor view into
 * a PNG. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.obroro.xiaolong;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.obroro.xiaolong.controller.main.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here (README): the backend stand-in on this machine, then MainActivity_ under
 * Robolectric with a GPS fix in Shenzhen's Futian district; prints what the first screen shows and
 * saves a screenshot to target/start-screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestBackend.start();
        // Permissions are granted before the activity is built, so its startup finds them already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        // setup runs the activity through create, start and resume, so the screen is laid out and
        // listening before the fix arrives.
        final MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.543410);
        fix.setLongitude(114.049660);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered with the LocationManager.
        shadowOf(locationManager).simulateLocation(fix);
        final MapView map = activity.findViewById(R.id.map);
        // Polls until any marker title begins with "0755", the prefix of the bike numbers here.
        // The screen is only inspected after nearby bikes have loaded.
        TestBackend.waitFor(() -> {
            for (Marker marker : map.getMap().getMapScreenMarkers()) {
                if (marker.getTitle().startsWith("0755")) {
                    return true;
                }
            }
            return false;
        });

        System.out.println("== The first screen shows:");
        print(activity.getWindow().getDecorView());
        // Marker titles and positions go to standard output after the text dump.
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            System.out.println("map marker: " + marker.getTitle() + " " + marker.getPosition());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, so the file lands under target in the directory the test runs from.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too, so their labels print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child index order, so each group's texts print before those of its
            // later siblings.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
