/*
 * Stands in for the app's own backend server: the /api/v1 endpoints that core/Api.java and
 * ai/AiService.java call, plus the media and pay-page URLs it hands out. It is for local runs and
 * tests only and binds to 127.0.0.1. Accounts, balances, the points ledger, orders, history, media,
 * realtime sessions and feedback live in memory. Bearer tokens are the account id signed with an
 * HMAC key kept in the temp folder, so they stay valid after a restart; an account no longer in
 * memory is made again, empty. Billing answers unpaid: no payment can be taken here, and an order
 * becomes paid only when test code calls markPaid. The public config, packages and VIP plans come
 * from a JSON file (stubs/config.json unless --config names another). The AI endpoints compute
 * plain answers from their input in AiStandIn.
 */
package com.branevel.aicam.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 应用后端服务的本地替身（仅监听 127.0.0.1）：账号、积分、订单、历史与媒体；AI 部分见 AiStandIn。 */
public final class Backend {

    /** An error answer: HTTP status, error code and the user-facing message. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;
        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static final class Account {
        final String uid;
        String phone = "", password = "", memberUntil = "";
        int points;
        final List<JSONObject> ledger = new ArrayList<>(), history = new ArrayList<>();
        Account(String uid) { this.uid = uid; }
    }

    private static HttpServer server;
    private static JSONObject config;
    private static byte[] key;
    private static int nextId;
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> phones = new HashMap<>(), smsCodes = new HashMap<>();
    private static final Map<String, JSONObject> orders = new HashMap<>(), sessions = new HashMap<>();
    private static final Map<String, Integer> redeemCodes = new HashMap<>();
    private static final Map<String, byte[]> media = new HashMap<>();
    private static final List<JSONObject> feedback = new ArrayList<>();

    private Backend() {}

    /** 独立运行：--config 文件（默认 stubs/config.json），--port 端口（默认 8787）。 */
    public static void main(String[] args) throws Exception {
        String cfg = "stubs/config.json";
        int port = 8787;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--config".equals(args[i])) cfg = args[i + 1];
            if ("--port".equals(args[i])) port = Integer.parseInt(args[i + 1]);
        }
        System.out.println("Backend stand-in on " + start(cfg, port) + " with " + cfg);
    }

    /** 测试用：以 stubs/config.json 在空闲端口启动（先停掉上一个），返回服务器地址。 */
    public static String start() throws IOException, JSONException { return start("stubs/config.json", 0); }

    /** 以给定配置文件与端口（0 = 空闲端口）启动，内存状态清空，返回 http://127.0.0.1:端口。 */
    public static String start(String configFile, int port) throws IOException, JSONException {
        stop();
        return open(configFile, port);
    }

    private static synchronized String open(String configFile, int port) throws IOException, JSONException {
        config = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        if (key == null) {
            Path kp = Paths.get(System.getProperty("java.io.tmpdir"), "aicam-stub.key");
            if (!Files.exists(kp)) {
                byte[] k = new byte[32];
                new SecureRandom().nextBytes(k);
                Files.write(kp, k);
            }
            key = Files.readAllBytes(kp);
        }
        nextId = 1;
        accounts.clear(); phones.clear(); smsCodes.clear(); orders.clear(); sessions.clear();
        redeemCodes.clear(); media.clear(); feedback.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Backend::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The server is stopped outside the lock: stop(0) waits for the request thread, which may be
     * waiting for the lock in handle().
     */
    public static void stop() {
        HttpServer s;
        synchronized (Backend.class) { s = server; server = null; }
        if (s != null) s.stop(0);
    }

    /** 仅供测试：把订单记录改为已支付（计费替身自己从不这样做），下次查询订单时入账。 */
    public static synchronized void markPaid(String orderId) throws JSONException { orders.get(orderId).put("status", "paid"); }

    /** 仅供测试：给账号记一笔管理员调整的积分。 */
    public static synchronized void credit(String uid, int points) throws JSONException {
        change(account(uid), points, "admin", "管理员调整");
    }

    /** 仅供测试：尚未结束的实时预览会话数。 */
    public static synchronized int openSessions() { return sessions.size(); }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
                out = media.get(path.substring(7));
                type = "image/jpeg";
            } else if (path.startsWith("/pay/")) {
                out = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                        + "<h3>本地替身服务无法收款</h3><p>订单保持未支付状态。</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                byte[] in = ex.getRequestBody().readAllBytes();
                JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
                Map<String, String> q = new HashMap<>();
                String rq = ex.getRequestURI().getRawQuery();
                if (rq != null) for (String kv : rq.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
                out = route(ex, ex.getRequestMethod() + " " + path, body, q, base).put("ok", true)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.code, f.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = error("BAD_REQUEST", "请求参数有误");
        } catch (Exception e) {
            status = 500;
            out = error("INTERNAL", "服务异常，请稍后重试");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static byte[] error(String code, String message) {
        return ("{\"ok\":false,\"error\":{\"code\":\"" + code + "\",\"message\":" + JSONObject.quote(message) + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject route(HttpExchange ex, String call, JSONObject body, Map<String, String> q,
                                    String base) throws Exception {
        if (call.equals("GET /api/v1/config/public")) return new JSONObject(config.toString());
        if (call.equals("POST /api/v1/auth/device")) {
            String device = body.optString("deviceId", "");
            if (device.isEmpty()) throw new Fail(400, "BAD_REQUEST", "缺少设备标识");
            String uid = String.valueOf(100000000L + Long.parseLong(sign("device:" + device).substring(0, 7), 16));
            boolean isNew = !accounts.containsKey(uid);
            return signedIn(account(uid)).put("isNew", isNew);
        }
        if (call.equals("POST /api/v1/auth/sms-code")) {
            String phone = body.optString("phone", "");
            if (!phone.matches("1\\d{10}")) throw new Fail(400, "BAD_REQUEST", "请输入正确的手机号");
            String code = String.format("%06d", new SecureRandom().nextInt(1000000));
            smsCodes.put(phone, code);
            // No SMS is sent here: the six-digit code goes back in the response as demoCode, and
            // bind accepts it from smsCodes.
            return new JSONObject().put("demoCode", code);
        }
        if (call.equals("POST /api/v1/auth/login")) {
            String acc = body.optString("account", "");
            Account a = accounts.get(phones.containsKey(acc) ? phones.get(acc) : acc);
            if (a == null || a.password.isEmpty() || !a.password.equals(sign("pw:" + a.uid + ":" + body.optString("password", ""))))
                throw new Fail(400, "BAD_REQUEST", "账号或密码错误");
            return signedIn(a);
        }
        Account a = auth(ex);
        switch (call) {
            case "GET /api/v1/me":
                return new JSONObject().put("user", user(a));
            case "POST /api/v1/auth/bind": {
                String phone = body.optString("phone", ""), pw = body.optString("password", "");
                if (!body.optString("code", "").equals(smsCodes.get(phone))) throw new Fail(400, "BAD_REQUEST", "验证码错误");
                if (pw.length() < 6) throw new Fail(400, "BAD_REQUEST", "密码至少 6 位");
                if (phones.containsKey(phone) && !phones.get(phone).equals(a.uid)) throw new Fail(400, "BAD_REQUEST", "该手机号已绑定其他账号");
                smsCodes.remove(phone);
                phones.remove(a.phone);
                phones.put(phone, a.uid);
                a.phone = phone;
                a.password = sign("pw:" + a.uid + ":" + pw);
                return signedIn(a);
            }
            case "POST /api/v1/feedback": {
                String content = body.optString("content", "").trim();
                if (content.isEmpty()) throw new Fail(400, "BAD_REQUEST", "请填写反馈内容");
                feedback.add(new JSONObject().put("uid", a.uid).put("content", content)
                        .put("contact", body.optString("contact", "")).put("createdAt", now()));
                return new JSONObject();
            }
            case "POST /api/v1/ai/recognize":
                return ai(a, "recognize", "AI 识万物", () -> AiStandIn.recognize(AiStandIn.decode(body.optString("image", ""))));
            case "POST /api/v1/ai/edit": {
                final String task = body.optString("task", "");
                if (!task.matches("background|person|cloth|product")) throw new Fail(400, "BAD_REQUEST", "未知的任务");
                return ai(a, task, "AI " + AiStandIn.taskName(task), () -> {
                    BufferedImage img = AiStandIn.edit(task, AiStandIn.decode(body.optString("image", "")),
                            body.has("mask") ? AiStandIn.decode(body.getString("mask")) : null,
                            presetColor(task, body.optString("presetKey", "")), body.optDouble("strength", 0.8));
                    String name = UUID.randomUUID().toString().replace("-", "");
                    byte[] jpg = AiStandIn.jpeg(img);
                    media.put(name + ".jpg", jpg);
                    media.put(name + "_thumb.jpg", AiStandIn.jpeg(AiStandIn.scale(img, 300)));
                    int cost = cost(task);
                    a.history.add(0, new JSONObject().put("id", nextId++).put("task", task)
                            .put("mediaUrl", base + "/media/" + name + ".jpg").put("thumbUrl", base + "/media/" + name + "_thumb.jpg")
                            .put("createdAt", now()).put("cost", cost));
                    return new JSONObject().put("task", task).put("image", java.util.Base64.getEncoder().encodeToString(jpg))
                            .put("mediaUrl", base + "/media/" + name + ".jpg");
                });
            }
            case "POST /api/v1/ai/realtime/start": {
                final String task = body.optString("task", "");
                return ai(a, null, null, () -> {
                    feature(task);
                    JSONObject rt = config.optJSONObject("realtime") == null ? new JSONObject() : config.getJSONObject("realtime");
                    String id = "rt_" + UUID.randomUUID().toString().replace("-", "");
                    int ttl = rt.optInt("ttlSeconds", 120);
                    sessions.put(id, new JSONObject().put("uid", a.uid).put("task", task)
                            .put("presetKey", body.optString("presetKey", "")).put("frames", 0).put("cost", 0)
                            .put("expires", System.currentTimeMillis() + ttl * 1000L));
                    return new JSONObject().put("sessionId", id).put("ttlSeconds", ttl)
                            .put("maxFps", rt.optInt("maxFps", 2)).put("costHint", rt.optInt("costPer10Frames", 1));
                });
            }
            case "POST /api/v1/ai/realtime/frame":
                return ai(a, null, null, () -> {
                    JSONObject s = session(a, body.optString("sessionId", ""));
                    if (s == null) throw new Fail(400, "BAD_REQUEST", "实时预览已结束，请重新开启");
                    BufferedImage frame = AiStandIn.decode(body.optString("frame", ""));
                    int n = s.getInt("frames") + 1, cost = 0;
                    if (n % 10 == 1) {
                        JSONObject rt = config.optJSONObject("realtime");
                        cost = rt == null ? 1 : Math.max(0, rt.optInt("costPer10Frames", 1));
                        need(a, cost);
                        if (cost > 0) change(a, -cost, "consume", "实时预览 " + AiStandIn.taskName(s.getString("task")));
                    }
                    s.put("frames", n).put("cost", s.getInt("cost") + cost);
                    BufferedImage out = AiStandIn.edit(s.getString("task"), frame, null,
                            presetColor(s.getString("task"), s.getString("presetKey")), 0.5);
                    return new JSONObject().put("status", "ok").put("sessionId", s.getString("sessionId"))
                            .put("image", java.util.Base64.getEncoder().encodeToString(AiStandIn.jpeg(out))).put("cost", cost);
                });
            case "POST /api/v1/ai/realtime/stop": {
                JSONObject s = session(a, body.optString("sessionId", ""));
                if (s != null) sessions.remove(s.getString("sessionId"));
                return new JSONObject().put("frames", s == null ? 0 : s.getInt("frames"))
                        .put("cost", s == null ? 0 : s.getInt("cost")).put("pointsLeft", a.points);
            }
            case "POST /api/v1/ai/voice":
                return ai(a, "voice", "语音指令", () -> AiStandIn.voice(body.optString("text", ""), config));
            case "POST /api/v1/ai/voice/stt":
                // Every speech-to-text call fails here with 503 AI_NOT_CONFIGURED, whatever the
                // body and whether or not aiReady is set, because this stub has no speech engine.
                throw new Fail(503, "AI_NOT_CONFIGURED", "语音识别服务未配置（本地替身没有语音引擎）");
            case "GET /api/v1/ai/history":
                return page(a.history, q, 20);
            case "GET /api/v1/points/packages":
                return new JSONObject().put("balance", a.points).put("redeemEnabled", config.optBoolean("redeemEnabled", true))
                        .put("packages", list("packages")).put("vipPlans", list("vipPlans"));
            case "GET /api/v1/points/ledger":
                return page(a.ledger, q, 20).put("pointsLeft", a.points);
            case "POST /api/v1/points/order": {
                if (!config.optBoolean("payEnabled", false)) throw new Fail(403, "PAY_NOT_ENABLED", "管理员尚未开通微信支付，可用兑换码充值");
                boolean vip = "vip".equals(body.optString("kind", "points"));
                JSONObject pkg = null;
                JSONArray l = list(vip ? "vipPlans" : "packages");
                for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).optInt("id") == body.optInt("packageId", -1)) pkg = l.getJSONObject(i);
                if (pkg == null) throw new Fail(400, "BAD_REQUEST", "套餐不存在或已下架");
                String id = String.valueOf(nextId++);
                int points = pkg.optInt("totalPoints", 0) > 0 ? pkg.getInt("totalPoints") : pkg.optInt("points", 0) + pkg.optInt("bonus", 0);
                JSONObject o = new JSONObject().put("orderId", id).put("uid", a.uid).put("name", pkg.optString("name", ""))
                        .put("outTradeNo", "WN" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id)
                        .put("amountCents", pkg.optInt("priceCents", 0)).put("status", "pending").put("points", points)
                        .put("days", vip ? pkg.optInt("days", 0) : 0).put("paidAt", "").put("credited", false);
                orders.put(id, o);
                return new JSONObject(o, new String[]{"orderId", "outTradeNo", "amountCents", "status", "points"})
                        .put("pay", new JSONObject().put("type", body.optString("payType", "wechat_native")).put("url", base + "/pay/" + id));
            }
            case "POST /api/v1/points/redeem": {
                if (!config.optBoolean("redeemEnabled", true)) throw new Fail(403, "FEATURE_DISABLED", "兑换码功能暂未开放");
                Integer points = redeemCodes.remove(body.optString("code", "").trim().toUpperCase());
                if (points == null) throw new Fail(400, "CODE_INVALID", "兑换码无效或已被使用");
                change(a, points, "gift", "兑换码");
                return new JSONObject().put("points", points).put("pointsLeft", a.points);
            }
            default:
                if (call.startsWith("GET /api/v1/points/order/")) {
                    JSONObject o = orders.get(call.substring(25));
                    if (o == null || !o.getString("uid").equals(a.uid)) throw new Fail(404, "ORDER_NOT_FOUND", "订单不存在或已失效");
                    if ("paid".equals(o.getString("status")) && !o.getBoolean("credited")) {
                        o.put("credited", true).put("paidAt", now());
                        change(a, o.getInt("points"), "recharge", "充值 " + o.getString("name"));
                        if (o.getInt("days") > 0) {
                            Calendar c = Calendar.getInstance();
                            if (a.memberUntil.compareTo(now()) > 0) c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(a.memberUntil));
                            c.add(Calendar.DAY_OF_MONTH, o.getInt("days"));
                            a.memberUntil = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
                        }
                    }
                    return new JSONObject().put("order", new JSONObject(o, new String[]{"orderId", "status", "points", "paidAt"}))
                            .put("pointsLeft", a.points);
                }
                throw new Fail(404, "NOT_FOUND", "接口不存在，请检查服务器版本");
        }
    }

    /** Runs one AI call: refuses without an AI provider, charges the feature, refunds on failure. */
    private static JSONObject ai(Account a, String feature, String reason, Callable<JSONObject> work) throws Exception {
        if (!config.optBoolean("aiReady", false)) throw new Fail(503, "AI_NOT_CONFIGURED", "演示模式：管理员尚未配置 AI 服务");
        int cost = 0;
        if (feature != null) {
            cost = cost(feature);
            need(a, cost);
            if (cost > 0) change(a, -cost, "consume", reason);
        }
        try {
            JSONObject r = work.call();
            // Each AI answer carries demo=true, and its image or text comes from AiStandIn's plain
            // computation, not from an AI provider.
            return r.put("cost", r.optInt("cost", cost)).put("pointsLeft", a.points).put("demo", true);
        } catch (Exception e) {
            if (cost > 0) change(a, cost, "refund", reason + " 失败退回");
            throw e;
        }
    }

    /** A feature's config entry; a feature the config leaves out counts as enabled and free. */
    private static JSONObject feature(String key) throws JSONException {
        JSONArray fs = list("features");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            if (key.equals(f.optString("key"))) {
                if (!f.optBoolean("enabled", true)) throw new Fail(403, "FEATURE_DISABLED", "该功能已被管理员关闭，请稍后再试");
                return f;
            }
        }
        return new JSONObject();
    }

    private static int cost(String key) throws JSONException { return Math.max(0, feature(key).optInt("cost", 0)); }

    private static void need(Account a, int cost) {
        if (a.points < cost) throw new Fail(402, "POINTS_NOT_ENOUGH", "积分不足（本次需 " + cost + " 积分），请先充值");
    }

    private static void change(Account a, int delta, String type, String reason) throws JSONException {
        a.points += delta;
        a.ledger.add(0, new JSONObject().put("id", nextId++).put("type", type).put("delta", delta)
                .put("balance", a.points).put("reason", reason).put("createdAt", now()));
    }

    /** The preset's colour from the config, grey when it has none. */
    private static String presetColor(String task, String presetKey) throws JSONException {
        JSONArray ps = list(task + "Presets");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (presetKey.equals(p.optString("key")) && p.optString("color", "").matches("#[0-9A-Fa-f]{6}")) return p.getString("color");
        }
        return "#808080";
    }

    private static JSONObject session(Account a, String id) throws JSONException {
        long t = System.currentTimeMillis();
        for (Iterator<JSONObject> it = sessions.values().iterator(); it.hasNext(); ) if (it.next().getLong("expires") < t) it.remove();
        JSONObject s = sessions.get(id);
        return s != null && s.getString("uid").equals(a.uid) ? s.put("sessionId", id) : null;
    }

    private static JSONObject page(List<JSONObject> items, Map<String, String> q, int size) throws JSONException {
        int page = Math.max(1, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1);
        if (q.containsKey("pageSize")) size = Math.max(1, Math.min(100, Integer.parseInt(q.get("pageSize"))));
        int from = Math.min(items.size(), (page - 1) * size);
        return new JSONObject().put("page", page).put("total", items.size())
                .put("items", new JSONArray(items.subList(from, Math.min(items.size(), from + size))));
    }

    private static JSONArray list(String name) {
        JSONArray l = config.optJSONArray(name);
        return l == null ? new JSONArray() : l;
    }

    private static Account account(String uid) { return accounts.computeIfAbsent(uid, Account::new); }

    private static Account auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String t = h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
        int dot = t.indexOf('.');
        if (dot <= 0 || !MessageDigest.isEqual(t.substring(dot + 1).getBytes(StandardCharsets.UTF_8),
                sign(t.substring(0, dot)).getBytes(StandardCharsets.UTF_8)))
            throw new Fail(401, "UNAUTHORIZED", "登录已失效，请重新进入 App");
        return account(t.substring(0, dot));
    }

    private static JSONObject signedIn(Account a) throws JSONException {
        return new JSONObject().put("token", a.uid + "." + sign(a.uid)).put("user", user(a));
    }

    private static JSONObject user(Account a) throws JSONException {
        boolean member = a.memberUntil.compareTo(now()) > 0;
        return new JSONObject().put("uid", a.uid).put("nickname", "用户" + a.uid.substring(a.uid.length() - 4))
                .put("phoneMasked", a.phone.isEmpty() ? "" : a.phone.substring(0, 3) + "****" + a.phone.substring(7))
                .put("points", a.points).put("isMember", member).put("memberExpireAt", member ? a.memberUntil : "");
    }

    private static String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
}
