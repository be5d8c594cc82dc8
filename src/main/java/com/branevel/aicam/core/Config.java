/*
 * Holds the runtime configuration the server sends: feature switches and point prices, realtime
 * frame settings, beauty styles, preset lists, notices and app update info. current() lazily
 * parses the JSON stored by Session. update() parses new JSON, swaps the shared instance and
 * persists the text. syncIfStale() hands a fetch from AiService to App.io and routes the result
 * through update(). parse() always starts from defaults() and overwrites only what the JSON
 * supplies, so a missing or broken payload still yields a usable object.
 */
package com.branevel.aicam.core;

import android.text.TextUtils;
import android.util.Log;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后端下发的运行时配置：ON/OFF 开关、各功能积分售价、实时模式参数、美颜风格、背景/模特预设。
 * 无后端/未配置 AI 时本类给出 Demo 默认值。
 */
public final class Config {
    private static final String TAG = "WN-Config";

    // 功能键
    public static final String TASK_RECOGNIZE = "recognize";
    public static final String TASK_BEAUTIFY = "beautify";
    public static final String TASK_BACKGROUND = "background";
    public static final String TASK_PERSON = "person";
    public static final String TASK_CLOTH = "cloth";
    public static final String TASK_PRODUCT = "product";
    public static final String TASK_VOICE = "voice";

    /**
     * Shared instance, null until current() or update() first runs. It is replaced whole rather
     * than mutated, so a caller holding an older Config keeps seeing its old values.
     */
    private static volatile Config sCurrent;
    /**
     * Set while a fetch is in flight, so further syncIfStale calls return at once instead of
     * starting a second request.
     */
    private static volatile boolean sSyncing;
    /**
     * Starts at 0, so the first syncIfStale always fetches because the elapsed time equals the
     * full clock value. update() sets it, so a direct update also postpones the next sync.
     */
    private static volatile long sLastSyncAt;

    /** 服务端是否已配置 AI（false 即 Demo） */
    public boolean aiReady = false;
    /** 是否开放充值下单 */
    public boolean payEnabled = false;
    /** 支付方式 native | h5，决定 payType() */
    public String payMode = "native";
    public int configVersion = 0;

    public AppCfg app = new AppCfg();
    /**
     * Filled together with featureMap in parse() and defaults(). With duplicate keys, the list
     * keeps every entry while the map keeps only the last one.
     */
    public final List<Feature> features = new ArrayList<>();
    public final Map<String, Feature> featureMap = new HashMap<>();
    public RealtimeCfg realtime = new RealtimeCfg();
    public final List<BeautyStyle> beautyStyles = new ArrayList<>();
    public final List<Preset> backgroundPresets = new ArrayList<>();
    public final List<Preset> personPresets = new ArrayList<>();
    public final List<Preset> clothPresets = new ArrayList<>();
    public final List<Preset> productPresets = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();

    /** 原始配置 JSON（可能包一层 {data:{...}}） */
    public String raw = "";

    /**
     * Private so that instances come only from parse() and defaults().
     */
    private Config() {}

    /** 当前生效配置（懒加载持久化配置，update 后被替换） */
    public static synchronized Config current() {
        // Session's stored text is parsed only once. An empty or unreadable value still gives the
        // built-in defaults.
        if (sCurrent == null) sCurrent = parse(Session.configJson());
        return sCurrent;
    }

    /** 用服务端返回的 data JSON（对象或 {data:{}}）更新并持久化 */
    public static synchronized Config update(String dataJson) {
        Config c = parse(dataJson);
        sCurrent = c;
        // The text is persisted even when parse fell back to defaults. This persisted text is what
        // current() parses whenever sCurrent has not been set yet.
        Session.setConfigJson(dataJson == null ? "" : dataJson);
        sLastSyncAt = System.currentTimeMillis();
        return c;
    }

    /** 支付方式：微信 Native 或 H5 */
    public static String payType() {
        // Any payMode other than h5, in any letter case, maps to wechat_native; this includes
        // unknown values.
        return "h5".equalsIgnoreCase(current().payMode) ? "wechat_h5" : "wechat_native";
    }

    /**
     * 正在同步或距上次同步不足 max(5 秒, minIntervalMs) 时直接回调 onDone；
     * 否则后台拉取配置，仅在更新成功时回调 onDone。
     */
    public static void syncIfStale(long minIntervalMs, final Runnable onDone) {
        if (sSyncing) {
            if (onDone != null) App.ui(onDone);
            return;
        }
        // The wait is never shorter than 5 seconds: minIntervalMs 2000 waits 5000 ms, while 60000
        // waits the full minute. A skipped sync still runs onDone against the current config.
        if (System.currentTimeMillis() - sLastSyncAt < Math.max(5000L, minIntervalMs)) {
            if (onDone != null) App.ui(onDone);
            return;
        }
        // Raised before the work is handed to App.io, so calls arriving meanwhile take the early
        // return.
        sSyncing = true;
        App.io(new Runnable() {
            @Override public void run() {
                boolean updated = false;
                try {
                    // A null, failed or empty response leaves the current config untouched, and
                    // onDone is not run.
                    Api.Resp r = AiService.fetchConfig(4000);
                    if (r != null && r.ok && !TextUtils.isEmpty(r.rawText)) {
                        // The whole response text goes to update(), and parse() unwraps a data
                        // object if one is present.
                        update(r.rawText);
                        updated = true;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "config sync failed: " + t);
                } finally {
                    // Cleared in finally so a thrown exception cannot leave the flag set, which
                    // would make every later call return early.
                    sSyncing = false;
                }
                if (onDone != null && updated) App.ui(onDone);
            }
        });
    }

    public boolean isDemo() { return !aiReady; }

    public Feature feature(String key) { return featureMap.get(key); }

    /** 功能是否开启（默认 true） */
    public boolean enabled(String key) {
        Feature f = featureMap.get(key);
        // A key the server did not list counts as enabled, so leaving a feature out never hides
        // it.
        return f == null ? true : f.enabled;
    }

    /** 功能积分售价（0=免费） */
    public int costOf(String key) {
        Feature f = featureMap.get(key);
        // Missing keys are free, and a negative server cost is floored, e.g. cost -3 gives 0.
        return f == null ? 0 : Math.max(0, f.cost);
    }

    public boolean realtimeOf(String key) {
        Feature f = featureMap.get(key);
        return f != null && f.realtime;
    }

    public BeautyStyle beautyStyle(String key) {
        for (BeautyStyle s : beautyStyles) if (s.key.equals(key)) return s;
        // An unknown key falls back to the first style. The list can be empty when the server
        // array held only non-object entries; in that case a fresh defaults() is built just to
        // take its first style.
        return beautyStyles.isEmpty() ? defaults().beautyStyles.get(0) : beautyStyles.get(0);
    }

    public List<Preset> presetsFor(String mode) {
        if (TASK_BACKGROUND.equals(mode)) return backgroundPresets;
        if (TASK_PERSON.equals(mode)) return personPresets;
        if (TASK_CLOTH.equals(mode)) return clothPresets;
        if (TASK_PRODUCT.equals(mode)) return productPresets;
        // Returns the config's own lists, so a caller that changes them alters this Config. An
        // unknown mode gets a fresh empty list, so findPreset then returns null.
        return new ArrayList<Preset>();
    }

    public Preset findPreset(String mode, String key) {
        for (Preset p : presetsFor(mode)) if (p.key.equals(key)) return p;
        return null;
    }

    /** 按名称（或 key）模糊匹配预设 */
    public Preset findPresetByName(String mode, String nameOrKey) {
        if (TextUtils.isEmpty(nameOrKey)) return null;
        for (Preset p : presetsFor(mode)) {
            // Presets are tried in list order and the first hit wins. A hit is the name contained
            // in the query, the query contained in the name, or the key found case-insensitively
            // in the query, e.g. query "Beach shot" matches key beach.
            if (p.name.contains(nameOrKey) || nameOrKey.contains(p.name)
                    || (p.key != null && nameOrKey.toLowerCase().contains(p.key.toLowerCase()))) {
                return p;
            }
        }
        return null;
    }

    /** 解析 data JSON；缺省字段用内置 Demo 默认值兜底 */
    public static Config parse(String dataJson) {
        // Every parse starts from a new defaults() object, so any section absent from the JSON
        // keeps its built-in value.
        Config c = defaults();
        // Null or empty input returns pure defaults with raw left empty.
        if (TextUtils.isEmpty(dataJson)) return c;
        c.raw = dataJson;
        try {
            JSONObject o = new JSONObject(dataJson);
            // 数据可能包在 data 字段内
            if (o.has("data")) {
                JSONObject inner = o.optJSONObject("data");
                if (inner != null) o = inner;
            }
            // These four fields are always overwritten, so a payload without aiReady puts the
            // config in demo mode.
            c.aiReady = o.optBoolean("aiReady", false);
            c.payEnabled = o.optBoolean("payEnabled", false);
            c.payMode = o.optString("payMode", "native");
            c.configVersion = o.optInt("configVersion", 0);

            // A present app object replaces the default AppCfg. Name, version and the two page
            // links keep their built-in values when absent; the update fields fall back to empty,
            // zero or false.
            JSONObject app = o.optJSONObject("app");
            if (app != null) {
                AppCfg a = new AppCfg();
                a.name = app.optString("name", a.name);
                a.versionName = app.optString("versionName", a.versionName);
                a.versionCode = app.optInt("versionCode", a.versionCode);
                a.apkUrl = app.optString("apkUrl", "");
                a.apkSha256 = app.optString("apkSha256", "");
                a.apkSize = app.optLong("apkSize", 0);
                a.updateNote = app.optString("updateNote", "");
                a.forceUpdate = app.optBoolean("forceUpdate", false);
                a.privacyUrl = app.optString("privacyUrl", a.privacyUrl);
                a.agreementUrl = app.optString("agreementUrl", a.agreementUrl);
                c.app = a;
            }

            JSONArray fs = o.optJSONArray("features");
            // An empty or absent array keeps the seven default features. A non-empty array
            // replaces them entirely, so any feature it leaves out falls under the lenient rules
            // of enabled() and costOf().
            if (fs != null && fs.length() > 0) {
                c.features.clear();
                c.featureMap.clear();
                for (int i = 0; i < fs.length(); i++) {
                    JSONObject f = fs.optJSONObject(i);
                    if (f == null) continue;
                    Feature ft = new Feature();
                    ft.key = f.optString("key", "");
                    ft.name = f.optString("name", ft.key);
                    ft.enabled = f.optBoolean("enabled", true);
                    ft.cost = f.optInt("cost", 0);
                    ft.hasRealtime = f.has("realtime");
                    ft.realtime = f.optBoolean("realtime", false);
                    c.features.add(ft);
                    c.featureMap.put(ft.key, ft);
                }
            }

            JSONArray bs = o.optJSONArray("beautyStyles");
            if (bs != null && bs.length() > 0) {
                c.beautyStyles.clear();
                for (int i = 0; i < bs.length(); i++) {
                    JSONObject s = bs.optJSONObject(i);
                    if (s == null) continue;
                    BeautyStyle st = new BeautyStyle();
                    // A missing key falls back to the entry's index, e.g. the third entry becomes
                    // style2; the name falls back to the key.
                    st.key = s.optString("key", "style" + i);
                    st.name = s.optString("name", st.key);
                    st.cost = s.optInt("cost", 0);
                    JSONObject p = s.optJSONObject("params");
                    if (p != null) {
                        // Params absent from the object keep the BeautyStyle field defaults, which
                        // equal the natural style.
                        st.smooth = (float) p.optDouble("smooth", st.smooth);
                        st.whiten = (float) p.optDouble("whiten", st.whiten);
                        st.rosy = (float) p.optDouble("rosy", st.rosy);
                        st.contrast = (float) p.optDouble("contrast", st.contrast);
                        st.saturate = (float) p.optDouble("saturate", st.saturate);
                        st.vignette = (float) p.optDouble("vignette", st.vignette);
                    }
                    c.beautyStyles.add(st);
                }
            }

            readPresets(o.optJSONArray("backgroundPresets"), c.backgroundPresets);
            readPresets(o.optJSONArray("personPresets"), c.personPresets);
            readPresets(o.optJSONArray("clothPresets"), c.clothPresets);
            readPresets(o.optJSONArray("productPresets"), c.productPresets);

            JSONObject rt = o.optJSONObject("realtime");
            if (rt != null) {
                // maxFps and frameMaxEdge go through Util.clamp with bounds 1..10 and 160..720,
                // while ttlSeconds and costPer10Frames are taken without bounds.
                c.realtime.maxFps = Util.clamp(rt.optInt("maxFps", 2), 1, 10);
                c.realtime.frameMaxEdge = Util.clamp(rt.optInt("frameMaxEdge", 480), 160, 720);
                c.realtime.ttlSeconds = rt.optInt("ttlSeconds", 120);
                c.realtime.costPer10Frames = rt.optInt("costPer10Frames", 1);
            }

            JSONArray ns = o.optJSONArray("notices");
            // Unlike the other arrays, a present but empty notices array still clears the list.
            if (ns != null) {
                c.notices.clear();
                for (int i = 0; i < ns.length(); i++) {
                    JSONObject n = ns.optJSONObject(i);
                    if (n == null) continue;
                    Notice no = new Notice();
                    no.id = n.optLong("id", i);
                    no.title = n.optString("title", "");
                    no.body = n.optString("body", "");
                    // Entries with an empty body are dropped, and a missing id defaults to the
                    // entry's index.
                    if (!TextUtils.isEmpty(no.body)) c.notices.add(no);
                }
            }
        } catch (Throwable t) {
            // The partly filled object is still returned, so fields read before the error keep the
            // server values and the rest keep defaults.
            Log.w(TAG, "parse config failed, use defaults: " + t);
        }
        return c;
    }

    private static void readPresets(JSONArray arr, List<Preset> out) {
        // Null or empty arrays leave the default presets in place. Missing keys fall back to the
        // index, e.g. p0, and missing names fall back to the key.
        if (arr == null || arr.length() == 0) return;
        out.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null) continue;
            Preset pr = new Preset();
            pr.key = p.optString("key", "p" + i);
            pr.name = p.optString("name", pr.key);
            pr.imageUrl = p.optString("imageUrl", "");
            pr.previewUrl = p.optString("previewUrl", "");
            pr.color = p.optString("color", "");
            out.add(pr);
        }
    }

    /** 内置 Demo 默认配置 */
    private static Config defaults() {
        Config c = new Config();
        c.aiReady = false;
        c.payEnabled = false;
        String[][] feats = {
                {TASK_RECOGNIZE, "AI识万物", "2"}, {TASK_BEAUTIFY, "美颜", "0"},
                {TASK_BACKGROUND, "换背景", "3"}, {TASK_PERSON, "换人物", "5"},
                {TASK_CLOTH, "换装", "5"}, {TASK_PRODUCT, "换产品", "4"},
                {TASK_VOICE, "语音指令", "0"}
        };
        // Index-aligned with feats: recognize and voice are off, and the five image features are
        // on. realtime and hasRealtime both get the same value.
        boolean[] rt = {false, true, true, true, true, true, false};
        for (int i = 0; i < feats.length; i++) {
            Feature f = new Feature();
            f.key = feats[i][0];
            f.name = feats[i][1];
            f.enabled = true;
            // Costs are kept as strings in the table and parsed here, so each entry must hold a
            // plain integer.
            f.cost = Integer.parseInt(feats[i][2]);
            f.realtime = rt[i];
            f.hasRealtime = rt[i];
            c.features.add(f);
            c.featureMap.put(f.key, f);
        }
        c.beautyStyles.add(new BeautyStyle("natural", "自然", 0.35f, 0.2f, 0.12f, 0.05f, 0.02f, 0f));
        c.beautyStyles.add(new BeautyStyle("white", "白皙", 0.3f, 0.55f, 0.1f, 0.06f, 0.03f, 0f));
        c.beautyStyles.add(new BeautyStyle("pink", "粉嫩", 0.45f, 0.35f, 0.3f, 0.04f, 0.08f, 0f));
        c.beautyStyles.add(new BeautyStyle("texture", "质感", 0.15f, 0.1f, 0.05f, 0.18f, 0.1f, 0f));
        c.beautyStyles.add(new BeautyStyle("cold", "冷白", 0.25f, 0.45f, 0f, 0.1f, -0.05f, 0f));
        c.beautyStyles.add(new BeautyStyle("hk", "港风", 0.5f, 0.2f, 0.1f, 0.2f, 0.15f, 0.25f));
        c.beautyStyles.add(new BeautyStyle("vigor", "元气", 0.35f, 0.3f, 0.2f, 0.1f, 0.1f, 0f));
        BeautyStyle film = new BeautyStyle("film", "胶片", 0.2f, 0.15f, 0.05f, 0.12f, -0.1f, 0.2f);
        film.cost = 0;
        c.beautyStyles.add(film);

        c.backgroundPresets.add(new Preset("studio", "影棚", "", "#1B1F2A"));
        c.backgroundPresets.add(new Preset("beach", "海边", "", "#2A7F9E"));
        c.backgroundPresets.add(new Preset("city", "城市夜景", "", "#1A2338"));
        c.backgroundPresets.add(new Preset("white", "纯白", "", "#F2F4F8"));
        c.backgroundPresets.add(new Preset("sunset", "日落", "", "#8A4A32"));
        c.backgroundPresets.add(new Preset("forest", "森林", "", "#1D3B2A"));
        c.backgroundPresets.add(new Preset("cafe", "咖啡厅", "", "#3B2B22"));
        c.backgroundPresets.add(new Preset("snow", "雪景", "", "#C8D6E5"));

        c.personPresets.add(new Preset("idol_f", "时尚女模", "", ""));
        c.personPresets.add(new Preset("idol_m", "都市男模", "", ""));
        c.personPresets.add(new Preset("guofeng", "国风写真", "", ""));
        c.personPresets.add(new Preset("anime", "二次元", "", ""));

        c.clothPresets.add(new Preset("suit", "商务西装", "", ""));
        c.clothPresets.add(new Preset("hanfu", "国风汉服", "", ""));
        c.clothPresets.add(new Preset("uniform", "青春校服", "", ""));
        c.clothPresets.add(new Preset("wedding", "婚纱礼服", "", ""));

        c.productPresets.add(new Preset("phone", "新款手机", "", ""));
        c.productPresets.add(new Preset("lipstick", "口红", "", ""));
        c.productPresets.add(new Preset("drink", "饮料", "", ""));
        c.productPresets.add(new Preset("shoes", "球鞋", "", ""));
        return c;
    }

    /**
     * Falls back to the built-in name when the server sent an empty one.
     */
    public String appName() { return TextUtils.isEmpty(app.name) ? "万能AI相机" : app.name; }

    /* ---------------- 数据结构 ---------------- */
    public static final class AppCfg {
        public String name = "万能AI相机";
        public String versionName = "1.0.1";
        public int versionCode = 2;
        public String apkUrl = "";
        public String apkSha256 = "";
        public long apkSize = 0;
        public String updateNote = "";
        public boolean forceUpdate = false;
        public String privacyUrl = "https://app.example/privacy.html";
        public String agreementUrl = "https://app.example/agreement.html";
    }

    public static final class Feature {
        public String key = "";
        public String name = "";
        public boolean enabled = true;
        public int cost = 0;
        public boolean realtime = false;
        public boolean hasRealtime = false;
    }

    public static final class RealtimeCfg {
        public int maxFps = 2;
        public int frameMaxEdge = 480;
        public int ttlSeconds = 120;
        public int costPer10Frames = 1;
    }

    public static class BeautyStyle {
        public String key = "natural";
        public String name = "自然";
        public float smooth = 0.35f;
        public float whiten = 0.2f;
        public float rosy = 0.12f;
        public float contrast = 0.05f;
        public float saturate = 0.02f;
        public float vignette = 0f;
        public int cost = 0;

        public BeautyStyle() {}
        /**
         * Positional order is smooth, whiten, rosy, contrast, saturate, vignette. Cost is not a
         * parameter and stays 0.
         */
        public BeautyStyle(String k, String n, float s, float w, float r, float c, float sa, float v) {
            key = k; name = n; smooth = s; whiten = w; rosy = r; contrast = c; saturate = sa; vignette = v;
        }
        /**
         * Unlike the constructor, copy also carries cost across.
         */
        public BeautyStyle copy() {
            BeautyStyle b = new BeautyStyle(key, name, smooth, whiten, rosy, contrast, saturate, vignette);
            b.cost = cost; return b;
        }
        /** 按强度比例缩放（0~2 倍） */
        public BeautyStyle scaled(float ratio) {
            float r = Util.clamp(ratio, 0f, 2f);
            // Every numeric parameter is multiplied by the same bounded ratio, e.g. ratio 1.5
            // turns smooth 0.35 into 0.525 and a vignette of 0 stays 0.
            return new BeautyStyle(key, name, smooth * r, whiten * r, rosy * r, contrast * r, saturate * r, vignette * r);
        }
    }

    public static final class Preset {
        public String key = "";
        public String name = "";
        public String imageUrl = "";
        public String previewUrl = "";
        public String color = "";
        public Preset() {}
        public Preset(String k, String n, String color) { this.key = k; this.name = n; this.color = color; }
        /**
         * The four-argument form stores the URL as previewUrl, not imageUrl.
         */
        public Preset(String k, String n, String url, String color) { this.key = k; this.name = n; this.previewUrl = url; this.color = color; }
        /**
         * imageUrl wins when set. The built-in presets have both URLs empty, so for them this
         * returns an empty string and callers must rely on color.
         */
        public String visualUrl() { return !TextUtils.isEmpty(imageUrl) ? imageUrl : previewUrl; }
    }

    public static final class Notice {
        public long id;
        public String title = "";
        public String body = "";
    }
}
