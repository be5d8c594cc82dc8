/*
 * Runs the launch screen: it builds a dark layout in code with a drawn logo and a pulsing bar, and
 * it waits for stored privacy consent before doing anything else. After consent, one background
 * pass refreshes remote config, then either trades the device ID for a token or refreshes the
 * user's points for an existing token. The result is posted back to the UI thread into onLoaded.
 * onLoaded closes the timeout dialog, records guest state, and either shows an update dialog or
 * opens the main screen. The loading and loaded flags are shared by the delayed timeout, the
 * background task and the dialog buttons. They stop a second load from starting and stop the
 * timeout dialog from appearing after completion. Every path ends either in enterMain, which
 * finishes this activity, or in finishAffinity.
 */
package com.branevel.aicam.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.BuildConfig;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.ui.Theme;

import org.json.JSONObject;

/**
 * 启动页/闪屏
 *
 * 流程：
 *   启动 -> 显示 Logo + 「正在初始化…」+ 加载动画
 *   -> 首次启动需先同意《隐私政策》与《用户协议》，未同意不进入 App
 *   -> 后台加载（远程配置 + 设备鉴权）-> 加载完成后检测更新
 *      -> 无更新进入主页 / 更新弹窗 / 强制更新时只能更新或退出
 *
 * 注册与登录（后台进行）：
 *   无 token 时调用 AiService.deviceAuth(deviceId, ...) 换取 token（首装自动注册）；
 *   已有 token 时拉取一次用户信息同步积分。
 *
 * 加载过慢时弹窗，可填写自定义服务器地址重试，或以演示模式进入。
 */
public class SplashActivity extends Activity {

    private View root;
    private View loadingDot;          // 加载动画（闪烁的细进度条）
    private TextView statusView;      // 动态提示文字
    private TextView retryView;       // 重试入口
    /**
     * Pulses loadingDot's alpha forever; onDestroy cancels and nulls it so the infinite animator
     * does not outlive the activity.
     */
    private ValueAnimator dotAnim;
    /**
     * Set on the first showPrivacyDialog call, so the consent dialog is built at most once per
     * activity instance.
     */
    private boolean privacyShown;

    /**
     * Initial text for statusView in buildUi; setStatus keeps this field and the view in step.
     */
    private String loadStatus = "正在初始化…";
    /**
     * True while a background load is in flight, so startLoad returns early. onLoaded, the
     * save-and-retry button and demo mode clear it.
     */
    private boolean loading;
    /**
     * Set by onLoaded or by demo mode. The 2.6 s timeout reads it so the server dialog only
     * appears while loading is still unfinished.
     */
    private boolean loaded;

    // 弹窗
    private Dialog serverDialog;
    /**
     * Kept so onDestroy can dismiss the consent dialog if the activity goes away while it is still
     * showing.
     */
    private Dialog privacyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 沉浸状态栏
        Util.setTranslucentStatus(getWindow());
        // Cached points are restored before the UI and the background load; the load may later
        // overwrite them through Points.applyUser.
        Points.restoreFromCache();
        buildUi();
        // 上次是否有闪退日志（仅做提示，不影响流程）
        if (App.readLastCrash() != null) App.toast("检测到上次异常退出，日志已记录");
        // Without a stored agreement, loading is deferred. The agree button in the dialog persists
        // consent and then calls startLoad itself.
        if (!Session.privacyAgreed()) {
            showPrivacyDialog();
        } else {
            startLoad();
        }
    }

    // ================= UI（暗色 + 自绘 Logo）=================

    private void buildUi() {
        // 暗色渐变底 + 自绘 Logo + 标题 + 加载动画
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Theme.verticalShade(0xFF11131A, 0xFF05070A));
        this.root = root;

        LinearLayout col = Theme.column(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL);

        SplashLogo logo = new SplashLogo(this);
        // SplashLogo sizes its drawing from the view's own bounds, so this 112dp box sets the ring
        // radius to 0.88 × 56dp ≈ 49dp.
        col.addView(logo, new LinearLayout.LayoutParams(Util.dp(112), Util.dp(112)));

        TextView title = Theme.text(this, "万能AI相机", 30, 0xFFFFFFFF, true);
        title.setTypeface(Theme.TF_MEDIUM);
        title.setLetterSpacing(0.04f);
        // -2 is WRAP_CONTENT in both directions; the -1 used further down is MATCH_PARENT.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.topMargin = Util.dp(26);
        col.addView(title, p);

        TextView sub = Theme.text(this, "AI 一键换背景 · 识万物 · 美颜录像", 13, 0xFF9AA6B8, false);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(-2, -2);
        p2.topMargin = Util.dp(10);
        col.addView(sub, p2);

        // 加载动画（闪烁的渐变细条）
        loadingDot = new View(this) {
            private final Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                super.onDraw(c);
                pp.setShader(new LinearGradient(0, 0, getWidth(), 0,
                        0xFF6C5CE7, 0xFF00D2FF, Shader.TileMode.CLAMP));
                c.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                        getHeight() / 2f, getHeight() / 2f, pp);
            }
        };
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Util.dp(64), Util.dp(4));
        bp.topMargin = Util.dp(40);
        col.addView(loadingDot, bp);
        // Started only after loadingDot is assigned, because the update listener reads that field
        // on each frame.
        startDotAnimation();

        statusView = Theme.text(this, loadStatus, 12, 0xFF63708A, false);
        statusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = Util.dp(18);
        col.addView(statusView, sp);

        // Starts hidden; a click runs startLoad, whose loading guard ignores taps while a load is
        // already running.
        retryView = Theme.smallButton(this, "重新连接", false);
        retryView.setVisibility(View.GONE);
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startLoad(); }
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = Util.dp(18);
        col.addView(retryView, rp);

        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2);
        cp.gravity = Gravity.CENTER;
        root.addView(col, cp);

        TextView footer = Theme.text(this, "v1.0.1 · 生成内容默认标注 AI生成内容", 11, 0xFF63708A, false);
        footer.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(-1, -2);
        fp.gravity = Gravity.BOTTOM;
        // Adds Util.safeBottom(root) to 28dp so the footer sits above the bottom inset rather than
        // under it.
        fp.bottomMargin = Util.dp(28) + Util.safeBottom(root);
        root.addView(footer, fp);

        setContentView(root);
    }

    /**
     * Alpha moves linearly from 0.35 to 1 in 900 ms, then back down (REVERSE), without end. Any
     * earlier animator is cancelled first so repeated calls do not leave two animators fighting
     * over the alpha.
     */
    private void startDotAnimation() {
        if (dotAnim != null) dotAnim.cancel();
        dotAnim = ValueAnimator.ofFloat(0.35f, 1f);
        dotAnim.setDuration(900);
        dotAnim.setRepeatMode(ValueAnimator.REVERSE);
        dotAnim.setRepeatCount(ValueAnimator.INFINITE);
        dotAnim.setInterpolator(new LinearInterpolator());
        dotAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                if (loadingDot != null) loadingDot.setAlpha((Float) a.getAnimatedValue());
            }
        });
        dotAnim.start();
    }

    private void setStatus(String s) {
        loadStatus = s;
        if (statusView != null) statusView.setText(s);
    }

    // ================= 首次隐私确认 =================

    private void showPrivacyDialog() {
        // Guard against building a second dialog if this is called again on the same instance.
        if (privacyShown) return;
        privacyShown = true;
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout wrap = new FrameLayout(this);
        // Semi-transparent black backdrop over the splash, covering the whole full-screen
        // translucent dialog.
        wrap.setBackgroundColor(0xB3000000);
        LinearLayout card = Theme.column(this);
        // 暗色卡片
        card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 22, 1));
        card.setPadding(Util.dp(22), Util.dp(22), Util.dp(22), Util.dp(16));
        TextView t = Theme.text(this, "隐私政策与用户协议", 19, 0xFFFFFFFF, true);
        t.setTypeface(Theme.TF_MEDIUM);
        card.addView(t);
        TextView body = Theme.text(this,
                "欢迎使用「万能AI相机」。在您开始使用前，请阅读并同意以下要点：\n\n"
                        + "· 相机：用于预览、拍照、录像与 AI 影像处理，不会后台静默拍摄；\n"
                        + "· 麦克风：用于语音指令与录像收音，语音识别失败时会上传 3 秒短语音；\n"
                        + "· 相册：仅用于保存作品与您主动选择的图片；\n"
                        + "· AI 处理：您主动触发识物/换背景等功能时，图片会压缩后上传至服务端与第三方 AI 服务；生成内容默认标注「AI生成内容」水印；\n"
                        + "· 数据存储：账号、积分与 AI 记录保存在服务器，本地缓存可在「我的」中清理，可联系客服删除账号数据；\n"
                        + "· 未成年人：请在监护人陪同下使用，禁止生成违法或侵权内容。\n\n"
                        + "完整条款请查看《隐私政策》与《用户协议》。",
                13, 0xFF9AA6B8, false);
        body.setLineSpacing(Util.dp(4), 1f);
        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.addView(body);
        // Height 0 with weight 1 lets the scrolling body take only the leftover card height. This
        // keeps the buttons below it on screen when the text is long.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, 0, 1);
        sp.topMargin = Util.dp(12);
        card.addView(sv, sp);

        LinearLayout docs = Theme.row(this);
        TextView priv = Theme.smallButton(this, "隐私政策", false);
        priv.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openDoc("privacy"); } });
        TextView agr = Theme.smallButton(this, "用户协议", false);
        agr.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openDoc("agreement"); } });
        docs.addView(priv); docs.addView(Theme.hspace(this, 8)); docs.addView(agr);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
        dp.topMargin = Util.dp(12);
        card.addView(docs, dp);

        TextView ok = Theme.button(this, "同意并继续", true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Agreement is persisted before dismissing and loading, so later launches skip
                // straight to startLoad in onCreate.
                Session.setPrivacyAgreed(true);
                dismissSafely(dialog);
                startLoad();
            }
        });
        LinearLayout.LayoutParams okp = new LinearLayout.LayoutParams(-1, -2);
        okp.topMargin = Util.dp(14);
        card.addView(ok, okp);

        TextView reject = Theme.text(this, "不同意并退出", 13, 0xFF63708A, false);
        reject.setGravity(Gravity.CENTER);
        reject.setPadding(0, Util.dp(14), 0, Util.dp(2));
        Theme.press(reject);
        reject.setOnClickListener(new View.OnClickListener() {
            // finishAffinity closes this activity and those beneath it in the task, so declining
            // leaves without any network work having started.
            @Override public void onClick(View v) { finishAffinity(); }
        });
        card.addView(reject, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(Util.dp(16), 0, Util.dp(16), Util.dp(20) + Util.safeBottom(wrap));
        wrap.addView(card, lp);
        dialog.setContentView(wrap);
        // Back and outside touches cannot close the dialog; the agree and decline buttons are the
        // only ways out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(-1, -1);
        }
        privacyDialog = dialog;
        // If showing fails, consent is forced back to false and a toast is shown. startLoad is not
        // called, so the next launch asks again.
        try { dialog.show(); }
        catch (Throwable err) {
            Session.setPrivacyAgreed(false);
            App.toast("无法显示隐私政策，请重启 App");
        }
    }

    /**
     * Opens WebDocActivity with a "type" extra of "privacy" or "agreement". Any launch failure is
     * swallowed so the consent dialog stays usable.
     */
    private void openDoc(String type) {
        try {
            Intent it = new Intent(this, WebDocActivity.class);
            it.putExtra("type", type);
            startActivity(it);
        } catch (Throwable ignored) {}
    }

    // ================= 后台加载 =================

    /**
     * 注册与登录（后台进行）：
     *   1) AiService.fetchConfig() 拉服务端远程配置，失败则忽略；
     *   2) 无 token 时 AiService.deviceAuth(deviceId, ...) 用设备ID换 token（自动注册），
     *      已有 token 时拉取用户信息同步积分。
     * 完成后回到主线程进入 onLoaded。
     */
    private void startLoad() {
        // Re-entry guard. loaded is reset here so that this attempt's timeout check sees an
        // unfinished load.
        if (loading) return;
        loading = true;
        loaded = false;
        setStatus("正在连接服务器…");
        if (retryView != null) retryView.setVisibility(View.GONE);
        final long begin = System.currentTimeMillis();

        // 2.6 秒仍未完成：弹窗提示重连（可填自定义服务器/演示模式），加载仍在后台继续
        App.uiDelayed(new Runnable() { @Override public void run() {
            if (!loaded && !isFinishing()) showServerDialog(false);
        } }, 2600);

        // All network calls run on the App.io thread. UI changes are only made after App.ui posts
        // back below.
        App.io(new Runnable() { @Override public void run() {
            boolean cfgOk = false, authOk = false;
            String raw = null;
            try {
                // Config counts as fetched only when the response is ok and its raw text is
                // non-empty. A throw leaves cfgOk false and the current config untouched.
                Api.Resp cr = AiService.fetchConfig(3000);
                if (cr.ok && cr.rawText != null && cr.rawText.length() > 0) {
                    raw = cr.rawText;
                    cfgOk = true;
                }
            } catch (Throwable ignored) {}
            // Config.update runs only with non-null raw text, so a failed fetch keeps whatever
            // config was already active.
            if (raw != null) Config.update(raw);
            // 注册与登录：仅在「无 token」时才做一次设备鉴权（首次注册）；
            // 已有 token 则同步一次用户信息，保证积分最新。
            if (!Session.hasToken()) {
                AiResult<AiResult.AuthData> ar = AiService.deviceAuth(Util.deviceId(), Util.deviceModel(), Util.osVersion(), BuildConfig.VERSION_NAME);
                // Success needs ok, non-null data and a non-empty token. Otherwise nothing is
                // stored and authOk stays false, so the next launch tries deviceAuth again.
                if (ar.ok && ar.data != null && !TextUtils.isEmpty(ar.data.token)) {
                    authOk = true;
                    Session.setToken(ar.data.token);
                    if (ar.data.user != null) Points.applyUser(ar.data.user);
                }
            } else {
                // An existing token counts as authorised even if fetchMe fails below; a failed
                // refresh just leaves the cached points.
                authOk = true;
                // 已有 token：启动即拉一次用户信息，保证 UI 积分为最新
                Api.Resp mr = AiService.fetchMe();
                if (mr.ok && mr.body() != null) {
                    JSONObject u = mr.body().optJSONObject("user");
                    if (u != null) Points.applyUser(u);
                }
            }

            // Copied into finals so the UI-thread runnable can capture them.
            final boolean fCfg = cfgOk;
            final boolean fAuth = authOk;
            final long cost = System.currentTimeMillis() - begin;
            App.ui(new Runnable() { @Override public void run() {
                onLoaded(fCfg, fAuth, cost);
            } });
        } });
    }

    private void onLoaded(boolean cfgOk, boolean authOk, long costMs) {
        // Drops the result if the activity is already finishing, for example after demo mode has
        // entered main and called finish, or if an earlier load of a save-and-retry already
        // finished, so the update dialog is shown once.
        if (isFinishing() || loaded) return;
        loaded = true;
        loading = false;
        // 隐藏服务器弹窗
        dismissSafely(serverDialog); serverDialog = null;
        setStatus("初始化完成");

        // 鉴权失败：标记为未授权（游客），不阻塞启动
        if (!authOk) Session.setUnauthorized(true);
        // 正常完成加载：清除上次崩溃记录
        App.clearLastCrash();
        checkUpdateThenEnter(cfgOk);
    }

    // ================= 更新流程 =================

    private void checkUpdateThenEnter(boolean cfgOk) {
        // Config.current() reflects the last successful Config.update, so a failed fetch in this
        // run is judged with the previously active config.
        Config cfg = Config.current();
        // Compares against BuildConfig.VERSION_CODE (2): a configured versionCode of 3 shows the
        // update dialog, while 2 or less goes straight to main.
        if (cfg.app.versionCode > BuildConfig.VERSION_CODE) {
            showUpdateDialog(cfg);
        } else {
            enterMain();
        }
    }

    private void showUpdateDialog(final Config cfg) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackgroundColor(0x99000000);
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 22, 1));
        card.setPadding(Util.dp(22), Util.dp(22), Util.dp(22), Util.dp(18));
        card.addView(Theme.text(this, "发现新版本 v" + cfg.app.versionName, 18, 0xFFFFFFFF, true));
        TextView note = Theme.text(this,
                TextUtils.isEmpty(cfg.app.updateNote) ? "本次更新带来功能优化与问题修复，建议立即更新。" : cfg.app.updateNote,
                13, 0xFF9AA6B8, false);
        note.setPadding(0, Util.dp(10), 0, Util.dp(4));
        card.addView(note);

        // Under forceUpdate the secondary button becomes exit and calls finishAffinity; otherwise
        // it dismisses and enters main.
        TextView cancel = Theme.smallButton(this, cfg.app.forceUpdate ? "退出" : "稍后再说", false);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissSafely(dialog);
                if (cfg.app.forceUpdate) finishAffinity();
                else enterMain();
            }
        });
        TextView now = Theme.button(this, "立即更新", true);
        now.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the configured apkUrl in a browser, or a built-in fallback address when
                // that is empty. A forced update keeps the dialog up; otherwise it dismisses the
                // dialog and enters main.
                Util.openBrowser(SplashActivity.this, TextUtils.isEmpty(cfg.app.apkUrl) ? "https://ai.camera-app.example" : cfg.app.apkUrl);
                if (cfg.app.forceUpdate) return;
                dismissSafely(dialog);
                enterMain();
            }
        });
        LinearLayout row = Theme.row(this);
        row.setGravity(Gravity.END);
        row.addView(cancel);
        row.addView(Theme.hspace(this, 8));
        row.addView(now);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Util.dp(16);
        card.addView(row, rp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(Util.dp(22), 0, Util.dp(22), 0);
        wrap.addView(card, lp);
        dialog.setContentView(wrap);
        // Not cancellable, so back cannot skip the choice between the two buttons.
        dialog.setCancelable(false);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(-1, -1);
        }
        // If the dialog cannot be shown, startup continues into main instead of stalling on the
        // splash.
        try { dialog.show(); } catch (Throwable e) { enterMain(); }
    }

    /** 加载超时：弹窗提示重连（可填自定义服务器），后台加载仍在继续 */
    private void showServerDialog(final boolean cfgOk) {
        // 已在展示则不重复
        if (serverDialog != null && serverDialog.isShowing()) return;
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout wrap = new FrameLayout(this);
        wrap.setBackgroundColor(0x99000000);
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 22, 1));
        card.setPadding(Util.dp(22), Util.dp(22), Util.dp(22), Util.dp(18));
        card.addView(Theme.text(this, "连接服务器失败", 18, 0xFFFFFFFF, true));
        TextView msg = Theme.text(this,
                "无法连接官方服务器（" + Session.serverBase() + "）。\n"
                        + "您可以填写局域网/本地服务器地址重试，或先进入演示模式（相机与本地美颜可用）。",
                13, 0xFF9AA6B8, false);
        msg.setPadding(0, Util.dp(10), 0, 0);
        card.addView(msg);

        // 自定义服务器输入（预填当前地址）
        final EditText input = new EditText(this);
        // Prefilled with the current address so the user edits it rather than retyping it from
        // scratch.
        input.setText(Session.serverBase());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextColor(0xFFFFFFFF);
        input.setTextSize(14);
        input.setHint("https://ai.camera-app.example 或 http://192.168.1.10:8787");
        input.setHintTextColor(0xFF63708A);
        input.setBackground(Theme.roundStroke(0xFF0A0C10, 0xFF232B37, 12, 1));
        input.setPadding(Util.dp(12), Util.dp(10), Util.dp(12), Util.dp(10));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = Util.dp(14);
        card.addView(input, ip);

        TextView ok = Theme.button(this, "保存并重试", true);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String url = input.getText().toString().trim();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    App.toast("请填写 http:// 或 https:// 开头的完整地址"); return;
                }
                Session.setServerBase(url);
                dismissSafely(dialog);
                serverDialog = null;
                // loading is cleared by hand because the first load may still be in flight;
                // without this, startLoad's guard would reject the retry.
                loading = false;
                startLoad(); // 重新加载
            }
        });
        TextView demo = Theme.smallButton(this, "演示模式进入", false);
        demo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismissSafely(dialog);
                serverDialog = null;
                // Marking loaded stops a pending timeout from reopening the dialog. enterMain
                // finishes this activity, so a later onLoaded from the running load returns early
                // on isFinishing.
                loaded = true; loading = false;
                enterMain();
            }
        });
        LinearLayout row = Theme.row(this);
        row.setGravity(Gravity.END);
        row.addView(demo);
        row.addView(Theme.hspace(this, 8));
        row.addView(ok);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.topMargin = Util.dp(16);
        card.addView(row, rp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(Util.dp(22), 0, Util.dp(22), 0);
        wrap.addView(card, lp);
        dialog.setContentView(wrap);
        dialog.setCancelable(false);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(-1, -1);
        }
        // Stored before show so onLoaded and onDestroy can dismiss it.
        serverDialog = dialog;
        // A failure to show falls through to main so the user is not left on a stuck splash.
        try { dialog.show(); } catch (Throwable e) { enterMain(); }
    }

    /** 安全关闭弹窗（避免 window leaked） */
    private void dismissSafely(Dialog d) {
        try {
            // Null and non-showing dialogs are ignored, and any exception from dismiss is
            // swallowed, so callers can pass either dialog field without checks.
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {}
    }

    private void enterMain() {
        // Returns if the activity is already finishing, so a second path into enterMain after
        // finish() does not start another MainActivity.
        if (isFinishing()) return;
        try {
            startActivity(new Intent(this, MainActivity.class));
        } catch (Throwable t) {
            // 进入主页失败也弹提示，不闪退
            App.toast("进入主界面失败：" + t.getClass().getSimpleName());
        }
        // Runs even when startActivity throws, so the splash is always finished and never left on
        // the back stack.
        finish();
    }

    @Override protected void onDestroy() {
        // Stops the infinite animator and closes any dialog still attached to this activity's
        // window before teardown.
        if (dotAnim != null) { dotAnim.cancel(); dotAnim = null; }
        dismissSafely(privacyDialog);
        dismissSafely(serverDialog);
        super.onDestroy();
    }

    // ================= Logo 自绘视图（渐变圆环 + 叶片 + 右上角圆点）=================

    public static class SplashLogo extends View {
        /**
         * Paints are built once and restyled in onDraw. The ring's stroke width and the blades'
         * stroke width and round caps are set in the constructor.
         */
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint blade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint core = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rr = new RectF();

        public SplashLogo(Context c) {
            super(c);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Util.dp(3));
            blade.setStyle(Paint.Style.STROKE);
            blade.setStrokeWidth(Util.dp(2.2f));
            blade.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // Radius is 88% of half the smaller side. In the 112dp box that is about 49.3dp, which
            // leaves room for the 3dp ring stroke inside the view.
            float r = Math.min(cx, cy) * 0.88f;
            // 外圈：渐变圆环
            ring.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                    new int[]{0xFF6C5CE7, 0xFF00D2FF, 0xFF6C5CE7}, null, Shader.TileMode.CLAMP));
            rr.set(cx - r, cy - r, cx + r, cy + r);
            // Starts at -60° and sweeps 300° clockwise to 240°. The undrawn 60° gap runs from
            // -120° to -60°, centred straight up.
            c.drawArc(rr, -60, 300, false, ring);
            // 叶片
            blade.setColor(0xCC00D2FF);
            int blades = 6;
            // Six strokes 60° apart, each running from 0.52r at angle a inward to 0.36r at a + 0.9
            // rad. For i = 0 that is from (cx + 0.52r, cy) to about (cx + 0.22r, cy + 0.28r),
            // giving a swept pinwheel.
            for (int i = 0; i < blades; i++) {
                double a = Math.PI * 2 * i / blades;
                float x0 = (float) (cx + Math.cos(a) * r * 0.52f);
                float y0 = (float) (cy + Math.sin(a) * r * 0.52f);
                float x1 = (float) (cx + Math.cos(a + 0.9) * r * 0.36f);
                float y1 = (float) (cy + Math.sin(a + 0.9) * r * 0.36f);
                c.drawLine(x0, y0, x1, y1, blade);
            }
            // 右上角点缀
            core.setColor(0xFFFFC857);
            // A 4dp dot offset by (+0.62r, -0.62r), which is about 0.88r from centre at -45°. It
            // sits just inside the drawn part of the ring, beside the gap.
            c.drawCircle(cx + r * 0.62f, cy - r * 0.62f, Util.dp(4), core);
        }
    }
}
