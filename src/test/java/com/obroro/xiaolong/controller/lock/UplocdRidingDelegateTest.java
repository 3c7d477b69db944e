/*
 * Checks what a riding request made through ApiHelper reports when nothing listens at the API
 * address, with UplocdRidingDelegate as the request's delegate. The context given to ApiHelper and
 * the delegate answers R.string.api_base_url with a local port that was just freed. The test then
 * runs the main looper until the callback has filled its holders, and checks the status code, the
 * model and the toast.
 */
package com.obroro.xiaolong.controller.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.widget.Toast;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;
import com.obroro.xiaolong.http.ApiCallback;
import com.obroro.xiaolong.http.ApiHelper;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.RidingModel;
import com.obroro.xiaolong.util.Refer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class UplocdRidingDelegateTest {

    @Test
    public void aServerThatIsDownGivesStatusMinusOneAndTheNoNetworkToast() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at once leaves that port
        // with nothing listening, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Context context = pointedAt("http://127.0.0.1:" + port + "/api/");
        final HttpResponse[] reply = new HttpResponse[1];
        // One-element arrays let the anonymous callback hand back its values. data starts
        // non-null, so assertNull proves the callback passed a null model.
        final RidingModel[] data = {new RidingModel()};
        new ApiHelper(context).getRiding("1", new UplocdRidingDelegate(context, new Refer<Toast>()), "",
                new ApiCallback<RidingModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, RidingModel model) {
                        reply[0] = response;
                        data[0] = model;
                    }
                });
        // The callback arrives through the main looper, which waitFor keeps running until the
        // reply is set.
        TestBackend.waitFor(() -> reply[0] != null);
        assertEquals(false, reply[0].isSuccessful());
        // -1 is the status code reported when no HTTP reply came back at all.
        assertEquals(-1, reply[0].getStatusCode());
        assertNull(data[0]);
        assertEquals(context.getString(R.string.error_not_network), ShadowToast.getTextOfLatestToast());
    }

    /** The app's context with the API address setting pointed elsewhere. */
    private static Context pointedAt(final String apiBaseUrl) {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources real = app.getResources();
        // Only R.string.api_base_url is answered with the given address; every other id goes to
        // the application's real resources.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.api_base_url ? apiBaseUrl : real.getString(id);
            }
        };
        // Wraps the application so that getResources returns the patched resources, while
        // everything else goes through to the application.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
