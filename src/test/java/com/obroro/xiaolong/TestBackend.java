package com.obroro.xiaolong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obroro.xiaolong.pref.ACache;
import com.obroro.xiaolong.util.MD5;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Test helpers: the backend stand-in on this machine, its device calls, and waiting for replies
 * that arrive on the main looper.
 */
public final class TestBackend {
    private static final String SERVER = "http://127.0.0.1:" + BackendServer.DEFAULT_PORT;
    private static final String DEVICE = SERVER + "/device/";

    private TestBackend() {
    }

    private static BackendServer server;

    /** Starts the backend stand-in, unless a copy of it already listens on its port. */
    public static void start() throws Exception {
        BackendServer started = BackendServer.start(BackendServer.DEFAULT_PORT);
        server = started != null ? started : server;
    }

    /** Stops the stand-in this JVM started, as when the server can't be reached; start() brings up a fresh one. */
    public static void stop() {
        server.stop();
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

    /** One API call straight to the stand-in, as the app makes it; gives the whole reply. */
    public static JSONObject api(String call, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/api/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return JSON.parseObject(body.toString("UTF-8"));
        }
    }

    /**
     * Signs the phone in on the stand-in and keeps the session in ACache as LoginActivity does;
     * gives the user id.
     */
    public static String login(Context context, String phone) throws Exception {
        String minP = "1234567";
        api("sendCode", "phone", phone, "min_p", minP, "key", MD5.md5Php(phone + "75"));
        JSONObject data = api("Login", "phone", phone, "code", device("sms?phone=" + phone)).getJSONObject("data");
        ACache cache = ACache.get(context);
        cache.put("user_phone", phone);
        cache.put("user_id", data.getString("R1_UserId"));
        cache.put("access_token", data.getString("R2_AccessToken"));
        cache.put("0", data.getString("R3_Certification"));
        cache.put("foregift", data.getString("R4_Foregift"));
        return data.getString("R1_UserId");
    }

    /** A user who paid the deposit and passed the identity check (status "3"), signed in. */
    public static String verifiedRider(Context context, String phone) throws Exception {
        String userId = login(context, phone);
        String orderNo = api("createOrder", "user_id", userId, "amount", "299", "type", "3", "payment", "1")
                .getJSONObject("data").getString("R2_OrderNo");
        api("checkOrder", "user_id", userId, "order_no", orderNo);
        api("getIdVerify", "user_id", userId, "sex", "1", "name", "张三", "idcard", "440301199001011234");
        ACache.get(context).put("0", "3");
        return userId;
    }

    /** The QR code's text on a bike: its number is the last 10 characters. */
    public static String bikeUrl(String bikeNo) {
        return "http://app.example/bike?no=" + bikeNo;
    }

    /** A ride on the bike that passed the GCJ-02 points given and ended with the lock closed. */
    public static void ride(String userId, String bikeNo, double... points) throws Exception {
        api("unlocking", "user_id", userId, "url", bikeUrl(bikeNo));
        for (int i = 0; i < points.length; i += 2) {
            api("sendRidingLocation", "user_id", userId, "bike_no", bikeNo, "latitude", String.valueOf(points[i]),
                    "longitude", String.valueOf(points[i + 1]));
        }
        device("closeLock?bike_no=" + bikeNo);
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
