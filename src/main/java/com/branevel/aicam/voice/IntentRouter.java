/*
 * Routes one recognised voice sentence either to a local command or to the server's semantic
 * parser, and turns the outcome into Host callbacks plus a spoken reply. handle() first tries the
 * ordered regex rules in handleLocal(). If none fires, askServer() sends the text to
 * AiService.voice and later passes the parsed intent to executeServer(). Both paths end in
 * reply(), which shows the text through the Host and speaks it through VoiceController. The only
 * state kept between calls is currentHint, which is set when a local beauty command runs.
 */
package com.branevel.aicam.voice;

import android.text.TextUtils;
import android.util.Log;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 把一句语音识别文本归到「本地指令」或「发给 /voice 做语义理解」。
 *
 * 两阶段：
 *  1. handle(text)：先本地正则匹配。命中强指令（停止录像/开始录像/切换摄像头/缩放/闪光灯/
 *     拍照/积分/会员/美颜/明确换背景… 以及按「任务语境」命中的强词）→ 立即执行并回调 onReply。
 *  2. 命中不到 → 不本地乱答，交给服务端 /voice 语义解析，服务端给出 intent + params + reply，
 *     本端据此执行并回调 onReply。
 */
public class IntentRouter {
    private static final String TAG = "WN-Intent";

    /**
     * Callbacks the router drives. The router only requests actions; the implementer performs them
     * and owns the camera state.
     */
    public interface Host {
        void onReply(String text);                       // 给用户的可读反馈（会被语音播报）
        void onModeRequested(String mode);               // video / photo / recognize
        void onToggleRecordRequested();
        void onSwitchCameraRequested();
        void onFlashRequested(boolean on);
        void onShutterRequested();
        void onZoomRequested(float zoom);
        void onBeautyRequested(String styleKey, String name);
        void onPresetRequested(String category, String key, String name, String userPrompt);
        void onOpenPointsRequested();
        void onOpenMembershipRequested();
        void onAskRequested(String question);            // 用户的问题，尚无现成答案
        void onAskAnswer(String question, String answer); // 服务端像大模型一样直接答的开放性问句：不进输入框
        void onExitRequested();
    }

    private final Host host;
    /**
     * May be null; reply() then only calls host.onReply and speaks nothing.
     */
    private final VoiceController voice;

    /**
     * Filled once by the constructor. The list order is the match priority because handleLocal
     * stops at the first rule whose pattern is found.
     */
    private final List<Rule> rules = new ArrayList<>();
    /**
     * Written only by the local beauty branch, never cleared in this class.
     */
    private String currentHint = ""; // "beautify" / "" —— 当前任务语境

    public IntentRouter(Host host, VoiceController voice) {
        this.host = host;
        this.voice = voice;
        buildRules();
    }

    /**
     * One keyword rule. handleLocal dispatches on intent for command rules and on task for the
     * preset categories.
     */
    private static final class Rule {
        String intent; // 指令名
        String task;   // 任务语境：beautify/background/person/cloth/product，或 null
        Pattern pattern;
        Rule(String intent, String task, String regex) {
            this.intent = intent;
            this.task = task;
            this.pattern = Pattern.compile(regex);
        }
    }

    /**
     * Order is significant, since the first match wins. "停止录像" also contains "录像", but video_stop
     * is added before video_record, so it stops rather than starts recording; the two mode rules
     * come before video_record and shutter, and the preset rules before beauty, for the same reason.
     */
    private void buildRules() {
        // ===== 强指令：本地立即执行（不走 /voice）=====
        rules.add(new Rule("video_stop", null, "停止录像|停止录制|结束录像|别录了|停止拍摄"));
        rules.add(new Rule("mode_video", null, "录像模式|切换到录像"));
        rules.add(new Rule("mode_photo", null, "拍照模式|切换到拍照"));
        rules.add(new Rule("video_record", null, "开始录像|开始录制|录一段|录像|录制视频"));
        rules.add(new Rule("switch_camera", null, "切换摄像头|切换相机|换个摄像头|前置|后置|自拍|翻转镜头"));
        rules.add(new Rule("flash_on", null, "打开闪光灯|开闪光灯|闪光灯打开|闪光灯开|补光"));
        rules.add(new Rule("flash_off", null, "关闭闪光灯|关闪光灯|闪光灯关闭|闪光灯关"));
        rules.add(new Rule("shutter", null, "拍照|拍一张|拍张|拍个照|拍一下|咔嚓|快门"));
        rules.add(new Rule("open_points", null, "积分|充值|余额|积分中心"));
        rules.add(new Rule("open_membership", null, "开通会员|会员|vip|VIP"));

        // 缩放（先于预设匹配）
        rules.add(new Rule("zoom", null, "放大|拉近|缩小|拉远|[1-9]\\s*[xX倍]"));

        // 识物
        rules.add(new Rule("recognize", null, "识物|识别一下|识别这个|识别它|看看这是|这是什么|什么东西|识万物|帮我看看"));

        // ===== 任务语境预设（本地直接选预设）=====
        rules.add(new Rule("background", "background", "换背景|背景换成|换个背景|换一个背景|背景"));
        rules.add(new Rule("person", "person", "换人物|换人|换个模特|人物换成|换一下人"));
        rules.add(new Rule("cloth", "cloth", "换装|换衣服|换套衣服|服装|衣服"));
        rules.add(new Rule("product", "product", "换产品|产品|商品|手上的东西"));

        // 美颜：命中风格名则直接选，否则沿用上次风格
        rules.add(new Rule("beauty", "beautify", "美颜|美白|磨皮|变好看|自然一点|白皙|粉嫩|质感|冷白|港风|元气|胶片"));

        // ===== 退出 / 提问 =====
        rules.add(new Rule("exit", null, "退出|关闭相机|再见"));
        rules.add(new Rule("ask", null, "问一下|帮我查|帮我问|告诉我"));
    }

    /**
     * Entry point for each recognised sentence. It never reaches the server when a local rule
     * matches.
     */
    public void handle(final String text) {
        // Util.safe guards against null before trim. Blank or whitespace-only text is dropped
        // without any reply.
        String t = Util.safe(text).trim();
        if (t.length() == 0) return;

        // 1) 先本地正则能立即执行的强指令（停止录像/开关闪光灯/拍照/切镜头等）直接干完。
        if (handleLocal(t)) return;

        // 2) 其余一律发给 /voice 做语义理解：开放性问句("/voice 能干啥"类)服务端会像大模型一样
        // 直接给出 reply 并播报；换背景等操作服务端也会回 presetKey/intent。
        askServer(t);
    }

    /**
     * AiService.voice is called inside the runnable given to App.io. The result is then handled
     * inside a runnable given to App.ui, so every Host callback on this path comes from that
     * second runnable. The original text is captured so executeServer can reuse it for style
     * lookup and questions.
     */
    private void askServer(final String text) {
        App.io(new Runnable() {
            @Override public void run() {
                final AiResult r = AiService.voice(text, "camera");
                App.ui(new Runnable() {
                    @Override public void run() {
                        // Three outcomes: a usable VoiceData result, a not-configured state that
                        // gets a fixed hint naming local commands, or an error whose text is
                        // spoken.
                        if (r.ok && r.data != null) {
                            executeServer(text, (AiResult.VoiceData) r.data);
                        } else if (r.isAiNotConfigured()) {
                            reply("演示模式下语音语义解析不可用，试试直接说“换背景/拍照/切换摄像头”", true);
                        } else {
                            reply(r.errorText(), true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps the server's intent string to Host calls, then speaks the server reply if there is one.
     * Unlisted intents trigger no action but still speak rep.
     */
    private void executeServer(String text, AiResult.VoiceData vd) {
        String intent = Util.safe(vd.intent);
        JSONObject p = vd.params;
        // Missing params yield empty strings, so later lookups get "" rather than null.
        String presetKey = p == null ? "" : p.optString("presetKey", "");
        // Reads "styleKey" first and falls back to "style", then to "".
        String styleKey = p == null ? "" : p.optString("styleKey", p.optString("style", ""));
        String prompt = p == null ? "" : p.optString("prompt", "");

        // 服务端的 reply 是给用户看的话，会被语音播报。
        String rep = Util.isEmpty(vd.reply) ? "" : vd.reply;

        if ("recognize".equals(intent)) {
            host.onModeRequested("recognize");
        } else if ("beauty_style".equals(intent)) {
            // With no style key from the server, the style is searched by name or key inside the
            // user's own sentence.
            Config.BeautyStyle st = styleKey.length() > 0
                    ? findStyle(styleKey)
                    : findStyleByName(text);
            // Last fallback is the first configured style, or "natural" when the list is empty.
            if (st == null) st = Config.current().beautyStyle(
                    Config.current().beautyStyles.isEmpty() ? "natural" : Config.current().beautyStyles.get(0).key);
            host.onBeautyRequested(st.key, st.name);
        } else if ("set_background".equals(intent)) {
            // nameOf falls back to the raw presetKey, which may be "", when the preset is not
            // found.
            host.onPresetRequested("background", presetKey, nameOf("background", presetKey), prompt);
        } else if ("set_person".equals(intent)) {
            host.onPresetRequested("person", presetKey, nameOf("person", presetKey), prompt);
        } else if ("set_cloth".equals(intent)) {
            host.onPresetRequested("cloth", presetKey, nameOf("cloth", presetKey), prompt);
        } else if ("set_product".equals(intent)) {
            host.onPresetRequested("product", presetKey, nameOf("product", presetKey), prompt);
        } else if ("shutter".equals(intent)) {
            // 语音说“拍吧”等 → 服务端理解为 shutter：切到拍照模式后真正拍下来。
            // Photo mode is requested before the shutter, so a shot is taken even from video or
            // recognize mode; after a beauty command the beauty mode stays.
            if (!"beautify".equals(currentHint)) {
                host.onModeRequested("photo");
            }
            host.onShutterRequested();
        } else if ("switch_camera".equals(intent)) {
            host.onSwitchCameraRequested();
        } else if ("video_record".equals(intent)) {
            host.onToggleRecordRequested();
        } else if ("open_points".equals(intent)) {
            host.onOpenPointsRequested();
        } else if ("open_membership".equals(intent)) {
            host.onOpenMembershipRequested();
        } else if ("ask".equals(intent)) {
            // A non-empty server reply is treated as the finished answer. Otherwise the question
            // goes to the Host unanswered. In both cases the final reply() still speaks rep when
            // present.
            if (!TextUtils.isEmpty(rep)) {
                // 开放性问句 → 像大模型一样直接答，不进输入框。
                host.onAskAnswer(text, rep);
            } else {
                host.onAskRequested(text);
            }
        } else if ("unknown".equals(intent)) {
            // The default hint is used only when the server gave no reply of its own.
            if (TextUtils.isEmpty(rep)) rep = "没听懂这句话，试试说“换背景”“拍照”“切换摄像头”";
        }
        // Empty rep is ignored inside reply(), so silent intents produce no feedback.
        reply(rep, vd.speak);
    }

    /** 本地强指令处理。返回 true 表示已处理。 */
    private boolean handleLocal(String t) {
        // Each rule uses find(), so a keyword anywhere in the sentence counts. Returning false
        // means no rule matched and the caller must ask the server.
        for (Rule r : rules) {
            Matcher m = r.pattern.matcher(t);
            if (!m.find()) continue;

            if ("video_stop".equals(r.intent)) {
                host.onToggleRecordRequested();
                reply("好的，停止录像", true);
                return true;
            }
            if ("video_record".equals(r.intent)) {
                host.onModeRequested("video");
                host.onToggleRecordRequested();
                reply("好的，开始录像", true);
                return true;
            }
            if ("switch_camera".equals(r.intent)) {
                host.onSwitchCameraRequested();
                reply("好的，已切换摄像头", true);
                return true;
            }
            if ("flash_on".equals(r.intent)) {
                host.onFlashRequested(true);
                reply("好的，已打开闪光灯", true);
                return true;
            }
            if ("flash_off".equals(r.intent)) {
                host.onFlashRequested(false);
                reply("好的，已关闭闪光灯", true);
                return true;
            }
            if ("shutter".equals(r.intent)) {
                host.onShutterRequested();
                reply("好的，拍照", true);
                return true;
            }
            if ("open_points".equals(r.intent)) {
                host.onOpenPointsRequested();
                reply("好的，打开积分中心", true);
                return true;
            }
            if ("open_membership".equals(r.intent)) {
                host.onOpenMembershipRequested();
                reply("好的，打开会员中心", true);
                return true;
            }
            // Example: "放大到3倍" matches the "放大" branch of the rule. parseZoom returns 3, and the
            // reply reads "变焦到 3 倍".
            if ("zoom".equals(r.intent)) {
                float zoom = parseZoom(t);
                host.onZoomRequested(zoom);
                // Any zoom of 1 or less is announced as restoring 1x. Larger values are truncated
                // to an int for the spoken text.
                reply(zoom <= 1 ? "好的，恢复 1 倍变焦" : "好的，变焦到 " + (int) zoom + " 倍", true);
                return true;
            }
            if ("recognize".equals(r.intent)) {
                host.onModeRequested("recognize");
                reply("好的，已进入识万物，按快门开始识别", true);
                return true;
            }
            // 模式切换
            if ("mode_video".equals(r.intent)) {
                host.onModeRequested("video");
                reply("好的，已切换到录像模式", true);
                return true;
            }
            if ("mode_photo".equals(r.intent)) {
                host.onModeRequested("photo");
                reply("好的，已切换到拍照模式", true);
                return true;
            }
            // Neither exit nor ask speaks a reply here; the Host callback is the only effect.
            if ("exit".equals(r.intent)) {
                host.onExitRequested();
                return true;
            }
            if ("ask".equals(r.intent)) {
                host.onAskRequested(t);
                return true;
            }

            // ===== 美颜：强词直接选风格 =====
            if ("beauty".equals(r.intent)) {
                Config.BeautyStyle st = findStyleByName(t);
                // When no style name is spoken, the last style stored in Session is reused,
                // defaulting to "natural".
                if (st == null) st = Config.current().beautyStyle(lastBeautyStyle());
                currentHint = "beautify";
                host.onBeautyRequested(st.key, st.name);
                reply("好的，美颜风格切换为" + st.name, true);
                return true;
            }

            // ===== 任务语境 =====
            if ("background".equals(r.task)) {
                return applyPreset("background", t, "背景");
            }
            if ("person".equals(r.task)) {
                return applyPreset("person", t, "人物");
            }
            if ("cloth".equals(r.task)) {
                return applyPreset("cloth", t, "服装");
            }
            if ("product".equals(r.task)) {
                return applyPreset("product", t, "产品");
            }
        }
        return false;
    }

    /**
     * Returns a style key and never returns empty.
     */
    private String lastBeautyStyle() {
        String s = Session.lastBeautyStyle();
        return Util.isEmpty(s) ? "natural" : s;
    }

    /** 在当前类别里模糊命中一个预设；用户说的内容作为 prompt。 */
    private boolean applyPreset(String category, String t, String label) {
        // Always returns true, even when no preset exists, because a spoken apology counts as
        // handled and keeps the text from going to the server.
        Config c = Config.current();
        // 试图从用户说的话中抽出名称（"换成沙漠"→沙漠；"换成真实质感"→真实质感）
        String name = extractTarget(t);
        // Example: "背景换成沙漠" gives the name "沙漠", which is looked up first. If that fails, the
        // whole sentence is tried, then the first preset in the category.
        Config.Preset match = (!Util.isEmpty(name)) ? c.findPresetByName(category, name) : null;
        if (match == null) match = c.findPresetByName(category, t);
        if (match == null) {
            List<Config.Preset> list = c.presetsFor(category);
            match = list.isEmpty() ? null : list.get(0);
        }
        if (match == null) {
            reply("暂时没有可用的" + label + "预设", true);
            return true;
        }
        // When no target phrase was found, the preset's own name becomes the prompt. Example:
        // "换个背景" has no text after "背景", so the name is "" and the prompt is the chosen preset's
        // name.
        String userPrompt = Util.isEmpty(name) ? match.name : name;
        host.onPresetRequested(category, match.key, match.name, userPrompt);
        reply("好的，已选择" + match.name + label, true);
        return true;
    }

    /**
     * Patterns are tried in order and the first capture wins. Each capture takes 1 to 12
     * characters and stops at common punctuation. Returns "" when nothing matches.
     */
    private String extractTarget(String t) {
        // 抓取 "换成X" "换为X" "成X" "背景是X" "背景X" 等表达
        String[] pats = {"换成([^，。,.!！]{1,12})", "换为([^，。,.!！]{1,12})", "成([^，。,.!！]{1,12})", "背景是([^，。,.!！]{1,12})", "背景([^，。,.!！]{1,12})"};
        for (String p : pats) {
            try {
                Matcher m = Pattern.compile(p).matcher(t);
                if (m.find()) {
                    String v = m.group(1);
                    if (!TextUtils.isEmpty(v)) return v.trim();
                }
            } catch (Throwable ignored) {}
        }
        return "";
    }

    private float parseZoom(String t) {
        // "缩小" or "拉远" always resets to 1, even if a number is also spoken.
        if (t.contains("缩小") || t.contains("拉远")) return 1f;
        // Only a single digit 1 to 9 before x, X or 倍 is read. Util.clamp is given bounds 1 and 5,
        // so "9倍" is requested as 5.
        Matcher m = Pattern.compile("([1-9])\\s*[xX倍]").matcher(t);
        if (m.find()) {
            try { return Util.clamp(Integer.parseInt(m.group(1)), 1, 5); } catch (Throwable ignored) {}
        }
        // A bare "放大" or "拉近" with no number means 2x. Anything else falls back to 1x.
        if (t.contains("放大") || t.contains("拉近")) return 2f;
        return 1f;
    }

    /**
     * Substring match on either name or key, in configured order, so the first style whose name
     * appears in the sentence is chosen.
     */
    private Config.BeautyStyle findStyleByName(String t) {
        for (Config.BeautyStyle s : Config.current().beautyStyles) {
            if (t.contains(s.name) || t.contains(s.key)) return s;
        }
        return null;
    }

    /**
     * Exact match, accepting either the key or the display name that the server might send.
     */
    private Config.BeautyStyle findStyle(String key) {
        for (Config.BeautyStyle s : Config.current().beautyStyles) {
            if (s.key.equals(key) || s.name.equals(key)) return s;
        }
        return null;
    }

    /**
     * Used only for display and callback names. An unknown key is passed through unchanged.
     */
    private String nameOf(String category, String key) {
        Config.Preset p = Config.current().findPreset(category, key);
        return p != null ? p.name : key;
    }

    /**
     * Logging happens only after the empty check, so blank replies leave no trace.
     */
    private void reply(String text, boolean speakIt) {
        if (TextUtils.isEmpty(text)) return;
        host.onReply(text);
        if (speakIt && voice != null) voice.speak(text);
        Log.d(TAG, "reply: " + text);
    }
}
