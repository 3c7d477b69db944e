/*
 * Each backend endpoint is a method that names the endpoint and passes its form fields to request
 * as alternating name/value pairs. request starts the delegate's loading UI on the calling thread,
 * builds the URL and the URL-encoded body, and runs the POST on a shared thread pool. It maps the
 * outcome to an HttpResponse status and parses 2xx bodies with fastjson into the callback's type
 * argument. It then posts back to the main looper, where the delegate is dismissed and given the
 * result before the callback runs. When the Context is a destroyed Activity, the callback receives
 * destroy set to true.
 */
package com.obroro.xiaolong.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.obroro.xiaolong.R;
import com.obroro.xiaolong.http.core.HttpResponse;
import com.obroro.xiaolong.model.AlipayModel;
import com.obroro.xiaolong.model.BaseDTOModel;
import com.obroro.xiaolong.model.CheckReserveModel;
import com.obroro.xiaolong.model.CreateOrderModel;
import com.obroro.xiaolong.model.CreditHistoryModel;
import com.obroro.xiaolong.model.GetPicModel;
import com.obroro.xiaolong.model.LockModel;
import com.obroro.xiaolong.model.LockStatusModel;
import com.obroro.xiaolong.model.LoginModel;
import com.obroro.xiaolong.model.MyInvitationModel;
import com.obroro.xiaolong.model.NearbyBikeModel;
import com.obroro.xiaolong.model.OrderInfoModel;
import com.obroro.xiaolong.model.ReserveModel;
import com.obroro.xiaolong.model.RideFinishModel;
import com.obroro.xiaolong.model.RidingModel;
import com.obroro.xiaolong.model.RouteDetailModel;
import com.obroro.xiaolong.model.UserInfoModel;
import com.obroro.xiaolong.model.UserStatusModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台接口：每个请求以表单 POST 到 api_base_url + 接口名，在后台线程执行，
 * 返回的 JSON 解析为回调的类型参数后在主线程回调
 */
public class ApiHelper {
    /**
     * The pool is static, so every ApiHelper instance shares it. A cached pool creates threads on
     * demand and reuses idle ones, so concurrent requests do not wait for one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * The value is in milliseconds and is applied separately to connecting and to each read, so a
     * slow response can take longer than 10 s in total.
     */
    private static final int TIMEOUT = 10 * 1000;
    /**
     * Used to resolve api_base_url and to check whether the requesting Activity has been
     * destroyed.
     */
    private final Context context;
    /**
     * Bound to the main looper, so the delegate and the callback always run on the UI thread,
     * whichever pool thread finished the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiHelper(Context context) {
        this.context = context;
    }

    public void sendCode(String phone, String minP, String key, DefaultHttpUIDelegate delegate, String text,
                         ApiCallback<BaseDTOModel> callback) {
        request("sendCode", delegate, text, callback, "phone", phone, "min_p", minP, "key", key);
    }

    /**
     * phoneType is an int and is sent as its decimal text through String.valueOf in form.
     */
    public void Login(String phone, String code, String appVersion, String phoneOs, int phoneType,
                      String phoneVersion, DefaultHttpUIDelegate delegate, String text, ApiCallback<LoginModel> callback) {
        request("Login", delegate, text, callback, "phone", phone, "code", code, "app_version", appVersion,
                "phone_os", phoneOs, "phone_type", phoneType, "phone_version", phoneVersion);
    }

    public void LogOut(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        request("LogOut", delegate, text, callback, "user_id", userId);
    }

    public void getUserInfo(String userId, DefaultHttpUIDelegate delegate, String text,
                            ApiCallback<UserInfoModel> callback) {
        request("getUserInfo", delegate, text, callback, "user_id", userId);
    }

    public void getUserStatus(String userId, DefaultHttpUIDelegate delegate, String text,
                              ApiCallback<UserStatusModel> callback) {
        request("getUserStatus", delegate, text, callback, "user_id", userId);
    }

    public void getNearby(String userId, double latitude, double longitude, DefaultHttpUIDelegate delegate,
                          String text, ApiCallback<NearbyBikeModel> callback) {
        // The doubles are sent as Double.toString text, so a latitude of 30.5 becomes "30.5".
        request("getNearby", delegate, text, callback, "user_id", userId, "latitude", latitude, "longitude", longitude);
    }

    public void reserveBike(String userId, String bikeNo, DefaultHttpUIDelegate delegate, String text,
                            ApiCallback<ReserveModel> callback) {
        request("reserveBike", delegate, text, callback, "user_id", userId, "bike_no", bikeNo);
    }

    public void cancelBook(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        request("cancelBook", delegate, text, callback, "user_id", userId);
    }

    public void checkReserve(String userId, DefaultHttpUIDelegate delegate, String text,
                             ApiCallback<CheckReserveModel> callback) {
        request("checkReserve", delegate, text, callback, "user_id", userId);
    }

    public void unlocking(String userId, String url, DefaultHttpUIDelegate delegate, String text,
                          ApiCallback<LockModel> callback) {
        // The url field is URL-encoded by form, so characters such as & or = in scanned text do
        // not break the body.
        request("unlocking", delegate, text, callback, "user_id", userId, "url", url);
    }

    public void checkLock(String userId, String denumber, DefaultHttpUIDelegate delegate, String text,
                          ApiCallback<LockStatusModel> callback) {
        request("checkLock", delegate, text, callback, "user_id", userId, "denumber", denumber);
    }

    public void getRiding(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<RidingModel> callback) {
        request("getRiding", delegate, text, callback, "user_id", userId);
    }

    public void sendRidingLocation(String userId, String bikeNo, double latitude, double longitude,
                                   DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        request("sendRidingLocation", delegate, text, callback, "user_id", userId, "bike_no", bikeNo,
                "latitude", latitude, "longitude", longitude);
    }

    public void rideFinish(String userId, DefaultHttpUIDelegate delegate, String text,
                           ApiCallback<RideFinishModel> callback) {
        request("rideFinish", delegate, text, callback, "user_id", userId);
    }

    public void getGift(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        request("getGift", delegate, text, callback, "user_id", userId);
    }

    public void getRouteDetail(String userId, String routeId, DefaultHttpUIDelegate delegate, String text,
                               ApiCallback<RouteDetailModel> callback) {
        request("getRouteDetail", delegate, text, callback, "user_id", userId, "route_id", routeId);
    }

    public void myInvitation(String userId, DefaultHttpUIDelegate delegate, String text,
                             ApiCallback<MyInvitationModel> callback) {
        request("myInvitation", delegate, text, callback, "user_id", userId);
    }

    public void myCreditHistory(String userId, String type, int page, DefaultHttpUIDelegate delegate, String text,
                                ApiCallback<CreditHistoryModel> callback) {
        request("myCreditHistory", delegate, text, callback, "user_id", userId, "type", type, "page", page);
    }

    public void createOrder(String userId, String amount, int type, String payment, String couponId,
                            DefaultHttpUIDelegate delegate, String text, ApiCallback<CreateOrderModel> callback) {
        // Only null values are dropped from the body, so an empty couponId is still sent as
        // coupon_id=.
        request("createOrder", delegate, text, callback, "user_id", userId, "amount", amount, "type", type,
                "payment", payment, "coupon_id", couponId);
    }

    public void checkOrder(String userId, String orderNo, DefaultHttpUIDelegate delegate, String text,
                           ApiCallback<OrderInfoModel> callback) {
        request("checkOrder", delegate, text, callback, "user_id", userId, "order_no", orderNo);
    }

    public void getIdVerify(int sex, String userId, String name, String idcard, DefaultHttpUIDelegate delegate,
                            String text, ApiCallback<AlipayModel> callback) {
        request("getIdVerify", delegate, text, callback, "sex", sex, "user_id", userId, "name", name,
                "idcard", idcard);
    }

    public void refund(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        request("refund", delegate, text, callback, "user_id", userId);
    }

    public void getPics(DefaultHttpUIDelegate delegate, ApiCallback<GetPicModel> callback) {
        // Empty text makes DefaultHttpUIDelegate.start skip the loading dialog. With no fields,
        // the body is empty.
        request("getPics", delegate, "", callback);
    }

    /**
     * Preconditions: params must come as name/value pairs, and callback must be an anonymous
     * subclass with a concrete type argument so that getDataType works.
     */
    private <T> void request(String method, final DefaultHttpUIDelegate delegate, String text,
                             final ApiCallback<T> callback, Object... params) {
        // The delegate is optional. When it is null, no loading dialog or error toast is shown,
        // but the callback still runs.
        if (delegate != null) {
            delegate.start(text);
        }
        // The URL is plain concatenation, so the base string must end exactly where the endpoint
        // name begins, for example with a trailing slash.
        final String url = context.getString(R.string.api_base_url) + method;
        // The body is built on the calling thread, before the task is queued.
        final String body = form(params);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                // data stays null for non-2xx statuses and for every caught failure.
                T data = null;
                try {
                    HttpURLConnection connection = post(url, body);
                    status = connection.getResponseCode();
                    // Only 2xx bodies are read. A 404, for example, reaches the callback as status
                    // 404 with null data.
                    if (status >= 200 && status < 300) {
                        // fastjson maps the JSON keys onto the public fields of the class that
                        // getDataType returns.
                        data = JSON.parseObject(read(connection.getInputStream()), callback.getDataType());
                    }
                } catch (IOException e) {
                    // Covers connect failures, timeouts and read errors. Status -1 makes the
                    // delegate show the no-network message.
                    status = HttpResponse.NO_NETWORK;
                } catch (RuntimeException e) {
                    // 返回内容无法解析，按服务器错误处理
                    status = 500;
                }
                // Final copies are needed because the main-thread Runnable captures them.
                final HttpResponse response = new HttpResponse(status);
                final T result = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            // The dialog is dismissed before end, so any error toast appears after
                            // the loading UI has gone.
                            delegate.dismiss();
                            delegate.end(response);
                        }
                        // A Context that is not an Activity never counts as destroyed.
                        boolean destroy = context instanceof Activity && ((Activity) context).isDestroyed();
                        callback.onApiCallback(response, result, destroy);
                    }
                });
            }
        });
    }

    /**
     * setDoOutput has to be true before getOutputStream can be used. Closing the stream finishes
     * writing the body, and the connection is returned so the caller can read the status.
     */
    private static HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return connection;
    }

    /**
     * All bytes are collected before a single UTF-8 decode, so a multi-byte character split across
     * 4096-byte chunks is not corrupted.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Walks the pairs at even indexes. Names are appended as given, and values go through
     * String.valueOf and then UTF-8 URL encoding. For example,
     * ("user_id","7","name",null,"page",2) gives user_id=7&page=2, and a space in a value becomes
     * +.
     */
    private static String form(Object... params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] == null) {
                    continue;
                }
                // & is placed only between kept pairs, so a skipped first pair leaves no leading
                // &.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java platforms always support UTF-8, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
