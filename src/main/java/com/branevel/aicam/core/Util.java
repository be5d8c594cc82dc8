/*
 * Small static helpers shared by every screen: dp/sp conversion, clamping, null-safe strings,
 * bitmap decoding, scaling, rotation and encoding, cache files, time formatting, window insets and
 * device facts. None of them throws to its caller: failures give null, "" or a no-op. Theme and
 * ImageUtil delegate to these helpers, so nothing here calls back into them.
 */
package com.branevel.aicam.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.branevel.aicam.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * 通用工具方法。
 */
public final class Util {

    /**
     * The private constructor means the class is never instantiated; every member is static.
     */
    private Util() {}

    // ---------- 尺寸 ----------

    /** dp 转 px（四舍五入）。 */
    public static int dp(float dp) {
        // Uses the app's density when App.get() is non-null, otherwise the system resources, so
        // conversion works before the app object exists. Example: 16 at density 2.75 gives 44
        // after rounding.
        float density = App.get() != null ? App.density()
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** sp 转 px（跟随系统字体缩放）。 */
    public static int sp(float sp) {
        // Same fallback as dp; COMPLEX_UNIT_SP scales by the metrics' font-aware density, so a
        // larger system font gives more pixels.
        android.util.DisplayMetrics dm = App.get() != null ? App.res().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm));
    }

    /**
     * Math.max is applied last, so when min exceeds max the result is min. Example: clamp(150, 1,
     * 100) gives 100.
     */
    public static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    public static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    // ---------- 字符串 ----------

    /** null 转 ""，其余原样返回（不 trim）。 */
    public static String safe(String s) { return s == null ? "" : s; }

    /**
     * True for null or zero length; text of only spaces counts as not empty.
     */
    public static boolean isEmpty(CharSequence s) { return TextUtils.isEmpty(s); }

    /**
     * A random UUID in its 36-character dashed form.
     */
    public static String uuid() { return UUID.randomUUID().toString(); }

    /** 可用于文件名的时间戳（毫秒精度）。 */
    public static String nowStamp() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it uses
        // the device's default time zone.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
    }

    /** 服务端时间转为 "yyyy-MM-dd HH:mm"；空返回 ""，无法解析时原样返回。 */
    public static String formatTime(String time) {
        // Null or blank input gives ""; other text that cannot be parsed falls through and is
        // returned trimmed.
        if (time == null || time.trim().isEmpty()) return "";
        String t = time.trim();
        try {
            // Text of exactly 10 or 13 digits is read as epoch seconds or milliseconds; a 10-digit
            // value is multiplied by 1000 first.
            if (t.matches("\\d{10}|\\d{13}")) {
                long v = Long.parseLong(t);
                if (t.length() == 10) v *= 1000L;
                return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(v));
            }
            // ISO 'T' becomes a space, and any dot followed by digits is removed, so
            // "10:30:15.123" becomes "10:30:15".
            String s = t.replace('T', ' ').replaceAll("\\.\\d+", "");
            String zone = null;
            // A trailing Z is UTC, written as "+0000" so it can be joined to "GMT" below.
            if (s.endsWith("Z")) {
                zone = "+0000";
                s = s.substring(0, s.length() - 1);
            } else if (s.matches(".*\\d[+-]\\d{2}:?\\d{2}$") && s.length() > 10) {
                zone = s.substring(s.length() - (s.charAt(s.length() - 3) == ':' ? 6 : 5)).replace(":", "");
                s = s.substring(0, s.length() - (s.charAt(s.length() - 3) == ':' ? 6 : 5));
            }
            // This trim removes a space that separated the cut offset, as in "10:30 +0800".
            s = s.trim();
            // Patterns are tried from longest to shortest. With strict parsing and the full-length
            // check below, each text fits only the pattern that covers it exactly.
            String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
            for (String p : patterns) {
                SimpleDateFormat in = new SimpleDateFormat(p, Locale.CHINA);
                in.setLenient(false);
                // With an offset, the text is read in that zone and then printed in the device
                // zone. Without one, both steps use the device zone.
                if (zone != null) in.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = in.parse(s, pos);
                // parse with a ParsePosition returns null instead of throwing. Requiring the index
                // to reach the end rejects a prefix match, such as the date-only pattern on text
                // that also has a time.
                if (d == null || pos.getIndex() != s.length()) continue;
                // Date-only input (pattern length 10) stays date-only. The seconds and minutes
                // patterns both print to the minute.
                String out = p.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm";
                return new SimpleDateFormat(out, Locale.CHINA).format(d);
            }
        } catch (Throwable ignored) {}
        return t;
    }

    /** "#RRGGBB" 解析为颜色，失败返回 fallback。 */
    public static int color(String hex, int fallback) {
        if (hex == null || hex.trim().isEmpty()) return fallback;
        String s = hex.trim();
        // Six or eight hex digits without '#' get one added; parseColor reads eight digits as
        // alpha first. Any other text goes to parseColor unchanged.
        if (!s.startsWith("#") && s.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) s = "#" + s;
        try { return Color.parseColor(s); } catch (Throwable e) { return fallback; }
    }

    /** 替换颜色的透明度（0..1）。 */
    public static int alphaColor(int color, float alpha) {
        // Alpha is clamped and scaled: 0.5 gives round(127.5) = 128, that is 0x80, in the top
        // byte. The colour's own alpha byte is masked away.
        return (Math.round(clamp(alpha, 0f, 1f) * 255) << 24) | (color & 0x00FFFFFF);
    }

    // ---------- Bitmap ----------

    public static void recycleBitmap(Bitmap b) {
        if (b == null || b.isRecycled()) return;
        try { b.recycle(); } catch (Throwable ignored) {}
    }

    /** 等比缩放到长边不超过 maxEdge；无需缩放或失败时返回原图，从不回收输入。 */
    public static Bitmap scaleToMaxEdge(Bitmap src, int maxEdge) {
        if (src == null) return null;
        try {
            int w = src.getWidth(), h = src.getHeight();
            int edge = Math.max(w, h);
            // A maxEdge of zero or less means no limit.
            if (maxEdge <= 0 || edge <= maxEdge) return src;
            // Example: 4000×3000 with maxEdge 1024 gives s = 0.256 and a 1024×768 result.
            float s = maxEdge / (float) edge;
            // Math.max(1, …) keeps a very thin image from rounding a side down to 0.
            return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * s)),
                    Math.max(1, Math.round(h * s)), true);
        } catch (Throwable e) {
            return src;
        }
    }

    /** 缩放并居中裁剪为 w×h；尺寸已相同时返回原图，从不回收输入，失败返回 null。 */
    public static Bitmap centerCropScale(Bitmap src, int w, int h) {
        if (src == null || src.isRecycled() || w <= 0 || h <= 0) return null;
        try {
            int sw = src.getWidth(), sh = src.getHeight();
            if (sw == w && sh == h) return src;
            // The larger ratio makes the scaled source cover both target sides; the overflow is
            // centred and cut off. Example: 400×300 into 100×100 gives s = 1/3, a width of about
            // 133.3, and an x shift of about -16.7.
            float s = Math.max(w / (float) sw, h / (float) sh);
            Matrix m = new Matrix();
            m.postScale(s, s);
            m.postTranslate((w - sw * s) / 2f, (h - sh * s) / 2f);
            // The output is ARGB_8888 whatever the source config; the filter flag smooths the
            // scaling.
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
            return out;
        } catch (Throwable e) {
            return null;
        }
    }

    /** 旋转；产生新图时回收输入，0 度或失败时返回原图。 */
    public static Bitmap rotate(Bitmap bmp, int degrees) {
        if (bmp == null) return null;
        // Any int, negative included, is brought into 0..359: -90 becomes 270.
        int d = ((degrees % 360) + 360) % 360;
        if (d == 0) return bmp;
        try {
            Matrix m = new Matrix();
            m.postRotate(d);
            // createBitmap may return the same instance, hence the identity check before
            // recycling. Callers must keep only the returned bitmap.
            Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            if (out != bmp) recycleBitmap(bmp);
            return out;
        } catch (Throwable e) {
            return bmp;
        }
    }

    /** 按长边限制解码字节（不处理 EXIF）。 */
    public static Bitmap decodeBytes(byte[] data, int maxEdge) {
        if (data == null || data.length == 0) return null;
        try {
            BitmapFactory.Options b = new BitmapFactory.Options();
            // The first pass reads only the bounds, without pixels. sampled then picks a
            // power-of-two inSampleSize, and fit scales the decoded image down to exactly maxEdge.
            b.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, b);
            BitmapFactory.Options opt = sampled(b, maxEdge);
            // An undecodable array decodes to null, which scaleToMaxEdge passes through, so null
            // is returned.
            return fit(BitmapFactory.decodeByteArray(data, 0, data.length, opt), maxEdge);
        } catch (Throwable e) {
            return null;
        }
    }

    /** 按长边限制解码文件（不处理 EXIF）。 */
    public static Bitmap decodeFile(String path, int maxEdge) {
        // A missing file returns null before any decoding is attempted.
        if (isEmpty(path) || !new File(path).exists()) return null;
        try {
            BitmapFactory.Options b = new BitmapFactory.Options();
            b.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, b);
            BitmapFactory.Options opt = sampled(b, maxEdge);
            return fit(BitmapFactory.decodeFile(path, opt), maxEdge);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Base64（可带 data: 前缀）解码为图片，失败返回 null。 */
    public static Bitmap decodeBase64(String b64, int maxEdge) {
        if (isEmpty(b64)) return null;
        try {
            String s = b64;
            int comma = s.indexOf(',');
            // A "data:" prefix is removed up to the first comma; plain Base64 passes unchanged.
            // Invalid Base64 throws and is caught below.
            if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
            return decodeBytes(Base64.decode(s, Base64.DEFAULT), maxEdge);
        } catch (Throwable e) {
            return null;
        }
    }

    private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int maxEdge) {
        int sample = 1;
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        // The sample doubles while the sampled long edge exceeds twice maxEdge. Example: a long
        // edge of 4000 with maxEdge 1024 stops at sample 2 (2000), and fit then scales to 1024.
        // Bounds that failed to read leave the long edge at or below 0, so the sample stays 1.
        if (maxEdge > 0) while (longEdge > 0 && longEdge / sample > maxEdge * 2) sample *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return opt;
    }

    private static Bitmap fit(Bitmap bmp, int maxEdge) {
        Bitmap out = scaleToMaxEdge(bmp, maxEdge);
        // The intermediate decoded bitmap belongs to this class, so it is recycled when scaling
        // produced a new one.
        if (out != bmp) recycleBitmap(bmp);
        return out;
    }

    /** JPEG 压缩后转 Base64（NO_WRAP），不回收输入；失败返回 ""。 */
    public static String bitmapToBase64Jpeg(Bitmap bmp, int maxEdge, int quality) {
        if (bmp == null || bmp.isRecycled()) return "";
        Bitmap scaled = null;
        try {
            scaled = scaleToMaxEdge(bmp, maxEdge);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality is clamped to 1..100 before compression.
            scaled.compress(Bitmap.CompressFormat.JPEG, clamp(quality, 1, 100), bos);
            return toBase64(bos.toByteArray());
        } catch (Throwable e) {
            return "";
        } finally {
            // Only a scaled copy is recycled. When no scaling happened, scaled is the caller's
            // bitmap and is left alone.
            if (scaled != bmp) recycleBitmap(scaled);
        }
    }

    public static String toBase64(byte[] data) {
        if (data == null || data.length == 0) return "";
        // NO_WRAP gives a single line with no newlines.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // ---------- 文件 ----------

    /** 保存到 cacheDir/shots/<name>.jpg，返回绝对路径（失败返回 null），不回收输入。 */
    public static String saveCacheBitmap(Bitmap bmp, String name, int quality) {
        if (bmp == null || bmp.isRecycled()) return null;
        try {
            File dir = new File(App.ctx().getCacheDir(), "shots");
            // The result of mkdirs is ignored. If the directory is missing, FileOutputStream
            // throws and the catch returns null. A file of the same name is overwritten.
            dir.mkdirs();
            File file = new File(dir, name + ".jpg");
            FileOutputStream os = new FileOutputStream(file);
            try {
                // A false from compress returns null; the finally still closes the stream.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, clamp(quality, 1, 100), os)) return null;
            } finally {
                os.close();
            }
            return file.getAbsolutePath();
        } catch (Throwable e) {
            return null;
        }
    }

    /** 递归删除目录（含自身），不抛异常。 */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) return;
        try {
            File[] children = dir.listFiles();
            // Children go first because File.delete removes only empty directories. listFiles is
            // null for a plain file, which ends the recursion there.
            if (children != null) for (File c : children) deleteDir(c);
            dir.delete();
        } catch (Throwable ignored) {}
    }

    // ---------- 系统 ----------

    /** 用外部浏览器打开链接。 */
    public static void openBrowser(Context ctx, String url) {
        if (ctx == null || isEmpty(url)) { App.toast("无法打开链接"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. A
            // missing handler throws and lands in the toast below.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable e) {
            App.toast("无法打开链接");
        }
    }

    /** 状态栏与导航栏透明，内容铺到系统栏下方（配合 safeTop/safeBottom）。 */
    public static void setTranslucentStatus(Window w) {
        if (w == null) return;
        try {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Bar colours take effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
            // translucent flags cleared.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(0x00000000);
            w.setNavigationBarColor(0x00000000);
            // API 30 and up use setDecorFitsSystemWindows. Older versions get the same
            // edge-to-edge layout from system UI flags.
            if (Build.VERSION.SDK_INT >= 30) {
                w.setDecorFitsSystemWindows(false);
            } else {
                w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        } catch (Throwable ignored) {}
    }

    /** 顶部安全区（状态栏高度）。 */
    public static int safeTop(View v) { return inset(v, true); }

    /** 底部安全区（导航栏高度）。 */
    public static int safeBottom(View v) { return inset(v, false); }

    private static int inset(View v, boolean top) {
        try {
            // Live insets are read only from an attached view; otherwise the platform dimension
            // resource below is used.
            WindowInsets wi = v != null && v.isAttachedToWindow() ? v.getRootWindowInsets() : null;
            if (wi != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    android.graphics.Insets in = wi.getInsets(WindowInsets.Type.systemBars());
                    return top ? in.top : in.bottom;
                }
                return top ? wi.getSystemWindowInsetTop() : wi.getSystemWindowInsetBottom();
            }
            android.content.res.Resources r = App.res();
            int id = r.getIdentifier(top ? "status_bar_height" : "navigation_bar_height", "dimen", "android");
            // An identifier of 0 means the resource was not found, which gives 0.
            return id > 0 ? r.getDimensionPixelSize(id) : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    /** 网络是否可用（检查本身失败时视为可用）。 */
    public static boolean isNetworkAvailable() {
        // Any exception, a missing service included, counts as available, as the method's doc
        // states.
        try {
            ConnectivityManager cm = (ConnectivityManager) App.ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                // When capabilities exist they decide; otherwise the older NetworkInfo path
                // decides.
                if (caps != null) return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return true;
        }
    }

    public static String osVersion() {
        // The format is "Android <release> (API <level>)".
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String deviceModel() {
        String maker = safe(Build.MANUFACTURER), model = safe(Build.MODEL);
        // A case-insensitive prefix check stops the maker from being repeated. An empty maker
        // always matches, so only the model is returned.
        if (model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT))) return model;
        return (maker + " " + model).trim();
    }

    /** 本机匿名设备 ID，首次生成后保存在 Session。 */
    public static synchronized String deviceId() {
        // The method is synchronized, so two first calls cannot each create and store a different
        // ID; once stored, the Session value wins on every later call.
        String id = Session.deviceId();
        if (!isEmpty(id)) return id;
        try {
            // A read failure leaves id unchanged, so the check below replaces it.
            id = Settings.Secure.getString(App.ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {}
        // An empty ID or the one listed value is replaced by a random UUID with its dashes
        // removed, 32 hex characters.
        if (isEmpty(id) || "9774d56d682e549c".equals(id)) id = UUID.randomUUID().toString().replace("-", "");
        Session.setDeviceId(id);
        return id;
    }
}
