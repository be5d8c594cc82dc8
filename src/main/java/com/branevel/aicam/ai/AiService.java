/*
 * Wraps the backend's auth, AI, voice, history and points endpoints in static methods that return
 * a typed AiResult. Each POST method builds a JSON body inside a try block and passes the path,
 * body, optional idempotency key, read timeout and an anonymous Parser to execPost; GET methods go
 * through execGet with a fixed 20-second timeout. Both end in finish, which maps a missing or
 * failed response to error fields, copies the shared cost, pointsLeft, demo and requestId values
 * from the top-level JSON, and then runs the parser on that same top-level object. Any throw while
 * a body is being built is caught and reported through internalFail, so callers see a failed
 * result instead of an exception. fetchConfig, fetchMe and feedback return the raw Api.Resp
 * instead, and checkPoints is a local pre-check against Config and Points for use before a paid
 * call.
 */
package com.branevel.aicam.ai;

import android.text.TextUtils;
import android.util.Log;

import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 相关接口客户端。
 * 每个方法同步返回 AiResult<T>，请求构建或网络失败时返回失败结果而不抛异常。
 */
public final class AiService {

    /**
     * Log tag used by finish for both failed requests and parse failures.
     */
    private static final String TAG = "WN-AiService";
    /**
     * Path prefix prepended to most endpoints here. fetchConfig, PATH_ME and FEEDBACK_PATH spell
     * the same prefix out literally, so changing API_PREFIX alone does not move those three calls.
     */
    public static final String API_PREFIX = "/api/v1";

    /**
     * Not instantiable; every entry point is static and keeps no state between calls.
     */
    private AiService() {}

    /**
     * Read timeout used only by deviceAuth, shorter than the 20000 ms used by the other non-AI
     * calls.
     */
    private static final int DEVICE_AUTH_MS = 8000;

    /**
     * Read timeout for ordinary POSTs such as bind, login, realtimeStart, realtimeStop, voice,
     * createOrder and redeem, and for every GET, because execGet always passes this value.
     */
    private static final int HTTP_MS = 20000;
    /**
     * Longer read timeout for recognize, edit, realtimeFrame and stt, which upload an image, frame
     * or audio payload and wait for model output.
     */
    private static final int HTTP_AI_MS = 60000;
    private static final String PATH_ME = "/api/v1/me";
    private static final String FEEDBACK_PATH = "/api/v1/feedback";

    // ===================== Auth =====================

    public static AiResult<AiResult.AuthData> deviceAuth(String deviceId,
                                                         String model,
                                                         String osVersion,
                                                         String appVersion) {
        // Every field goes through Util.safe before it is put, so the body always carries all four
        // keys.
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", Util.safe(deviceId));
            body.put("model", Util.safe(model));
            body.put("osVersion", Util.safe(osVersion));
            body.put("appVersion", Util.safe(appVersion));
            // A null idempotency key makes execPost generate a fresh uuid. Each call, including a
            // retry, therefore carries a different request id.
            return execPost(API_PREFIX + "/auth/device", body, null, DEVICE_AUTH_MS, new Parser<AiResult.AuthData>() {
                @Override
                public AiResult.AuthData parse(JSONObject data) throws Exception {
                    AiResult.AuthData authData = new AiResult.AuthData();
                    // ok can be true while token is empty if the server omits it, so callers must
                    // check the token itself.
                    authData.token = data.optString("token", "");
                    authData.user = data.optJSONObject("user");
                    // Only deviceAuth reads isNew; bind and login leave the field as AuthData
                    // initializes it.
                    authData.isNew = data.optBoolean("isNew", false);
                    return authData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.AuthData> bind(String phone, String password, String code) {
        // Same flow as deviceAuth: a null key gives a new request id per call, and a throw while
        // building the body yields internalFail.
        try {
            JSONObject body = new JSONObject();
            body.put("phone", Util.safe(phone));
            body.put("password", Util.safe(password));
            body.put("code", Util.safe(code));
            return execPost(API_PREFIX + "/auth/bind", body, null, HTTP_MS, new Parser<AiResult.AuthData>() {
                @Override
                public AiResult.AuthData parse(JSONObject data) throws Exception {
                    AiResult.AuthData authData = new AiResult.AuthData();
                    // The token defaults to empty rather than null, so an emptiness check is
                    // needed to detect a missing token.
                    authData.token = data.optString("token", "");
                    authData.user = data.optJSONObject("user");
                    return authData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.AuthData> login(String account, String password) {
        // The single account field is sent as given; nothing here decides whether it holds a phone
        // number or another identifier.
        try {
            JSONObject body = new JSONObject();
            body.put("account", Util.safe(account));
            body.put("password", Util.safe(password));
            return execPost(API_PREFIX + "/auth/login", body, null, HTTP_MS, new Parser<AiResult.AuthData>() {
                @Override
                public AiResult.AuthData parse(JSONObject data) throws Exception {
                    AiResult.AuthData authData = new AiResult.AuthData();
                    authData.token = data.optString("token", "");
                    authData.user = data.optJSONObject("user");
                    return authData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    /** 仅解析返回中的 demoCode，其余字段忽略 */
    public static AiResult<AiResult.AuthData> smsCode(String phone) {
        try {
            JSONObject body = new JSONObject();
            body.put("phone", Util.safe(phone));
            // Only demoCode is read into the returned AuthData. token and user stay as AuthData
            // initializes them, so the result must not be treated as a login.
            return execPost(API_PREFIX + "/auth/sms-code", body, null, HTTP_MS, new Parser<AiResult.AuthData>() {
                @Override
                public AiResult.AuthData parse(JSONObject data) throws Exception {
                    AiResult.AuthData authData = new AiResult.AuthData();
                    authData.demoCode = data.optString("demoCode", "");
                    return authData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    // ===================== Public config / me / feedback =====================

    /** 拉取公开配置原始响应，超时不为正数时默认 8 秒。 */
    public static Api.Resp fetchConfig(int timeoutMs) {
        // A non-positive timeout falls back to 8000 ms. For example, fetchConfig(0) and
        // fetchConfig(-5) both wait 8000 ms, while fetchConfig(3000) waits 3000 ms. There is no
        // try block here, so anything thrown by Api.get reaches the caller.
        return Api.get("/api/v1/config/public", null, timeoutMs > 0 ? timeoutMs : Api.TIMEOUT_SHORT);
    }

    /** 拉取最新用户信息。 */
    public static Api.Resp fetchMe() {
        // Calls Api directly rather than through execGet, so there is no AiResult wrapping and the
        // pointsLeft in the reply does not reach Points.
        return Api.get(PATH_ME);
    }

    /** 发送意见反馈，返回的 Resp 由调用方判断是否成功；请求构建失败时返回 null。 */
    public static Api.Resp feedback(String content, String contact) {
        try {
            JSONObject body = new JSONObject();
            body.put("content", Util.safe(content));
            body.put("contact", Util.safe(contact));
            // The images key is always sent as an empty array; this method has no way to attach
            // images.
            body.put("images", new JSONArray());
            // Bypasses execPost, so no idempotency key is passed and no points update happens.
            // Only a throw while building the body produces the null return.
            return Api.post(FEEDBACK_PATH, body);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ===================== Recognize =====================

    public static AiResult<AiResult.RecognizeData> recognize(String image, String hint, String idempotencyKey) {
        try {
            JSONObject body = new JSONObject();
            body.put("image", Util.safe(image));
            body.put("hint", Util.safe(hint));
            // The language is fixed to zh for every recognize request.
            body.put("lang", "zh");
            // The caller's idempotencyKey becomes the request id. Reusing the same key on a retry
            // resends the same id, while a null or empty key makes execPost create a new one.
            return execPost(API_PREFIX + "/ai/recognize", body, idempotencyKey, HTTP_AI_MS,
                    new Parser<AiResult.RecognizeData>() {
                @Override
                public AiResult.RecognizeData parse(JSONObject data) throws Exception {
                    AiResult.RecognizeData recognizeData = new AiResult.RecognizeData();
                    // If objects is missing, the list stays as RecognizeData initializes it. Array
                    // entries that are not JSON objects are skipped, so the list can be shorter
                    // than the server array.
                    JSONArray objects = data.optJSONArray("objects");
                    if (objects != null) {
                        for (int i = 0; i < objects.length(); i++) {
                            JSONObject item = objects.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            AiResult.Obj obj = new AiResult.Obj();
                            obj.label = item.optString("label", "");
                            obj.labelEn = item.optString("labelEn", "");
                            obj.category = item.optString("category", "");
                            obj.desc = item.optString("desc", "");
                            // A missing confidence becomes 0. The double is narrowed to float,
                            // which may lose precision.
                            obj.confidence = (float) item.optDouble("confidence", 0);
                            recognizeData.objects.add(obj);
                        }
                    }
                    JSONObject popup = data.optJSONObject("popup");
                    if (popup != null) {
                        // The popup object held by RecognizeData is written to without a null
                        // check. Any exception in this parser is caught by finish and turns the
                        // whole result into a parse failure.
                        recognizeData.popup.title = popup.optString("title", "");
                        recognizeData.popup.body = popup.optString("body", "");
                        // Tags and tips are appended through readStringArray, which drops empty
                        // strings. Three server tags where one is empty therefore yield two
                        // entries.
                        readStringArray(popup.optJSONArray("tags"), recognizeData.popup.tags);
                        readStringArray(popup.optJSONArray("tips"), recognizeData.popup.tips);
                    }
                    recognizeData.speakText = data.optString("speakText", "");
                    return recognizeData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    // ===================== Edit =====================

    public static AiResult<AiResult.EditData> edit(String task,
                                                   String image,
                                                   String mask,
                                                   String prompt,
                                                   String presetKey,
                                                   String productImage,
                                                   float strength,
                                                   String quality,
                                                   String idempotencyKey) {
        try {
            JSONObject body = new JSONObject();
            body.put("task", Util.safe(task));
            body.put("image", Util.safe(image));
            // mask and productImage are put only when non-empty, so the server sees the key as
            // absent instead of receiving an empty string. The other text fields are always
            // present.
            if (!TextUtils.isEmpty(mask)) {
                body.put("mask", mask);
            }
            body.put("prompt", Util.safe(prompt));
            body.put("presetKey", Util.safe(presetKey));
            if (!TextUtils.isEmpty(productImage)) {
                body.put("productImage", productImage);
            }
            // strength is sent exactly as passed; there is no range check or clamping here.
            body.put("strength", strength);
            // An empty or missing quality is sent as hd.
            body.put("quality", Util.isEmpty(quality) ? "hd" : quality);
            return execPost(API_PREFIX + "/ai/edit", body, idempotencyKey, HTTP_AI_MS,
                    new Parser<AiResult.EditData>() {
                @Override
                public AiResult.EditData parse(JSONObject data) throws Exception {
                    AiResult.EditData editData = new AiResult.EditData();
                    editData.task = data.optString("task", "");
                    // The edited image arrives under the key image and is stored as imageB64.
                    // mediaUrl is read separately, and either field may be empty depending on what
                    // the server returns.
                    editData.imageB64 = data.optString("image", "");
                    editData.mediaUrl = data.optString("mediaUrl", "");
                    editData.note = data.optString("note", "");
                    return editData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    // ===================== Realtime =====================

    public static AiResult<AiResult.RealtimeStartData> realtimeStart(String task,
                                                                     String presetKey,
                                                                     String prompt,
                                                                     String idempotencyKey) {
        try {
            JSONObject body = new JSONObject();
            body.put("task", Util.safe(task));
            body.put("presetKey", Util.safe(presetKey));
            body.put("prompt", Util.safe(prompt));
            // realtimeStart uses the ordinary 20 s timeout, unlike realtimeFrame, because only
            // session parameters are exchanged.
            return execPost(API_PREFIX + "/ai/realtime/start", body, idempotencyKey, HTTP_MS,
                    new Parser<AiResult.RealtimeStartData>() {
                @Override
                public AiResult.RealtimeStartData parse(JSONObject data) throws Exception {
                    AiResult.RealtimeStartData sessionData = new AiResult.RealtimeStartData();
                    sessionData.sessionId = data.optString("sessionId", "");
                    // Defaults used when the server omits a value: a 120-second TTL, 2 frames per
                    // second and a cost hint of 1.
                    sessionData.ttlSeconds = data.optInt("ttlSeconds", 120);
                    sessionData.maxFps = data.optInt("maxFps", 2);
                    sessionData.costHint = data.optInt("costHint", 1);
                    return sessionData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.RealtimeFrameData> realtimeFrame(String sessionId,
                                                                     String frame,
                                                                     String task,
                                                                     String presetKey,
                                                                     String prompt,
                                                                     String idempotencyKey) {
        try {
            JSONObject body = new JSONObject();
            body.put("sessionId", Util.safe(sessionId));
            body.put("frame", Util.safe(frame));
            body.put("task", Util.safe(task));
            body.put("presetKey", Util.safe(presetKey));
            body.put("prompt", Util.safe(prompt));
            // Each frame is its own POST carrying the session id, plus the task, preset and prompt
            // again. The caller chooses whether successive frames share an idempotency key.
            return execPost(API_PREFIX + "/ai/realtime/frame", body, idempotencyKey, HTTP_AI_MS,
                    new Parser<AiResult.RealtimeFrameData>() {
                @Override
                public AiResult.RealtimeFrameData parse(JSONObject data) throws Exception {
                    AiResult.RealtimeFrameData frameData = new AiResult.RealtimeFrameData();
                    frameData.sessionId = data.optString("sessionId", "");
                    // A missing status is treated as ok, so only an explicit non-ok value signals
                    // a problem.
                    frameData.status = data.optString("status", "ok");
                    frameData.imageB64 = data.optString("image", "");
                    frameData.cost = data.optInt("cost", 0);
                    // The parser receives the same top-level object that finish reads, so this
                    // value always equals result.pointsLeft. An absent key, or a value that is not
                    // an int, gives -1, which finish treats as "do not update the balance".
                    frameData.pointsLeft = data.has("pointsLeft") ? data.optInt("pointsLeft", -1) : -1;
                    return frameData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.RealtimeStopData> realtimeStop(String sessionId) {
        try {
            JSONObject body = new JSONObject();
            body.put("sessionId", Util.safe(sessionId));
            // A fresh uuid per call behaves the same as passing null. Two stops for the same
            // session go out with different request ids.
            return execPost(API_PREFIX + "/ai/realtime/stop", body, Util.uuid(), HTTP_MS,
                    new Parser<AiResult.RealtimeStopData>() {
                @Override
                public AiResult.RealtimeStopData parse(JSONObject data) throws Exception {
                    AiResult.RealtimeStopData stopData = new AiResult.RealtimeStopData();
                    // frames and cost default to 0 when the server omits them.
                    stopData.frames = data.optInt("frames", 0);
                    stopData.cost = data.optInt("cost", 0);
                    stopData.pointsLeft = data.has("pointsLeft") ? data.optInt("pointsLeft", -1) : -1;
                    return stopData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    // ===================== Voice =====================

    public static AiResult<AiResult.VoiceData> voice(String text, String context) {
        try {
            JSONObject body = new JSONObject();
            body.put("text", Util.safe(text));
            // An empty context is sent as camera.
            body.put("context", Util.isEmpty(context) ? "camera" : context);
            return execPost(API_PREFIX + "/ai/voice", body, null, HTTP_MS,
                    new Parser<AiResult.VoiceData>() {
                @Override
                public AiResult.VoiceData parse(JSONObject data) throws Exception {
                    AiResult.VoiceData voiceData = new AiResult.VoiceData();
                    // A missing intent becomes unknown, and speak defaults to true. The caller
                    // therefore speaks the reply unless the server explicitly says false.
                    voiceData.intent = data.optString("intent", "unknown");
                    voiceData.params = data.optJSONObject("params");
                    voiceData.reply = data.optString("reply", "");
                    voiceData.speak = data.optBoolean("speak", true);
                    return voiceData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<String> stt(byte[] audio, String format, int sampleRate) {
        try {
            JSONObject body = new JSONObject();
            // The raw audio bytes are Base64-encoded through Util before being embedded in the
            // JSON body. sampleRate is sent as passed, without validation.
            body.put("audio", Util.toBase64(audio));
            body.put("format", Util.isEmpty(format) ? "m4a" : format);
            body.put("sampleRate", sampleRate);
            return execPost(API_PREFIX + "/ai/voice/stt", body, null, HTTP_AI_MS,
                    new Parser<String>() {
                @Override
                public String parse(JSONObject data) throws Exception {
                    // The result's data is just the transcribed text, or an empty string when the
                    // server gives none.
                    return data.optString("text", "");
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    // ===================== History =====================

    public static AiResult<AiResult.HistoryPage> history(int page, int pageSize) {
        try {
            // page and pageSize are sent as decimal strings with no bounds check. For example,
            // history(2, 20) sends page=2 and pageSize=20.
            return execGet(API_PREFIX + "/ai/history", Api.query("page", String.valueOf(page),
                    "pageSize", String.valueOf(pageSize)), new Parser<AiResult.HistoryPage>() {
                @Override
                public AiResult.HistoryPage parse(JSONObject data) throws Exception {
                    AiResult.HistoryPage historyPage = new AiResult.HistoryPage();
                    JSONArray items = data.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            AiResult.HistoryItem historyItem = new AiResult.HistoryItem();
                            historyItem.id = item.optInt("id", 0);
                            historyItem.task = item.optString("task", "");
                            historyItem.mediaUrl = item.optString("mediaUrl", "");
                            // thumbUrl falls back to the mediaUrl read on the line above, so these
                            // two lines must keep their order. An item with mediaUrl a.jpg and no
                            // thumbUrl ends up with thumbUrl a.jpg.
                            historyItem.thumbUrl = item.optString("thumbUrl", historyItem.mediaUrl);
                            historyItem.createdAt = item.optString("createdAt", "");
                            historyItem.cost = item.optInt("cost", 0);
                            historyPage.items.add(historyItem);
                        }
                    }
                    historyPage.total = data.optInt("total", 0);
                    // A missing page defaults to 1 here, whereas ledger defaults to the page that
                    // was requested.
                    historyPage.page = data.optInt("page", 1);
                    return historyPage;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    // ===================== Points =====================

    public static AiResult<AiResult.PackagesData> packages() {
        try {
            return execGet(API_PREFIX + "/points/packages", null, new Parser<AiResult.PackagesData>() {
                @Override
                public AiResult.PackagesData parse(JSONObject data) throws Exception {
                    AiResult.PackagesData packages = new AiResult.PackagesData();
                    // The balance is read from the data body only. The top-level pointsLeft, if
                    // present, is still applied separately by finish.
                    packages.balance = data.optInt("balance", 0);
                    // redeemEnabled defaults to true, so a server that omits the flag leaves
                    // redemption switched on.
                    packages.redeemEnabled = data.optBoolean("redeemEnabled", true);
                    // One helper fills both lists; the vip flag is the only thing that
                    // distinguishes plan items from point packages.
                    readPackages(data.optJSONArray("packages"), packages.packages, false);
                    readPackages(data.optJSONArray("vipPlans"), packages.vipPlans, true);
                    return packages;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.OrderData> createOrder(String kind, int packageId) {
        try {
            JSONObject body = new JSONObject();
            // An empty kind is sent as points. payType comes from the current Config, not from the
            // caller.
            body.put("kind", Util.isEmpty(kind) ? "points" : kind);
            body.put("packageId", packageId);
            body.put("payType", Config.payType());
            // Each call gets a new uuid, so a retry of createOrder is sent as a distinct request
            // rather than a replay of the earlier one.
            return execPost(API_PREFIX + "/points/order", body, Util.uuid(), HTTP_MS,
                    new Parser<AiResult.OrderData>() {
                @Override
                public AiResult.OrderData parse(JSONObject data) throws Exception {
                    AiResult.OrderData orderData = new AiResult.OrderData();
                    orderData.orderId = data.optString("orderId", "");
                    orderData.outTradeNo = data.optString("outTradeNo", "");
                    // amountCents is an integer count of the smallest currency unit, for example
                    // 990 for 9.90.
                    orderData.amountCents = data.optInt("amountCents", 0);
                    orderData.status = data.optString("status", "");
                    orderData.points = data.optInt("points", 0);
                    JSONObject pay = data.optJSONObject("pay");
                    if (pay != null) {
                        orderData.pay.type = pay.optString("type", "");
                        orderData.pay.url = pay.optString("url", "");
                    }
                    return orderData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.OrderStatus> orderStatus(String orderId) {
        try {
            // The order id is concatenated into the path as Util.safe returns it; no URL encoding
            // is applied here.
            return execGet(API_PREFIX + "/points/order/" + Util.safe(orderId), null,
                    new Parser<AiResult.OrderStatus>() {
                @Override
                public AiResult.OrderStatus parse(JSONObject data) throws Exception {
                    AiResult.OrderStatus orderStatus = new AiResult.OrderStatus();
                    // Accepts both a nested order object and a flat reply. When order is absent,
                    // the same fields are read from the top level.
                    JSONObject order = data.optJSONObject("order");
                    if (order == null) {
                        order = data;
                    }
                    orderStatus.orderId = order.optString("orderId", "");
                    orderStatus.status = order.optString("status", "");
                    orderStatus.points = order.optInt("points", 0);
                    orderStatus.paidAt = order.optString("paidAt", "");
                    return orderStatus;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.RedeemData> redeem(String code) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", Util.safe(code));
            return execPost(API_PREFIX + "/points/redeem", body, null, HTTP_MS,
                    new Parser<AiResult.RedeemData>() {
                @Override
                public AiResult.RedeemData parse(JSONObject data) throws Exception {
                    AiResult.RedeemData redeemData = new AiResult.RedeemData();
                    // points is the amount this redemption added; pointsLeft is the balance
                    // afterwards, or -1 when the server does not send it.
                    redeemData.points = data.optInt("points", 0);
                    redeemData.pointsLeft = data.has("pointsLeft") ? data.optInt("pointsLeft", -1) : -1;
                    redeemData.message = data.optString("message", "");
                    return redeemData;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    public static AiResult<AiResult.LedgerPage> ledger(int page) {
        try {
            // Only page is sent, so the page size is left to the server.
            return execGet(API_PREFIX + "/points/ledger", Api.query("page", String.valueOf(page)),
                    new Parser<AiResult.LedgerPage>() {
                @Override
                public AiResult.LedgerPage parse(JSONObject data) throws Exception {
                    AiResult.LedgerPage ledgerPage = new AiResult.LedgerPage();
                    JSONArray items = data.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }
                            AiResult.LedgerItem ledgerItem = new AiResult.LedgerItem();
                            ledgerItem.id = item.optInt("id", 0);
                            ledgerItem.type = item.optString("type", "");
                            ledgerItem.delta = item.optInt("delta", 0);
                            ledgerItem.balance = item.optInt("balance", 0);
                            ledgerItem.reason = item.optString("reason", "");
                            ledgerItem.createdAt = item.optString("createdAt", "");
                            ledgerPage.items.add(ledgerItem);
                        }
                    }
                    ledgerPage.total = data.optInt("total", 0);
                    // A missing page falls back to the requested page, which the anonymous parser
                    // captures from the method parameter.
                    ledgerPage.page = data.optInt("page", page);
                    return ledgerPage;
                }
            });
        } catch (Throwable ignored) {
            return internalFail();
        }
    }

    /**
     * parse receives the whole top-level JSON object, not a nested data object. Anything it throws
     * is caught by finish and reported as a parse failure.
     */
    public interface Parser<T> {
        T parse(JSONObject data) throws Exception;
    }

    private static <T> AiResult<T> execPost(String path,
                                            JSONObject body,
                                            String idempotencyKey,
                                            int readTimeoutMs,
                                            Parser<T> parser) {
        AiResult<T> result = new AiResult<>();
        // The request id is fixed before sending, so it is available even when the request fails.
        // A non-empty caller key is used as is; otherwise a new uuid is generated.
        result.requestId = TextUtils.isEmpty(idempotencyKey) ? Util.uuid() : idempotencyKey;
        Api.Resp resp = null;
        try {
            // Any throw from Api.post is swallowed and resp stays null, which finish reports as an
            // INTERNAL failure.
            resp = Api.post(path, body, result.requestId, readTimeoutMs);
        } catch (Throwable ignored) {
        }
        return finish(result, resp, parser);
    }

    private static <T> AiResult<T> execGet(String path, Map<String, String> query, Parser<T> parser) {
        // GET calls carry no idempotency key, so result.requestId stays null until finish fills it
        // from the reply.
        AiResult<T> result = new AiResult<>();
        Api.Resp resp = null;
        try {
            resp = Api.get(path, query, HTTP_MS);
        } catch (Throwable ignored) {
        }
        return finish(result, resp, parser);
    }

    private static <T> AiResult<T> finish(AiResult<T> result, Api.Resp resp, Parser<T> parser) {
        // A null resp means the call threw or returned nothing; a non-ok resp carries the server's
        // or the network layer's error fields, which are copied as they are.
        if (resp == null || !resp.ok) {
            result.ok = false;
            if (resp == null) {
                result.errorCode = "INTERNAL";
                result.errorMessage = "请求失败，请稍后重试";
            } else {
                result.errorCode = resp.errorCode;
                result.errorMessage = resp.errorMessage;
                result.networkError = resp.networkError;
                result.raw = resp.rawText;
                // On failure, the id chosen by execPost is kept. Only when it is empty, which
                // always happens for GETs, is the requestId from the error response used.
                result.requestId = TextUtils.isEmpty(result.requestId)
                        ? resp.str("requestId", "")
                        : result.requestId;
            }
            Log.w(TAG, "ai fail " + result.errorCode + " " + result.errorMessage);
            return result;
        }

        // ok is set before the JSON check so the success path only has to undo it on the two
        // failure branches below.
        result.ok = true;
        JSONObject raw = resp.json;
        // An ok response without a parseable JSON body is still reported as a failure, and neither
        // the parser nor the points update runs.
        if (raw == null) {
            result.ok = false;
            result.errorCode = "INTERNAL";
            result.errorMessage = "服务器返回数据为空";
            return result;
        }

        // cost, pointsLeft and demo are read from the top level for every successful call, whether
        // or not the endpoint's parser reads them again.
        result.cost = raw.optInt("cost", 0);
        result.pointsLeft = raw.has("pointsLeft") ? raw.optInt("pointsLeft", -1) : -1;
        result.demo = raw.optBoolean("demo", false);

        // A non-empty requestId in the reply replaces the locally chosen one, so the result
        // reports the id the server used.
        String requestId = raw.optString("requestId", "");
        if (!TextUtils.isEmpty(requestId)) {
            result.requestId = requestId;
        }

        // With a null parser, data stays unset and ok stays true.
        if (parser != null) {
            try {
                result.data = parser.parse(raw);
            } catch (Throwable e) {
                Log.e(TAG, "parse response failed", e);
                result.ok = false;
                result.errorCode = "INTERNAL";
                result.errorMessage = "返回数据解析失败";
            }
        }
        // This runs after the parse catch, so a reported balance is applied even when parsing
        // failed. A missing, non-int or negative pointsLeft leaves Points unchanged.
        if (result.pointsLeft >= 0) {
            Points.applyPointsLeft(result.pointsLeft);
        }
        return result;
    }

    /**
     * Used only when building a request body throws. No network call is made and requestId stays
     * unset.
     */
    private static <T> AiResult<T> internalFail() {
        AiResult<T> result = new AiResult<>();
        result.ok = false;
        result.errorCode = "INTERNAL";
        result.errorMessage = "请求构建失败";
        return result;
    }

    /**
     * Appends to out without clearing it, so calling twice on the same list accumulates entries. A
     * null array is a no-op, and empty entries are skipped.
     */
    private static void readStringArray(JSONArray array, List<String> out) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "");
            if (!TextUtils.isEmpty(value)) {
                out.add(value);
            }
        }
    }

    /**
     * Appends one PackageItem per object entry in array and skips entries that are not objects. A
     * null array leaves out unchanged.
     */
    private static void readPackages(JSONArray array, List<AiResult.PackageItem> out, boolean vip) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            AiResult.PackageItem pkg = new AiResult.PackageItem();
            pkg.id = item.optInt("id", 0);
            pkg.name = item.optString("name", "");
            pkg.points = item.optInt("points", 0);
            pkg.bonus = item.optInt("bonus", 0);
            // totalPoints is read as sent rather than computed from points plus bonus, so a
            // package with 100 points, 20 bonus and no totalPoints ends up with totalPoints 0.
            pkg.totalPoints = item.optInt("totalPoints", 0);
            pkg.priceCents = item.optInt("priceCents", 0);
            // A missing currency defaults to CNY; priceCents defaults to 0.
            pkg.currency = item.optString("currency", "CNY");
            pkg.tag = item.optString("tag", "");
            pkg.days = item.optInt("days", 0);
            pkg.vip = vip;
            readStringArray(item.optJSONArray("benefits"), pkg.benefits);
            out.add(pkg);
        }
    }

    /** 调用前校验功能配置与积分，若不允许则返回提示文案，允许则返回 null */
    public static String checkPoints(String feature) {
        // The feature switch is checked before the cost, so a disabled feature is refused even
        // when it would be free.
        Config cfg = Config.current();
        if (!cfg.enabled(feature)) {
            return "该功能已被管理员关闭，请稍后再试";
        }
        int cost = cfg.costOf(feature);
        // A cost of zero or less counts as free, and the balance is not consulted.
        if (cost <= 0) {
            return null;
        }
        if (!Points.enough(cost)) {
            // For example, with a cost of 5 and Points.enough(5) false, the message shows the
            // required 5 points. A null return means the call may proceed.
            return "积分不足（本次需 " + cost + " 积分），请先充值";
        }
        return null;
    }
}
