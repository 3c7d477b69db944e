/*
 * Stand-in for the app's backend API, which can't be had here: a small HTTP server on this machine
 * that keeps its state in memory and answers every ApiHelper call (POST /api/<call>, form fields
 * in, {"code","codeMsg","data"} out; "10000" is success). Bikes come from bikes.json beside this
 * file. Two devices are offered as calls for runs and tests: the SMS (GET /device/sms?phone=
 * gives the last code sent, which is also printed) and the bike lock (GET
 * /device/closeLock?bike_no= closes it and ends the ride); GET /device/refundDone?user_id=
 * stands for the refund being paid back some days later.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.obroro.xiaolong.util.GCJ2WGS;
import com.obroro.xiaolong.util.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BackendServer {
    public static final int DEFAULT_PORT = 8086;
    static final String OK = "10000";
    private static final File DATA_DIR = new File("stubs/backend");
    private static final long RESERVE_SECONDS = 15 * 60;
    private static final double NEARBY_METRES = 1500;
    private static final int PAGE_SIZE = 10;

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Bike> bikes = new LinkedHashMap<>();
    private final Map<String, Ride> rides = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private int sequence = 1000;

    static class User {
        String id, phone, token, status = "1", refundType = "1", invitation;
        double money;
        int credit = 100, riding;
        double save;
        boolean verified;
        Reservation reservation;
        Ride ride;
        final List<JSONObject> creditRecords = new ArrayList<>();
    }

    /** A bike of bikes.json; "hasGift" is the red packet in yuan, "0" for none. */
    public static class Bike {
        public String bikeNo, hasGift, destination, power;
        public double latitude, longitude;
    }

    static class Reservation {
        Bike bike;
        long deadline;
    }

    static class Ride {
        String id;
        User user;
        Bike bike;
        String gift;
        long start, end;
        boolean settled, giftClaimed;
        double cost;
        final List<LatLng> points = new ArrayList<>();
    }

    static class Order {
        String orderNo, amount, userId;
        int type;
        long payTime;
    }

    private BackendServer(HttpServer server) throws IOException {
        this.server = server;
        for (Bike bike : JSON.parseArray(new String(Files.readAllBytes(new File(DATA_DIR, "bikes.json").toPath()),
                StandardCharsets.UTF_8), Bike.class)) {
            bikes.put(bike.bikeNo, bike);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on 127.0.0.1:port. Returns null when the port is already taken, as by
     * another copy of this server that is running.
     */
    public static BackendServer start(int port) throws IOException {
        try {
            return new BackendServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        } catch (BindException e) {
            return null;
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        if (start(port) == null) {
            System.out.println("backend: port " + port + " is taken, using the server already there");
        } else {
            System.out.println("backend: listening on http://127.0.0.1:" + port + "/api/");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("/pics/")) {
                body = Files.readAllBytes(new File(DATA_DIR, path.substring(6)).toPath());
                type = "image/png";
            } else if (path.startsWith("/device/")) {
                body = device(path.substring(8), params).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=utf-8";
            } else if (path.startsWith("/api/")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = api(path.substring(5), params, host).toJSONString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new IllegalArgumentException("no such call: " + path);
            }
        } catch (IllegalArgumentException | IOException e) {
            status = 404;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String device(String call, Map<String, String> p) {
        switch (call) {
            case "sms":
                return String.valueOf(smsCodes.get(p.get("phone")));
            case "closeLock":
                for (Ride ride : rides.values()) {
                    if (ride.bike.bikeNo.equals(p.get("bike_no")) && ride.end == 0) {
                        ride.end = System.currentTimeMillis();
                        if (!ride.points.isEmpty()) {
                            LatLng last = toGcj(ride.points.get(ride.points.size() - 1));
                            ride.bike.latitude = round6(last.latitude);
                            ride.bike.longitude = round6(last.longitude);
                        }
                        return "closed";
                    }
                }
                return "no ride";
            case "refundDone":
                User user = usersById.get(p.get("user_id"));
                if (user != null && "2".equals(user.refundType)) {
                    user.refundType = "3";
                    return "refunded";
                }
                return "no refund";
            default:
                throw new IllegalArgumentException("no such device call: " + call);
        }
    }

    private synchronized JSONObject api(String call, Map<String, String> p, String host) {
        long now = System.currentTimeMillis();
        switch (call) {
            case "sendCode":
                return sendCode(p.get("phone"), p.get("min_p"), p.get("key"));
            case "Login":
                return login(p.get("phone"), p.get("code"));
            case "getPics":
                JSONArray pics = new JSONArray();
                for (int i = 1; i <= 2; i++) {
                    pics.add(data("url", "http://" + host + "/pics/pic" + i + ".png"));
                }
                return reply(OK, "", pics.toJSONString());
            case "getNearby":
                return nearby(usersById.get(p.get("user_id")), Double.parseDouble(p.get("latitude")),
                        Double.parseDouble(p.get("longitude")));
        }
        User user = usersById.get(p.get("user_id"));
        if (user == null) {
            return reply("10020", "用户不存在", null);
        }
        Ride ride = user.ride;
        switch (call) {
            case "LogOut":
                user.token = null;
                return reply(OK, "退出成功", null);
            case "getUserInfo":
                return reply(OK, "", data("R1_User", data("nickname", "", "imageUrl", ""), "R2_Money", money(user.money),
                        "R3_Save", String.valueOf(Math.round(user.save)), "R4_Credit", user.credit,
                        "R5_Riding", user.riding));
            case "getUserStatus":
                return reply(OK, "", data("R1_Status", user.status, "R2_RefundType", user.refundType,
                        "R3_Balance", money(user.money)));
            case "reserveBike":
                return reserve(user, bikes.get(p.get("bike_no")), now);
            case "cancelBook":
                if (activeReservation(user, now) == null) {
                    return reply("10011", "当前没有预约", null);
                }
                user.reservation = null;
                return reply(OK, "已取消预约", null);
            case "checkReserve":
                Reservation reservation = activeReservation(user, now);
                if (reservation == null) {
                    return reply("10011", "当前没有预约", null);
                }
                return reply(OK, "", data("R1_BikeNo", reservation.bike.bikeNo,
                        "R2_Latitude", String.valueOf(reservation.bike.latitude),
                        "R3_Longitude", String.valueOf(reservation.bike.longitude),
                        "R4_Timestamp", reservation.deadline));
            case "unlocking":
                return unlock(user, p.get("url"), now);
            case "checkLock":
                boolean open = ride != null && ride.end == 0 && ride.bike.bikeNo.equals(p.get("denumber"));
                return reply(OK, open ? "开锁成功" : "车锁未打开", data("R1_Status", open ? 1 : 0));
            case "getRiding":
                if (ride == null) {
                    return reply("10005", "当前没有骑行", data("R5_Status", 0, "R6_BikeNo", ""));
                }
                return reply(OK, "", data("R1_Distance", String.valueOf(Math.round(distance(ride))),
                        "R2_RideTime", String.valueOf(minutes(ride, now)), "R3_RideCost", money(cost(ride, now)),
                        "R4_Save", String.valueOf(Math.round(save(ride))), "R5_Status", ride.end == 0 ? 1 : 0,
                        "R6_BikeNo", ride.bike.bikeNo));
            case "sendRidingLocation":
                if (ride == null || ride.end != 0) {
                    return reply("10005", "当前没有骑行", null);
                }
                ride.points.add(new GCJ2WGS().delta(Double.parseDouble(p.get("latitude")),
                        Double.parseDouble(p.get("longitude"))));
                return reply(OK, "", null);
            case "rideFinish":
                return settle(user, ride, now);
            case "getGift":
                if (ride == null || !ride.settled || "0".equals(ride.gift) || ride.giftClaimed) {
                    return reply("10008", "没有可领取的红包", null);
                }
                ride.giftClaimed = true;
                user.money += Double.parseDouble(ride.gift);
                return reply(OK, "领取成功", null);
            case "getRouteDetail":
                Ride route = rides.get(p.get("route_id"));
                if (route == null || route.user != user) {
                    return reply("10019", "行程不存在", null);
                }
                JSONArray locations = new JSONArray();
                for (LatLng point : route.points) {
                    locations.add(data("latitude", round6(point.latitude), "longitude", round6(point.longitude)));
                }
                return reply(OK, "", data("R1_Phone", user.phone, "R2_biekNo", route.bike.bikeNo,
                        "R3_RideTime", String.valueOf(minutes(route, route.end)), "R4_Expense", money(route.cost),
                        "R5_Distance", String.valueOf(Math.round(distance(route))),
                        "R6_Save", String.valueOf(Math.round(save(route))), "R7_Locations", locations));
            case "myInvitation":
                return reply(OK, "", data("R1_Invitation", user.invitation));
            case "myCreditHistory":
                return creditHistory(user, p.get("type"), Integer.parseInt(p.get("page")));
            case "createOrder":
                return createOrder(user, p.get("amount"), Integer.parseInt(p.get("type")), p.get("payment"));
            case "checkOrder":
                return checkOrder(user, orders.get(p.get("order_no")), now);
            case "getIdVerify":
                return verify(user, p.get("sex"), p.get("name"), p.get("idcard"));
            case "refund":
                if (!"3".equals(user.status) || ride != null && !ride.settled) {
                    return reply("10018", "当前无法退押金", null);
                }
                user.status = "1";
                user.refundType = "2";
                return reply(OK, "退款申请成功", null);
            default:
                throw new IllegalArgumentException("no such call: " + call);
        }
    }

    private JSONObject sendCode(String phone, String minP, String key) {
        if (phone == null || minP == null || minP.length() < 3 || key == null) {
            return reply("10001", "参数错误", null);
        }
        String expected = MD5.md5Php(phone + minP.charAt(minP.length() - 1) + minP.charAt(minP.length() - 3));
        if (!expected.equals(key)) {
            return reply("10001", "校验失败", null);
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[SMS to " + phone + "] 验证码 " + code);
        return reply(OK, "验证码已发送", null);
    }

    private JSONObject login(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            return reply("10002", "验证码错误", null);
        }
        smsCodes.remove(phone);
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(++sequence);
            user.phone = phone;
            user.invitation = "CB" + user.id;
            user.creditRecords.add(data("remark", "注册成功", "time", String.valueOf(System.currentTimeMillis() / 1000),
                    "type", "1", "scorc", "100"));
            usersByPhone.put(phone, user);
            usersById.put(user.id, user);
        }
        user.token = Long.toHexString(random.nextLong());
        return reply(OK, "登录成功", data("R1_UserId", user.id, "R2_AccessToken", user.token,
                "R3_Certification", user.status, "R4_Foregift", "299"));
    }

    private JSONObject nearby(User user, double wgsLatitude, double wgsLongitude) {
        LatLng center = toGcj(new LatLng(wgsLatitude, wgsLongitude));
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (Bike bike : bikes.values()) {
            if (AMapUtils.calculateLineDistance(center, new LatLng(bike.latitude, bike.longitude)) <= NEARBY_METRES
                    && !inUse(bike, user, now)) {
                list.add(data("bikeNo", bike.bikeNo, "latitude", bike.latitude, "longitude", bike.longitude,
                        "hasGift", bike.hasGift, "destination", bike.destination, "power", bike.power));
            }
        }
        return reply(OK, "", data("R1_BikeList", list));
    }

    /**
     * A bike is in use while somebody other than this user (who may be nobody) has it reserved, or
     * while it is ridden.
     */
    private boolean inUse(Bike bike, User user, long now) {
        for (User other : usersById.values()) {
            if (other != user && activeReservation(other, now) != null && other.reservation.bike == bike) {
                return true;
            }
            if (other.ride != null && other.ride.end == 0 && other.ride.bike == bike) {
                return true;
            }
        }
        return false;
    }

    private Reservation activeReservation(User user, long now) {
        if (user.reservation != null && user.reservation.deadline * 1000 <= now) {
            user.reservation = null;
        }
        return user.reservation;
    }

    private JSONObject reserve(User user, Bike bike, long now) {
        if (bike == null) {
            return reply("10013", "单车不存在", null);
        }
        if (activeReservation(user, now) != null) {
            return reply("10009", "您已有预约的单车", null);
        }
        if (inUse(bike, user, now)) {
            return reply("10010", "该单车已被使用", null);
        }
        Reservation reservation = new Reservation();
        reservation.bike = bike;
        reservation.deadline = now / 1000 + RESERVE_SECONDS;
        user.reservation = reservation;
        return reply(OK, "预约成功", data("R1_Timestamp", reservation.deadline));
    }

    private JSONObject unlock(User user, String url, long now) {
        Bike bike = url == null || url.length() < 10 ? null : bikes.get(url.substring(url.length() - 10));
        if (bike == null) {
            return reply("10013", "无效的单车二维码", null);
        }
        if (!"3".equals(user.status)) {
            return reply("10014", "请先完成认证并且保证押金已缴纳", null);
        }
        if (user.ride != null && !user.ride.settled) {
            return reply("10047", "您有未完成的订单", null);
        }
        if (user.money < 0) {
            return reply("10048", "余额不足，请先充值", null);
        }
        if (inUse(bike, user, now)) {
            return reply("10010", "该单车已被使用", null);
        }
        user.reservation = null;
        Ride ride = new Ride();
        ride.id = "R" + (++sequence);
        ride.user = user;
        ride.bike = bike;
        ride.gift = bike.hasGift;
        ride.start = now;
        rides.put(ride.id, ride);
        user.ride = ride;
        return reply(OK, "开锁中", data("R1_Denumber", bike.bikeNo));
    }

    private JSONObject settle(User user, Ride ride, long now) {
        if (ride == null || ride.end == 0) {
            return reply("10007", "没有待结算的骑行", null);
        }
        if (!ride.settled) {
            ride.settled = true;
            ride.cost = cost(ride, ride.end);
            user.money -= ride.cost;
            user.riding++;
            user.save += save(ride);
            user.credit++;
            user.creditRecords.add(data("remark", "完成骑行", "time", String.valueOf(now / 1000), "type", "1",
                    "scorc", "1"));
            ride.bike.hasGift = "0";
        }
        return reply(OK, "", data("R1_Amount", money(ride.cost), "R2_RideTime", String.valueOf(minutes(ride, ride.end)),
                "R3_RouteId", ride.id, "R4_Gift", ride.gift, "R5_Balance", money(user.money),
                "R6_Position", data("latitude", ride.bike.latitude, "longitude", ride.bike.longitude),
                "R7_Destination", ride.bike.destination, "R8_Range", "1000"));
    }

    private JSONObject creditHistory(User user, String type, int page) {
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : user.creditRecords) {
            if (!"1".equals(type) || !"1".equals(record.getString("type"))) {
                records.add(record);
            }
        }
        int totalPage = (records.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        int from = Math.min(records.size(), (page - 1) * PAGE_SIZE);
        JSONArray list = new JSONArray();
        list.addAll(records.subList(from, Math.min(records.size(), from + PAGE_SIZE)));
        return reply(OK, "", data("page", data("pageIndex", page, "totalPage", totalPage,
                "totalCount", records.size(), "pageSize", PAGE_SIZE), "R1_CreditList", list));
    }

    private JSONObject createOrder(User user, String amount, int type, String payment) {
        Order order = new Order();
        order.orderNo = "P" + System.currentTimeMillis() + (++sequence);
        order.amount = amount;
        order.type = type;
        order.userId = user.id;
        orders.put(order.orderNo, order);
        String info;
        if ("3".equals(payment)) {
            info = data("appid", "wx-app", "partnerid", "partner", "prepayid", "prepay" + order.orderNo,
                    "noncestr", Long.toHexString(random.nextLong()), "timestamp",
                    String.valueOf(System.currentTimeMillis() / 1000), "sign", MD5.md5Php(order.orderNo)).toJSONString();
        } else {
            info = "out_trade_no=" + order.orderNo + "&total_amount=" + amount + "&subject=" + type
                    + "&sign=" + MD5.md5Php(order.orderNo);
        }
        return reply(OK, "", data("R1_OrderInfo", info, "R2_OrderNo", order.orderNo));
    }

    private JSONObject checkOrder(User user, Order order, long now) {
        if (order == null || !order.userId.equals(user.id)) {
            return reply("10021", "订单不存在", null);
        }
        if (order.payTime == 0) {
            order.payTime = now / 1000;
            if (order.type == 3) {
                user.status = user.verified ? "3" : "2";
                user.refundType = "1";
            } else if (order.type == 1) {
                user.money += Double.parseDouble(order.amount);
            }
        }
        return reply(OK, "", data("P1_OrderNo", order.orderNo, "P2_Amount", order.amount,
                "P3_PayType", String.valueOf(order.type), "P4_PayTime", String.valueOf(order.payTime)));
    }

    private JSONObject verify(User user, String sex, String name, String idcard) {
        if (!"2".equals(user.status)) {
            return reply("10015", "请先缴纳押金", null);
        }
        if (name == null || name.trim().isEmpty() || idcard == null || !idcard.matches("\\d{17}[\\dXx]")) {
            return reply("10016", "姓名或身份证号有误", null);
        }
        if (!"0".equals(sex) && !"1".equals(sex)) {
            return reply("10017", "请选择性别", null);
        }
        user.verified = true;
        user.status = "3";
        return reply(OK, "认证成功", data("R1_Certification", user.status));
    }

    private static double distance(Ride ride) {
        double metres = 0;
        for (int i = 1; i < ride.points.size(); i++) {
            metres += AMapUtils.calculateLineDistance(ride.points.get(i - 1), ride.points.get(i));
        }
        return metres;
    }

    /** Minutes begun, at least one. */
    private static long minutes(Ride ride, long now) {
        return Math.max(1, (now - ride.start + 59999) / 60000);
    }

    /** One yuan for each half hour begun. */
    private static double cost(Ride ride, long now) {
        return (minutes(ride, now) + 29) / 30;
    }

    /** Grams of carbon saved: 150 g for each kilometre ridden. */
    private static double save(Ride ride) {
        return distance(ride) * 0.15;
    }

    private static LatLng toGcj(LatLng wgs) {
        return new CoordinateConverter(null).from(CoordinateConverter.CoordType.GPS).coord(wgs).convert();
    }

    private static double round6(double value) {
        return Math.round(value * 1e6) / 1e6;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static JSONObject data(Object... keysAndValues) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private static JSONObject reply(String code, String message, Object data) {
        return data("code", code, "codeMsg", message, "data", data);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
