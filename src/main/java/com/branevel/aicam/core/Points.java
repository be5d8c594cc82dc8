/*
 * Keeps the points balance and membership state in volatile static fields, copies every change
 * into Session for persistence, and notifies listeners on the UI thread. Values arrive from
 * explicit setters, from a server user object through applyUser, or from Session at start-up
 * through restore and restoreFromCache. Each dispatch takes a snapshot of the three fields before
 * posting, so every listener gets the same set. Listeners sit in a copy-on-write list, so adding
 * or removing one from any thread does not disturb a dispatch in progress.
 */
package com.branevel.aicam.core;

import android.text.TextUtils;

import com.branevel.aicam.App;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** 本地积分/会员状态缓存，变更时通知监听。 */
public final class Points {

    /** 积分或会员状态变更监听。变更通过 App.ui 分发。 */
    public interface Listener { void onPointsChanged(int points, boolean isMember, String expireAt); }

    /**
     * volatile makes writes from background threads visible, but the three fields are updated one
     * by one, not atomically.
     */
    private static volatile int sPoints = 0;
    private static volatile boolean sMember = false;
    private static volatile String sMemberExpireAt = "";

    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private Points() {}

    public static int get() { return sPoints; }
    public static boolean isMember() { return sMember; }
    public static String memberExpireAt() { return sMemberExpireAt; }

    /** 直接设置余额（不小于 0）。 */
    public static void setBalance(int points) {
        int old = sPoints;
        // Negative input is clamped, so -5 is stored as 0.
        sPoints = Math.max(0, points);
        Session.setCachedPoints(sPoints);
        // Listeners are notified whether or not the balance changed.
        if (old != sPoints) dispatch(); else dispatch();
    }

    public static void setMember(boolean isMember, String expireAt) {
        sMember = isMember;
        sMemberExpireAt = Util.safe(expireAt);
        Session.setMember(isMember);
        Session.setMemberExpireAt(sMemberExpireAt);
        dispatch();
    }

    /** 仅当剩余积分为非负数时应用。 */
    public static void applyPointsLeft(int pointsLeft) {
        // A negative value is ignored and the current balance kept; 0 is applied.
        if (pointsLeft >= 0) setBalance(pointsLeft);
    }

    /** 从用户对象应用 points/isMember/memberExpireAt/uid/昵称/手机。 */
    public static void applyUser(JSONObject user) {
        if (user == null) return;
        try {
            // The balance changes only when the key is present. A non-numeric value keeps the
            // current balance through the optInt fallback.
            if (user.has("points")) {
                int p = user.optInt("points", sPoints);
                sPoints = Math.max(0, p);
                Session.setCachedPoints(sPoints);
            }
            sMember = user.optBoolean("isMember", sMember);
            String exp = user.optString("memberExpireAt", null);
            // A missing expiry resets to an empty string, while a missing isMember keeps the
            // previous value.
            sMemberExpireAt = exp == null ? "" : exp;
            Session.setMember(sMember);
            Session.setMemberExpireAt(sMemberExpireAt);
            // The uid falls back to the stored one, but an absent nickname or phone clears the
            // stored value.
            Session.setUid(user.optString("uid", Session.uid()));
            Session.setNickname(user.optString("nickname", ""));
            Session.setPhoneMasked(user.optString("phoneMasked", ""));
            // The whole object is persisted so restoreFromCache can apply it again later.
            Session.setUserJson(user.toString());
            dispatch();
        } catch (Throwable ignored) {}
    }

    /** 从持久化存储恢复缓存值。 */
    public static void restore() {
        sPoints = Session.cachedPoints();
        sMember = Session.isMember();
        sMemberExpireAt = Session.memberExpireAt();
        dispatch();
    }

    /** 从 Session.userJson 恢复完整缓存的用户。 */
    public static void restoreFromCache() {
        // The simple cached values are applied first, then the full JSON overrides them, so
        // listeners may receive two dispatches.
        restore();
        String json = Session.userJson();
        if (TextUtils.isEmpty(json)) return;
        try { applyUser(new JSONObject(json)); } catch (Throwable ignored) {}
    }

    /** 预检：是否有足够积分完成操作。 */
    public static boolean enough(int cost) {
        // Zero or negative costs are always allowed; otherwise the balance must cover the cost, so
        // balance 10 with cost 10 returns true.
        if (cost <= 0) return true;
        if (sMember && cost == 0) return true;
        return sPoints >= cost;
    }

    /** 注册监听（会立即使用当前值回调一次）。 */
    public static void addListener(Listener l) {
        if (l == null) return;
        LISTENERS.addIfAbsent(l);
        // This first callback runs directly on the caller's thread, not through App.ui. It fires
        // again even when the listener was already registered.
        l.onPointsChanged(sPoints, sMember, sMemberExpireAt);
    }

    /** 移除监听。 */
    public static void removeListener(Listener l) {
        if (l != null) LISTENERS.remove(l);
    }

    private static void dispatch() {
        final int p = sPoints; final boolean m = sMember; final String e = sMemberExpireAt;
        App.ui(new Runnable() {
            @Override public void run() {
                for (Listener l : LISTENERS) {
                    // Each listener's exception is swallowed so the rest are still notified.
                    try { l.onPointsChanged(p, m, e); } catch (Throwable ignored) {}
                }
            }
        });
    }

    /** 会员状态文本："会员至 …"、"会员生效中" 或 "未开通会员"。 */
    public static String memberLabel() {
        if (!sMember) return "未开通会员";
        // An empty formatted expiry falls back to the plain "active" label.
        String disp = Util.formatTime(sMemberExpireAt);
        return TextUtils.isEmpty(disp) ? "会员生效中" : "会员至 " + disp;
    }
}
