/*
 * A thin JSON-over-HTTP client for the app's own server. It builds URLs from the Session server
 * base, adds the bearer token and an optional X-Request-Id, and sends the request. Every outcome
 * is folded into a Resp: success, the server's { ok, error } envelope, HTTP status fallbacks and
 * transport exceptions. Callers then read typed fields and friendly messages from that Resp
 * instead of catching exceptions. A 401-style result sets Session's unauthorized flag, and
 * refreshToken is the only method here that clears it. A separate download path fetches raw bytes
 * and returns null on any failure.
 */
package com.branevel.aicam.core;

import android.text.TextUtils;
import android.util.Log;

import com.branevel.aicam.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON HTTP 客户端（HttpURLConnection）。
 * - 自动带 Authorization: Bearer <token>（来自 Session）
 * - 调用方传入 requestId 时带 X-Request-Id
 * - 统一解析 { ok, error } → Resp
 * - 网络失败 / 非 2xx / 业务 ok=false 都返回 Resp，不抛异常
 * - 不打印 token / Authorization 明文
 */
public final class Api {

    private static final String TAG = "WN-Api";

    // ---------- 错误码 ----------
    public static final String E_UNAUTHORIZED      = "UNAUTHORIZED";
    /**
     * These codes are compared with error.code from the server envelope. UNAUTHORIZED, FORBIDDEN,
     * BAD_REQUEST and INTERNAL are also assigned locally by request when the server supplies no
     * code.
     */
    public static final String E_FORBIDDEN         = "FORBIDDEN";
    public static final String E_BAD_REQUEST       = "BAD_REQUEST";
    public static final String E_POINTS_NOT_ENOUGH = "POINTS_NOT_ENOUGH";
    public static final String E_AI_NOT_CONFIGURED = "AI_NOT_CONFIGURED";
    public static final String E_AI_UPSTREAM       = "AI_UPSTREAM_ERROR";
    public static final String E_RATE_LIMITED      = "RATE_LIMITED";
    public static final String E_PAY_NOT_ENABLED   = "PAY_NOT_ENABLED";
    public static final String E_FEATURE_DISABLED  = "FEATURE_DISABLED";
    public static final String E_ORDER_NOT_FOUND   = "ORDER_NOT_FOUND";
    public static final String E_CODE_INVALID      = "CODE_INVALID";
    public static final String E_MEMBER_REQUIRED   = "MEMBER_REQUIRED";
    public static final String E_NO_MATTE          = "NO_MATTE";          // 未识别到主体
    public static final String E_INTERNAL          = "INTERNAL";
    /**
     * Never read from the server here; request sets it only in its catch block for transport
     * failures.
     */
    public static final String E_NETWORK           = "NETWORK";

    /**
     * These are read timeouts. The two-argument get/post use NORMAL, and the post overload taking
     * only a requestId uses AI. Connect timeouts are computed separately in request and download.
     */
    public static final int TIMEOUT_NORMAL = 20000;
    public static final int TIMEOUT_AI     = 60000;
    public static final int TIMEOUT_SHORT  = 8000;

    private Api() {}

    // ---------- 基础 ----------
    public static String baseUrl() { return Session.serverBase(); }

    public static String url(String path) {
        if (path == null) return baseUrl();
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        if (!path.startsWith("/")) path = "/" + path;
        return baseUrl() + path;
    }

    // ---------- 便捷调用 ----------
    public static Resp get(String path) { return get(path, null, TIMEOUT_NORMAL); }

    /**
     * Query values that are null are dropped when the URL is built in request.
     */
    public static Resp get(String path, Map<String, String> query, int timeoutMs) {
        return request("GET", path, null, null, timeoutMs, query);
    }

    public static Resp post(String path, JSONObject body) { return post(path, body, null, TIMEOUT_NORMAL); }

    /**
     * Supplying a requestId switches to the long AI read timeout.
     */
    public static Resp post(String path, JSONObject body, String requestId) {
        return post(path, body, requestId, TIMEOUT_AI);
    }

    public static Resp post(String path, JSONObject body, String requestId, int timeoutMs) {
        return request("POST", path, body, requestId, timeoutMs, null);
    }

    /**
     * 发起一次 JSON 请求。网络/解析异常 → Resp(networkError=true)，不抛异常。
     */
    public static Resp request(String method, String path, JSONObject body,
                               String requestId, int timeoutMs, Map<String, String> query) {
        // Duration is measured in finally, so it covers failed and timed-out calls too.
        long t0 = System.currentTimeMillis();
        Resp r = new Resp();
        HttpURLConnection conn = null;
        try {
            String full = url(path);
            if (query != null && !query.isEmpty()) {
                StringBuilder sb = new StringBuilder(full);
                boolean first = full.indexOf('?') < 0;
                for (Map.Entry<String, String> e : query.entrySet()) {
                    if (e.getValue() == null) continue;
                    sb.append(first ? '?' : '&');
                    first = false;
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                    sb.append('=');
                    sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                full = sb.toString();
            }
            conn = (HttpURLConnection) new URL(full).openConnection();
            conn.setRequestMethod(method);
            // Any positive timeout gives min(10000, 15000) = 10000 ms to connect. Zero or negative
            // gives min(20000, 15000) = 15000 ms.
            conn.setConnectTimeout(Math.min(timeoutMs <= 0 ? TIMEOUT_NORMAL : 10000, 15000));
            conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : TIMEOUT_NORMAL);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "WNAICam/1.0.1 Android");
            String tk = Session.token();
            if (!TextUtils.isEmpty(tk)) conn.setRequestProperty("Authorization", "Bearer " + tk);
            if (!TextUtils.isEmpty(requestId)) conn.setRequestProperty("X-Request-Id", requestId);
            // Only POST and PUT send a body; a null body is sent as "{}". Fixed-length streaming
            // needs the exact UTF-8 byte count, which is why the length comes from the encoded
            // bytes and not the string.
            if ("POST".equals(method) || "PUT".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] out = (body == null ? new JSONObject() : body).toString().getBytes("UTF-8");
                conn.setFixedLengthStreamingMode(out.length);
                OutputStream os = conn.getOutputStream();
                os.write(out);
                os.flush();
                os.close();
            }
            // This is where the request is actually performed. An IOException here lands in the
            // catch and becomes a NETWORK result.
            int code = conn.getResponseCode();
            r.httpCode = code;
            InputStream is;
            // Non-2xx bodies come from the error stream, which can be null. readAll turns that
            // into "".
            try { is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream(); }
            catch (Throwable t) { is = null; }
            String text = readAll(is);
            r.rawText = text;
            if (!TextUtils.isEmpty(text)) {
                try { r.json = new JSONObject(text); }
                catch (Throwable e) { /* 非 JSON → 走兜底分支 */ Log.w(TAG, "response not json: " + text.substring(0, Math.min(200, text.length()))); }
            }
            // 解析统一信封
            if (r.json != null) {
                // Success needs both ok:true in the body and a 2xx status, so a 500 carrying
                // ok:true is still a failure.
                r.ok = r.json.optBoolean("ok", false) && code >= 200 && code < 300;
                JSONObject err = r.json.optJSONObject("error");
                if (err != null) {
                    r.errorCode = err.optString("code", "");
                    r.errorMessage = err.optString("message", "");
                    // An error object with a code but no message gets the local text for that
                    // code.
                    if (TextUtils.isEmpty(r.errorMessage)) r.errorMessage = errorText(r.errorCode);
                }
            } else {
                r.ok = false;
            }
            // Status-based codes apply only when the call failed and the server gave no code. A
            // 429 with a plain-text body becomes BAD_REQUEST "请求失败(429)". A 403 gets only a code,
            // and Resp.errorText later resolves its message. A 200 with an empty body gets no code
            // at all. Non-200 2xx statuses such as 204 fall to the final BAD_REQUEST branch.
            if (!r.ok && TextUtils.isEmpty(r.errorCode)) {
                if (code == 401) { r.errorCode = E_UNAUTHORIZED; r.errorMessage = errorText(E_UNAUTHORIZED); }
                else if (code == 403) { r.errorCode = E_FORBIDDEN; }
                else if (code == 404) { r.errorCode = "NOT_FOUND"; r.errorMessage = "接口不存在，请检查服务器版本"; }
                else if (code >= 500) { r.errorCode = E_INTERNAL; r.errorMessage = errorText(E_INTERNAL); }
                else if (code <= 0 || code == 200) {
                    // 200 但响应不是合法 JSON 或 ok=false 且无错误码
                    if (!TextUtils.isEmpty(text)) { r.errorCode = E_INTERNAL; r.errorMessage = "服务器返回格式异常"; }
                } else { r.errorCode = E_BAD_REQUEST; r.errorMessage = "请求失败(" + code + ")"; }
            }
            // Any UNAUTHORIZED result marks the session, whether the server sent the code or it
            // came from a 401.
            if (E_UNAUTHORIZED.equals(r.errorCode)) {
                Session.setUnauthorized(true);
            }
        } catch (Throwable t) {
            // 网络异常 / 超时 / DNS / SSL 等 → 不闪退，返回网络错误
            r.networkError = true;
            // Throwable is caught, so a malformed URL, an encoding failure or a read error are all
            // reported as NETWORK. httpCode may already hold a status from before the failure.
            r.ok = false;
            r.errorCode = E_NETWORK;
            r.errorMessage = "网络不可用，请检查网络后重试";
            // 不打印 token；只记录方法/路径与异常
            Log.w(TAG, "request failed: " + method + " " + path + " -> " + t);
        } finally {
            // Disconnect runs on every path, including the early failures above.
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignore) {} }
            r.durationMs = System.currentTimeMillis() - t0;
        }
        return r;
    }

    // ---------- 下载 ----------
    /**
     * 下载 URL 内容字节。URL 属于本服务器时带 token；失败返回 null，不抛异常。
     */
    public static byte[] download(String fullUrl, int timeoutMs) {
        // Empty or null input returns null without opening a connection.
        if (TextUtils.isEmpty(fullUrl)) return null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(timeoutMs > 0 ? timeoutMs : TIMEOUT_NORMAL);
            conn.setRequestProperty("Accept", "image/*,*/*");
            String tk = Session.token();
            // The token is sent only when the URL starts with the server base and a "/", so a host
            // whose name merely begins with the server's is fetched without Authorization, as is
            // a CDN URL on another host.
            if (!TextUtils.isEmpty(tk) && fullUrl.startsWith(baseUrl() + "/")) {
                conn.setRequestProperty("Authorization", "Bearer " + tk);
            }
            int code = conn.getResponseCode();
            // Any non-2xx status returns null without reading the error body.
            if (code < 200 || code >= 300) return null;
            InputStream is = conn.getInputStream();
            // Bytes are buffered in memory until read signals end of stream, so the whole file is
            // held at once.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        } catch (Throwable t) {
            Log.w(TAG, "download failed " + fullUrl + " -> " + t);
            return null;
        } finally {
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignore) {} }
        }
    }

    /**
     * A null stream or any read error yields "", and partially read data is discarded. Decoding
     * happens after all bytes are collected, so a multibyte UTF-8 character split across two
     * 8192-byte chunks still decodes correctly.
     */
    private static String readAll(InputStream in) {
        if (in == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    // ---------- 响应封装 ----------
    public static final class Resp {
        /**
         * True only when the envelope said ok and the status was 2xx; every failure path leaves it
         * false.
         */
        public boolean ok;
        public int httpCode;
        public JSONObject json;
        /**
         * These fields default to "" so TextUtils and equals checks need no null guards.
         */
        public String errorCode = "";
        public String errorMessage = "";
        public String rawText = "";
        /**
         * Set only by the catch in request. When true, errorText ignores errorMessage and
         * errorCode.
         */
        public boolean networkError;
        public long durationMs;

        public boolean isOk() { return ok; }

        /** 整个响应 JSON */
        public JSONObject body() { return json; }

        /**
         * A missing key, or a response that was not JSON, returns def.
         */
        public String str(String key, String def) {
            if (json == null) return def;
            String v = json.optString(key, null);
            return v != null ? v : def;
        }

        /**
         * These read top-level keys only and fall back to def when the body did not parse as JSON.
         */
        public int intVal(String key, int def) { return json != null ? json.optInt(key, def) : def; }
        public long longVal(String key, long def) { return json != null ? json.optLong(key, def) : def; }
        public boolean boolVal(String key, boolean def) { return json != null ? json.optBoolean(key, def) : def; }
        public JSONObject obj(String key) { return json == null ? null : json.optJSONObject(key); }
        public JSONArray arr(String key) { return json == null ? null : json.optJSONArray(key); }

        /** 友好错误文案 */
        public String errorText() {
            // The message is chosen in priority order: the network flag first, then the server or
            // fallback message, then the code lookup.
            if (networkError) return Api.errorText(E_NETWORK);
            if (!TextUtils.isEmpty(errorMessage)) return errorMessage;
            return Api.errorText(errorCode);
        }
    }

    /** 错误码 → 友好中文。 */
    public static String errorText(String code) {
        // An empty code gives the generic message. An unrecognized code is echoed after "请求失败：" so
        // unknown server codes stay visible.
        if (TextUtils.isEmpty(code)) return "请求失败，请稍后重试";
        if (E_UNAUTHORIZED.equals(code)) return "登录已失效，请重新进入 App";
        if (E_FORBIDDEN.equals(code)) return "没有操作权限";
        if (E_BAD_REQUEST.equals(code)) return "请求参数有误";
        if (E_POINTS_NOT_ENOUGH.equals(code)) return "积分不足，请先充值";
        if (E_FEATURE_DISABLED.equals(code)) return "该功能暂未开放";
        if (E_AI_NOT_CONFIGURED.equals(code)) return "演示模式：管理员尚未配置 AI 服务";
        if (E_AI_UPSTREAM.equals(code)) return "AI 服务暂时不可用，请稍后重试";
        if (E_RATE_LIMITED.equals(code)) return "操作太频繁，请稍后再试";
        if (E_PAY_NOT_ENABLED.equals(code)) return "管理员尚未开通微信支付，可用兑换码充值";
        if (E_ORDER_NOT_FOUND.equals(code)) return "订单不存在或已失效";
        if (E_CODE_INVALID.equals(code)) return "兑换码无效或已被使用";
        if (E_MEMBER_REQUIRED.equals(code)) return "该功能需要会员";
        if (E_NO_MATTE.equals(code)) return "未识别到主体，请用纯色/简单背景重试";
        if (E_INTERNAL.equals(code)) return "服务异常，请稍后重试";
        if (E_NETWORK.equals(code)) return "网络不可用，请检查网络后重试";
        return "请求失败：" + code;
    }

    /** Resp 统一友好文案 */
    public static String friendly(Resp r) {
        // A null Resp gets the same generic text as an empty code.
        if (r == null) return "请求失败，请稍后重试";
        return r.errorText();
    }

    /** 用新 token 覆盖登录态并清除失效标记 */
    public static void refreshToken(String token) {
        // An empty token is ignored, so this never clears the session. The token is stored before
        // the unauthorized flag is lowered.
        if (TextUtils.isEmpty(token)) return;
        Session.setToken(token);
        Session.setUnauthorized(false);
    }

    /** 失败调试日志：不输出 Token/Authorization 明文。 */
    public static void logFail(String tag, Resp r) {
        // Nothing is logged for null or successful responses, and the log lines carry codes and
        // messages only.
        if (r == null || r.ok) return;
        Log.w(TAG, tag + " failed code=" + r.errorCode + " http=" + r.httpCode
                + " net=" + r.networkError + " msg=" + r.errorMessage);
    }

    /** 工具：是否积分不足。 */
    public static boolean isPointsError(Resp r) { return r != null && E_POINTS_NOT_ENOUGH.equals(r.errorCode); }

    /** 工具：是否 AI 未配置。 */
    public static boolean isAiNotConfigured(Resp r) { return r != null && E_AI_NOT_CONFIGURED.equals(r.errorCode); }

    /** 工具：Toast 显示响应的失败文案。 */
    public static void toastError(Resp r) { App.toast(r == null ? "请求失败" : r.errorText()); }

    /** 构造 query map */
    public static Map<String, String> query(String... kv) {
        // Arguments are read as key/value pairs. A trailing unpaired key is dropped, and a
        // repeated key keeps its last value. For example, query("page","2","q") gives {page=2}.
        // Null values stay in the map but are skipped by request.
        Map<String, String> m = new HashMap<>();
        if (kv != null) {
            for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
