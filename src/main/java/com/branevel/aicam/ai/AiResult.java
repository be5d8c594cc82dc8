/*
 * Holds the outcome of one API call: success flag, error code and message, request id, points
 * information, raw response text and a typed payload in data. fail builds a failed result from an
 * Api.Resp, errorText chooses the message to show, and syncPoints pushes a reported balance into
 * Points. The nested classes are plain payload shapes for recognition, editing, realtime sessions,
 * voice, history, ledger, packages, orders, redeeming and auth. Text fields start as empty
 * strings, so unset text reads as empty rather than null.
 */
package com.branevel.aicam.ai;

import android.text.TextUtils;

import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Points;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class AiResult<T> {
    public boolean ok;
    public String errorCode = "";
    public String errorMessage = "";
    public String requestId = "";
    public boolean networkError;
    /**
     * -1 means the response reported no balance; syncPoints ignores every negative value, while 0
     * is a real balance.
     */
    public int pointsLeft = -1;
    public int cost;
    public boolean demo;
    public String raw = "";

    /**
     * Typed payload, one of the nested data classes; it stays null unless filled in, including in
     * every result built by fail.
     */
    public T data;

    public boolean isOk() { return ok; }

    /**
     * Priority order: a network error always gives the fixed connectivity message, then a
     * non-empty server message, and only then the Api.errorText lookup for the code.
     */
    public String errorText() {
        if (networkError) return "网络不可用，请检查网络后重试";
        if (!TextUtils.isEmpty(errorMessage)) return errorMessage;
        return Api.errorText(errorCode);
    }

    /**
     * These checks compare the exact code string, so a null or unknown errorCode simply gives
     * false.
     */
    public boolean isAiNotConfigured() {
        return "AI_NOT_CONFIGURED".equals(errorCode);
    }

    public boolean isPointsNotEnough() {
        return "POINTS_NOT_ENOUGH".equals(errorCode);
    }

    public boolean isUnauthorized() {
        return "UNAUTHORIZED".equals(errorCode);
    }

    /**
     * A null response gives code INTERNAL with a generic retry message. Otherwise the code,
     * message, network flag and raw text are copied as they are. requestId is read from the JSON
     * body with an empty default, so it stays empty for a response without parsed JSON. ok is
     * false in both cases.
     */
    public static <T> AiResult<T> fail(Api.Resp r) {
        AiResult<T> out = new AiResult<T>();
        if (r == null) {
            out.errorCode = "INTERNAL";
            out.errorMessage = "请求失败，请稍后重试";
            return out;
        }
        out.ok = false;
        out.errorCode = r.errorCode;
        out.errorMessage = r.errorMessage;
        out.networkError = r.networkError;
        out.raw = r.rawText;
        if (r.json != null) {
            out.requestId = r.json.optString("requestId", "");
        }
        return out;
    }

    /**
     * Returns whether a balance was applied: false for a null result or a pointsLeft below 0,
     * otherwise the value goes to Points.applyPointsLeft.
     */
    public static boolean syncPoints(AiResult<?> r) {
        if (r == null || r.pointsLeft < 0) return false;
        Points.applyPointsLeft(r.pointsLeft);
        return true;
    }

    public static class RecognizeData {
        public final List<Obj> objects = new ArrayList<Obj>();
        public Popup popup = new Popup();
        public String speakText = "";

        /**
         * Counts as empty only when there are no objects and the popup has neither title nor body;
         * tags, tips and speakText are not considered.
         */
        public boolean isEmpty() {
            return objects.isEmpty() && TextUtils.isEmpty(popup.title) && TextUtils.isEmpty(popup.body);
        }
    }

    public static class Popup {
        public String title = "";
        public String body = "";
        public final List<String> tags = new ArrayList<String>();
        public final List<String> tips = new ArrayList<String>();
    }

    public static class Obj {
        public String label = "";
        public String labelEn = "";
        public float confidence;
        public String category = "";
        public String desc = "";

        /**
         * Scales a 0 to 1 confidence to a rounded percent, for example 0.876 gives 88%.
         */
        public String confidenceText() {
            return Math.round(confidence * 100) + "%";
        }
    }

    public static class EditData {
        public String task = "";
        public String imageB64 = "";
        public String mediaUrl = "";
        public String note = "";
    }

    public static class RealtimeStartData {
        public String sessionId = "";
        public int ttlSeconds = 120;
        public int maxFps = 2;
        public int costHint = 1;
    }

    public static class RealtimeFrameData {
        public String sessionId = "";
        public String status = "";
        public String imageB64 = "";
        public int cost;
        /**
         * -1 means no balance was reported, the same convention as AiResult.pointsLeft.
         */
        public int pointsLeft = -1;
    }

    public static class RealtimeStopData {
        public int frames;
        public int cost;
        public int pointsLeft = -1;
    }

    public static class VoiceData {
        public String intent = "";
        public String reply = "";
        public JSONObject params;
        public boolean speak = true;
    }

    public static class HistoryItem {
        public int id;
        public String task = "";
        public String mediaUrl = "";
        public String thumbUrl = "";
        public int cost;
        public String createdAt = "";

        /**
         * Known task codes map to display names; an unknown code is shown as it is, and an empty
         * or null one falls back to a generic label.
         */
        public String taskName() {
            if ("recognize".equals(task)) return "识万物";
            if ("background".equals(task)) return "换背景";
            if ("person".equals(task)) return "换人物";
            if ("cloth".equals(task)) return "换装";
            if ("product".equals(task)) return "换产品";
            if ("beautify".equals(task)) return "美颜";
            return TextUtils.isEmpty(task) ? "AI创作" : task;
        }
    }

    public static class HistoryPage {
        public final List<HistoryItem> items = new ArrayList<HistoryItem>();
        public int total;
        public int page = 1;
    }

    public static class LedgerItem {
        public int id;
        public String type = "";
        public int delta;
        public int balance;
        public String reason = "";
        public String createdAt = "";
    }

    public static class LedgerPage {
        public final List<LedgerItem> items = new ArrayList<LedgerItem>();
        public int total;
        public int page = 1;
    }

    public static class PackageItem {
        public int id;
        public String name = "";
        public int priceCents;
        public String currency = "CNY";
        public int points;
        public int bonus;
        public int totalPoints;
        public int days;
        public boolean vip;
        public String tag = "";
        public final List<String> benefits = new ArrayList<String>();

        /**
         * Divides cents by 100 and formats with two decimals in the China locale, for example 1990
         * gives 19.90; the currency field is not used.
         */
        public String priceText() {
            return String.format(Locale.CHINA, "%.2f", priceCents / 100f);
        }

        /**
         * A positive totalPoints wins; otherwise base points and bonus are added, for example
         * points 100, bonus 20 and totalPoints 0 give 120.
         */
        public int actualPoints() {
            return totalPoints > 0 ? totalPoints : points + bonus;
        }
    }

    public static class PackagesData {
        public final List<PackageItem> packages = new ArrayList<PackageItem>();
        public final List<PackageItem> vipPlans = new ArrayList<PackageItem>();
        public int balance;
        public boolean redeemEnabled = true;
    }

    public static class OrderData {
        public String orderId = "";
        public String outTradeNo = "";
        public String status = "";
        public int points;
        public int amountCents;
        /**
         * Created up front so pay.type and pay.url can be read without a null check.
         */
        public PayInfo pay = new PayInfo();
    }

    public static class PayInfo {
        public String type = "";
        public String url = "";
    }

    public static class OrderStatus {
        public String orderId = "";
        public String status = "";
        public int points;
        public String paidAt = "";
    }

    public static class RedeemData {
        public String message = "";
        public int points;
        /**
         * -1 means no balance was reported, so syncPoints-style handling skips it.
         */
        public int pointsLeft = -1;
    }

    public static class AuthData {
        public String token = "";
        public boolean isNew;
        public String demoCode = "";
        public JSONObject user;
    }
}
