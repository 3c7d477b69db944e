package com.obroro.xiaolong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Test helpers: the backend stand-in on this machine, its device calls, and waiting for replies
 * that arrive on the main looper.
 */
public final class TestBackend {
    private static final String DEVICE = "http://127.0.0.1:" + BackendServer.DEFAULT_PORT + "/device/";

    private TestBackend() {
    }

    /** Starts the backend stand-in, unless a copy of it already listens on its port. */
    public static void start() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    /** Calls one of the stand-in's device calls, such as "sms?phone=..." (the SMS the user gets). */
    public static String device(String call) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DEVICE + call).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
