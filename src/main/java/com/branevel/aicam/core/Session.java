/*
 * Keeps the app's login state, server address, user-profile cache and assorted flags in the shared
 * preferences returned by App.prefs(), behind static getters and setters. Each getter returns a
 * fixed default when its key is missing. Each setter writes one key with apply(), so later reads
 * see the new value at once while the disk write happens in the background. logout() and
 * clearCaches() remove groups of keys together, and clearCaches() also deletes two cache
 * directories.
 */
package com.branevel.aicam.core;

import android.content.Context;
import android.text.TextUtils;

import com.branevel.aicam.App;

import java.io.File;

public final class Session {

    /**
     * The class only holds static accessors, so it cannot be instantiated.
     */
    private Session() {}

    /**
     * These key strings are what is persisted; renaming one makes existing stored values
     * unreachable.
     */
    private static final String K_TOKEN = "token";
    private static final String K_UID = "uid";
    private static final String K_USER = "user_json";
    private static final String K_SERVER = "settings.serverBase";
    private static final String K_PRIVACY = "privacy_agreed";
    private static final String K_WATERMARK = "watermark_on";
    private static final String K_CONFIG = "config_json";
    private static final String K_GALLERY_THUMB = "gallery_thumb_path";
    private static final String K_LAST_UPDATE_CHECK = "last_update_check";
    private static final String K_UNAUTHORIZED = "unauthorized";
    private static final String K_BEAUTY = "last_beauty_style";
    private static final String K_DEVICE = "device_id";

    // ---- token / identity ----
    public static String token() { return App.prefs().getString(K_TOKEN, ""); }
    public static void setToken(String v) { App.prefs().edit().putString(K_TOKEN, Util.safe(v)).apply(); }
    /**
     * The token defaults to the empty string, so a missing token and one stored as empty both give
     * false.
     */
    public static boolean hasToken() { return !TextUtils.isEmpty(token()); }
    public static String uid() { return App.prefs().getString(K_UID, ""); }
    public static String userJson() { return App.prefs().getString(K_USER, ""); }
    public static void setUserJson(String v) { App.prefs().edit().putString(K_USER, Util.safe(v)).apply(); }
    public static void setUid(String v) { App.prefs().edit().putString(K_UID, Util.safe(v)).apply(); }

    // ---- server config ----
    public static String configJson() { return App.prefs().getString(K_CONFIG, ""); }
    public static void setConfigJson(String v) { App.prefs().edit().putString(K_CONFIG, Util.safe(v)).apply(); }

    /** 服务器地址，去掉首尾空白与末尾的 "/"；未设置时返回默认地址。 */
    public static String serverBase() {
        // The default covers only a missing or empty stored value; a value that is blank only
        // after trim() comes back as the empty string.
        String v = App.prefs().getString(K_SERVER, "https://server.example");
        if (TextUtils.isEmpty(v)) return "https://server.example";
        v = v.trim();
        while (v.endsWith("/")) v = v.substring(0, v.length() - 1);
        return v;
    }
    public static void setServerBase(String v) {
        // The value is normalised before it is stored, so readers see the same form; storing ""
        // makes serverBase() fall back to the default.
        String s = Util.safe(v).trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        App.prefs().edit().putString(K_SERVER, s).apply();
    }

    public static boolean isDefaultServer() {
        return "https://server.example".equals(serverBase());
    }

    // ---- misc flags ----
    public static boolean privacyAgreed() { return App.prefs().getBoolean(K_PRIVACY, false); }
    public static void setPrivacyAgreed(boolean v) { App.prefs().edit().putBoolean(K_PRIVACY, v).apply(); }

    /**
     * The watermark is on until it is explicitly turned off.
     */
    public static boolean watermarkOn() { return App.prefs().getBoolean(K_WATERMARK, true); }
    public static void setWatermarkOn(boolean v) { App.prefs().edit().putBoolean(K_WATERMARK, v).apply(); }

    public static String deviceId() { return App.prefs().getString(K_DEVICE, ""); }
    public static void setDeviceId(String v) { App.prefs().edit().putString(K_DEVICE, Util.safe(v)).apply(); }

    /**
     * With no style saved yet, "natural" is returned.
     */
    public static String lastBeautyStyle() { return App.prefs().getString(K_BEAUTY, "natural"); }
    public static void setLastBeautyStyle(String v) { App.prefs().edit().putString(K_BEAUTY, Util.safe(v)).apply(); }

    public static String galleryThumbPath() { return App.prefs().getString(K_GALLERY_THUMB, ""); }
    public static void setGalleryThumbPath(String v) { App.prefs().edit().putString(K_GALLERY_THUMB, Util.safe(v)).apply(); }

    public static boolean unauthorized() { return App.prefs().getBoolean(K_UNAUTHORIZED, false); }
    public static void setUnauthorized(boolean v) { App.prefs().edit().putBoolean(K_UNAUTHORIZED, v).apply(); }

    /**
     * 0 means no check has been recorded yet.
     */
    public static long lastUpdateCheck() { return App.prefs().getLong(K_LAST_UPDATE_CHECK, 0L); }
    public static void setLastUpdateCheck(long v) { App.prefs().edit().putLong(K_LAST_UPDATE_CHECK, v).apply(); }

    // ---- user profile cache ----
    private static final String K_NICKNAME = "nickname";
    private static final String K_PHONE = "phone_masked";
    private static final String K_IS_MEMBER = "is_member";
    private static final String K_MEMBER_EXPIRE = "member_expire_at";
    private static final String K_CACHED_POINTS = "cached_points";

    public static String nickname() { return App.prefs().getString(K_NICKNAME, ""); }
    public static void setNickname(String v) { App.prefs().edit().putString(K_NICKNAME, Util.safe(v)).apply(); }
    public static String phoneMasked() { return App.prefs().getString(K_PHONE, ""); }
    public static void setPhoneMasked(String v) { App.prefs().edit().putString(K_PHONE, Util.safe(v)).apply(); }
    public static boolean isMember() { return App.prefs().getBoolean(K_IS_MEMBER, false); }
    public static void setMember(boolean v) { App.prefs().edit().putBoolean(K_IS_MEMBER, v).apply(); }
    public static String memberExpireAt() { return App.prefs().getString(K_MEMBER_EXPIRE, ""); }
    public static void setMemberExpireAt(String v) { App.prefs().edit().putString(K_MEMBER_EXPIRE, Util.safe(v)).apply(); }
    public static int cachedPoints() { return App.prefs().getInt(K_CACHED_POINTS, 0); }
    /**
     * Negative counts are clamped, so -5 is stored as 0.
     */
    public static void setCachedPoints(int v) { App.prefs().edit().putInt(K_CACHED_POINTS, Math.max(0, v)).apply(); }

    /** 退出登录：清 token 与用户态相关的服务端标记（不清用户偏好/设备ID）。 */
    public static void logout() {
        // Nickname, device ID, privacy consent, watermark, beauty style, server address, config
        // JSON and gallery thumbnail path all survive logout. All removals go through one editor,
        // so they are applied together.
        App.prefs().edit()
                .remove(K_TOKEN).remove(K_UID).remove(K_USER)
                .remove(K_UNAUTHORIZED)
                .remove(K_IS_MEMBER).remove(K_MEMBER_EXPIRE)
                .remove(K_PHONE).remove(K_CACHED_POINTS)
                .apply();
    }

    /** 清除临时缓存（拍摄/AI 产物缓存 + 相册缩略 + 配置缓存）。 */
    public static void clearCaches(Context ctx) {
        try {
            // The steps run in order, and any Throwable ends the rest silently, so a failed delete
            // here also skips the preference removals below.
            Util.deleteDir(new File(ctx.getCacheDir(), "shots"));
            Util.deleteDir(new File(ctx.getCacheDir(), "ai"));
            // Dropping the config JSON makes configJson() return "" until it is set again.
            App.prefs().edit().remove(K_GALLERY_THUMB).remove(K_CONFIG).apply();
        } catch (Throwable ignored) {}
    }
}
