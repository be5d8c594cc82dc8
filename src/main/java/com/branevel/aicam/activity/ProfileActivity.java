/*
 * Builds the profile screen entirely in code: a user card, two tappable stat cards for points and
 * membership, and rows that open other activities or in-page dialogs. onCreate registers the
 * activity as a Points listener, builds the view tree, then asks the server for the current user.
 * The user object from that reply is passed to Points.applyUser through App.ui, and
 * onPointsChanged writes new values into the two stat TextViews kept as fields. Server calls
 * always run inside App.io, and their results come back through App.ui before any view is touched.
 * Every dialog is shown through showDialogSafely, and onDestroy unregisters the listener.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.BuildConfig;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.ImageUtil;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.LoadingDialog;
import com.branevel.aicam.ui.Theme;

import org.json.JSONObject;

/**
 * "我的"页：用户卡片、积分与会员状态、账号与设置入口。
 */
public class ProfileActivity extends Activity implements Points.Listener {

    /**
     * Outermost view built by buildLayout; it is set anew each time the activity is created,
     * including after recreate().
     */
    private View root;
    private LoadingDialog loading;
    /**
     * Most recently shown dialog; set by showDialogSafely and cleared only when that same dialog
     * is dismissed.
     */
    private Dialog activeDialog;
    /**
     * Value TextViews captured at build time so later updates can change their text without
     * rebuilding the page; they stay null until buildLayout has run.
     */
    private TextView pointsRowValue, memberRowValue, accountRowValue, versionView;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Util.setTranslucentStatus(getWindow());
        // Registered before setContentView, so a points callback that arrives before buildLayout
        // finishes finds the row fields still null; onPointsChanged guards for that.
        Points.addListener(this);
        setContentView(buildLayout());
        // First user fetch; onResume fetches again, so on a fresh start both this request and the
        // onResume one run.
        refreshMe();
    }

    /**
     * Returns a vertical page of a fixed header plus a weighted ScrollView. Nickname, UID, phone
     * and the member badge are read from Session and Points once here and are not refreshed later,
     * unlike the two stat values.
     */
    private View buildLayout() {
        LinearLayout page = Theme.column(this); page.setBackgroundColor(0xff0a0c10);
        root = page;
        // Top inset added to the header's top padding so the back button and title sit below the
        // translucent status bar set in onCreate.
        int top = Util.safeTop(page);

        // header
        LinearLayout header = Theme.row(this);
        header.setPadding(Util.dp(10), top + Util.dp(8), Util.dp(16), Util.dp(10));
        IconButton back = new IconButton(this, 13);
        back.setShowBackground(false);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        header.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        TextView t = Theme.text(this, "我的", 17, 0xffffffff, true); t.setTypeface(Theme.TF_MEDIUM);
        // Zero width with weight 1 lets the title take all the space right of the back button.
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tl.leftMargin = Util.dp(4);
        header.addView(t, tl);
        page.addView(header, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false);
        LinearLayout content = Theme.column(this);
        // Bottom padding adds the bottom inset to the base 26dp so the last line can scroll clear
        // of the system bar.
        content.setPadding(Util.dp(18), Util.dp(6), Util.dp(18), Util.dp(26) + Util.safeBottom(page));

        // ================= 顶部用户卡片 =================
        LinearLayout userCard = Theme.row(this);
        userCard.setBackground(Theme.gradient(20, 0xff232a3a, 0xff141924));
        userCard.setPadding(Util.dp(16), Util.dp(16), Util.dp(16), Util.dp(16));

        Avatar avatar = new Avatar(this);
        userCard.addView(avatar, new LinearLayout.LayoutParams(Util.dp(56), Util.dp(56)));
        LinearLayout nameCol = Theme.column(this);
        // An empty or null nickname falls back to the default label; Avatar applies the same
        // emptiness test but draws "AI" instead.
        TextView nick = Theme.text(this, TextUtils.isEmpty(Session.nickname()) ? "AI摄影师" : Session.nickname(), 17, 0xffffffff, true);
        nick.setTypeface(Theme.TF_MEDIUM);
        nameCol.addView(nick);
        String uid = Session.uid();
        TextView uidTv = Theme.text(this, "UID：" + (TextUtils.isEmpty(uid) ? "未注册" : uid), 11, 0xff9aa6b8, false);
        uidTv.setPadding(0, Util.dp(4), 0, 0);
        nameCol.addView(uidTv);
        TextView phone = Theme.text(this, TextUtils.isEmpty(Session.phoneMasked()) ? "未绑定手机号" : ("已绑定 " + Session.phoneMasked()), 11, 0xff63708a, false);
        phone.setPadding(0, Util.dp(2), 0, 0);
        nameCol.addView(phone);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, -2, 1);
        nl.leftMargin = Util.dp(14);
        userCard.addView(nameCol, nl);
        // Badge text and color come from Points.isMember() at build time only; onPointsChanged
        // does not touch them.
        userCard.addView(Theme.badge(this, Points.isMember() ? "会员" : "普通用户", Points.isMember() ? 0xffffc857 : 0xff63708a));
        content.addView(userCard, new LinearLayout.LayoutParams(-1, -2));

        // ================= 积分与会员两列卡 =================
        LinearLayout twoCol = Theme.row(this);

        LinearLayout pointsBox = statCard("积分余额", String.valueOf(Points.get()), 0xffffc857);
        // Relies on statCard adding the value TextView as child 1, after the label; reordering
        // statCard's children would make this cast pick up the label.
        pointsRowValue = (TextView) pointsBox.getChildAt(1);
        pointsBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(ProfileActivity.this, PointsActivity.class)); }
        });
        // Both stat cards open PointsActivity; the initial value and color use the same rule
        // onPointsChanged applies later.
        LinearLayout memberBox = statCard("会员状态", Points.isMember() ? "已开通" : "未开通", Points.isMember() ? 0xff00d2ff : 0xff9aa6b8);
        memberRowValue = (TextView) memberBox.getChildAt(1);
        memberBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { startActivity(new Intent(ProfileActivity.this, PointsActivity.class)); }
        });
        LinearLayout.LayoutParams leftP = new LinearLayout.LayoutParams(0, -2, 1);
        leftP.topMargin = Util.dp(12); leftP.rightMargin = Util.dp(6);
        twoCol.addView(pointsBox, leftP);
        LinearLayout.LayoutParams rightP = new LinearLayout.LayoutParams(0, -2, 1);
        rightP.topMargin = Util.dp(12); rightP.leftMargin = Util.dp(6);
        twoCol.addView(memberBox, rightP);
        content.addView(twoCol);

        // ================= 账户 =================
        content.addView(sectionLabel("账号"));
        accountRowValue = Theme.text(this, "", 12, 0xff63708a, false);
        // The subtitle falls back to a bind prompt when no masked phone is stored.
        addRow(content, 16, "账号与会员", TextUtils.isEmpty(Session.phoneMasked()) ? "未绑定手机号，点击绑定" : Session.phoneMasked(),
                new Runnable() { @Override public void run() {
                    Intent it = new Intent(ProfileActivity.this, LoginActivity.class);
                    // With a stored token the login screen opens in "bind" mode to attach a phone
                    // to the existing account, otherwise in "login" mode.
                    it.putExtra("mode", Session.hasToken() ? "bind" : "login");
                    startActivity(it);
                } });
        addRow(content, 17, "我的积分", "充值、兑换码与积分明细", new Runnable() {
            @Override public void run() { startActivity(new Intent(ProfileActivity.this, PointsActivity.class)); }
        });
        addRow(content, 9, "AI作品历史", "查看云端生成的作品", new Runnable() {
            @Override public void run() { startActivity(new Intent(ProfileActivity.this, GalleryActivity.class)); }
        });

        // ================= 设置 =================
        content.addView(sectionLabel("设置"));
        // Subtitle shows the address stored in Session when the page was built; after a successful
        // change the dialog calls recreate(), so this row is rebuilt with the new value.
        addRow(content, 21, "服务器地址（高级）", Session.serverBase(), new Runnable() {
            @Override public void run() { showServerDialog(); }
        });
        addRow(content, 24, "清空缓存", "清理临时截图与图片缓存", new Runnable() {
            @Override public void run() { confirmClearCache(); }
        });
        addRow(content, 36, "意见反馈", "告诉我们你的建议", new Runnable() {
            @Override public void run() { showFeedbackDialog(); }
        });
        addRow(content, 22, "隐私政策", "相机/麦克风/AI 数据使用说明", new Runnable() {
            @Override public void run() { openDoc("privacy"); }
        });
        addRow(content, 23, "用户协议", "服务条款与积分规则", new Runnable() {
            @Override public void run() { openDoc("agreement"); }
        });
        // The version text here and in versionView is fixed, and checkUpdate compares the server's
        // versionCode against BuildConfig.VERSION_CODE, which is 2.
        addRow(content, 25, "检查更新", "当前版本 v1.0.1", new Runnable() {
            @Override public void run() { checkUpdate(); }
        });

        // logout
        TextView logout = Theme.button(this, "退出登录", false);
        logout.setTextColor(0xffff5c7a);
        logout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmLogout(); } });
        LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(-1, -2);
        ol.topMargin = Util.dp(24);
        content.addView(logout, ol);

        versionView = Theme.text(this, "万能AI相机 v1.0.1 (versionCode 2)\nAI生成内容默认添加水印标识", 11, 0xff63708a, false);
        versionView.setGravity(Gravity.CENTER);
        versionView.setPadding(0, Util.dp(18), 0, 0);
        content.addView(versionView);

        sv.addView(content);
        // Height 0 with weight 1 makes the ScrollView fill whatever the header leaves, so only the
        // content scrolls and the header stays put.
        page.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        return page;
    }

    // ===================== 构建工具 =====================

    /** 统计卡片：标签 + 数值（数值为第二个子视图） */
    private LinearLayout statCard(String label, String value, int valueColor) {
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xff151a22, 0xff232b37, 16, 1));
        card.setPadding(Util.dp(14), Util.dp(12), Util.dp(14), Util.dp(12));
        card.addView(Theme.text(this, label, 11, 0xff9aa6b8, false));
        // Returned card holds the label first and this value second; callers read the value back
        // by that position.
        TextView v = Theme.text(this, value, 20, valueColor, true);
        v.setTypeface(Theme.TF_MEDIUM);
        v.setPadding(0, Util.dp(4), 0, 0);
        card.addView(v);
        Theme.press(card);
        return card;
    }

    private TextView sectionLabel(String text) {
        TextView t = Theme.text(this, text, 12, 0xff63708a, false);
        t.setPadding(Util.dp(4), Util.dp(20), 0, Util.dp(4));
        return t;
    }

    /** 设置列表项：图标 + 标题 + 副标题 + 右箭头 */
    private void addRow(LinearLayout parent, int iconKind, String title, String subtitle, final Runnable action) {
        LinearLayout row = Theme.row(this);
        row.setPadding(Util.dp(14), Util.dp(13), Util.dp(14), Util.dp(13));
        row.setBackground(Theme.roundStroke(0xff151a22, 0xff232b37, 14, 1));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin = Util.dp(8);
        // Each row is attached to the parent first and filled afterwards; the 8dp top margin
        // spaces consecutive rows.
        parent.addView(row, rp);

        IconButton icon = new IconButton(this, iconKind); icon.setShowBackground(false);
        icon.setIconColor(0xff00d2ff);
        row.addView(icon, new LinearLayout.LayoutParams(Util.dp(34), Util.dp(34)));

        LinearLayout textCol = Theme.column(this);
        textCol.addView(Theme.text(this, title, 14, 0xffffffff, false));
        // An empty or null subtitle leaves the text column with only the title, so that row is
        // shorter than the others.
        if (!TextUtils.isEmpty(subtitle)) {
            TextView sub = Theme.text(this, subtitle, 11, 0xff63708a, false);
            sub.setPadding(0, Util.dp(3), 0, 0);
            // Single line with end ellipsis keeps long values, such as a server address, from
            // wrapping and growing the row.
            sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(sub);
        }
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1); tp.leftMargin = Util.dp(10);
        row.addView(textCol, tp);

        IconButton chev = new IconButton(this, 15); chev.setShowBackground(false);
        chev.setIconColor(0xff63708a);
        row.addView(chev, new LinearLayout.LayoutParams(Util.dp(26), Util.dp(26)));
        Theme.press(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Any Throwable from the action becomes a toast with the exception's simple class
                // name instead of crashing the click; an ActivityNotFoundException, for example,
                // shows "操作失败：ActivityNotFoundException".
                try { action.run(); } catch (Throwable t) { App.toast("操作失败：" + t.getClass().getSimpleName()); }
            }
        });
    }

    private void refreshMe() {
        // Fetches the current user on the io executor. Only when the response is ok, has a body,
        // and that body holds a "user" object is anything applied; every other outcome is dropped
        // silently and the shown values stay as they were.
        App.io(new Runnable() { @Override public void run() {
            Api.Resp r = AiService.fetchMe();
            if (r.ok && r.body() != null) {
                final JSONObject u = r.body().optJSONObject("user");
                // The user JSON is captured as a final local so the Runnable posted through App.ui
                // can hand it to Points.applyUser.
                if (u != null) App.ui(new Runnable() { @Override public void run() { Points.applyUser(u); } });
            }
        }});
    }

    /**
     * The type string selects the document WebDocActivity shows; this class passes only "privacy"
     * and "agreement".
     */
    private void openDoc(String type) {
        Intent it = new Intent(this, WebDocActivity.class);
        it.putExtra("type", type);
        startActivity(it);
    }

    private void confirmClearCache() {
        buildConfirmDialog("清空缓存", "将删除临时截图、图片缓存与本地配置缓存（不会删除作品与账号）。", "清空", new Runnable() {
            @Override public void run() {
                // Session caches are cleared first, then the in-memory image loader cache; the
                // dialog text says works and the account are kept.
                Session.clearCaches(ProfileActivity.this);
                ImageUtil.Loader.clear();
                App.toast("缓存已清空");
            }
        });
    }

    private void confirmLogout() {
        buildConfirmDialog("退出登录", "退出后将清除登录状态，本机仍可继续以新的匿名账号使用。", "退出", new Runnable() {
            @Override public void run() {
                // Order matters: the session is dropped, Points.restore runs, and only then is the
                // app restarted at SplashActivity.
                Session.logout();
                Points.restore();
                try {
                    Intent it = new Intent(ProfileActivity.this, SplashActivity.class);
                    // NEW_TASK together with CLEAR_TASK replaces the whole task, so no activity
                    // from the logged-in session stays on the back stack.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(it);
                } catch (Throwable ignored) {}
                finish();
            }
        });
    }

    /**
     * Builds a full-screen translucent dialog with a centered card, a message and cancel/confirm
     * buttons; onOk runs only from the confirm button.
     */
    private void buildConfirmDialog(String title, String msg, String ok, final Runnable onOk) {
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout container = new FrameLayout(this); container.setBackgroundColor(0x99000000);
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xff151a22, 0xff232b37, 20, 1));
        card.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
        TextView t = Theme.text(this, title, 17, 0xffffffff, true); t.setTypeface(Theme.TF_MEDIUM); card.addView(t);
        TextView m = Theme.text(this, msg, 13, 0xff9aa6b8, false); m.setPadding(0, Util.dp(10), 0, Util.dp(16)); card.addView(m);
        LinearLayout bar = Theme.row(this); bar.setGravity(Gravity.END);
        TextView cancel = Theme.smallButton(this, "取消", false);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
        TextView okBtn = Theme.smallButton(this, ok, true);
        // The dialog is dismissed before onOk runs, so an action that finishes the activity, such
        // as logout, does not leave this dialog attached to a closing window.
        okBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); onOk.run(); } });
        bar.addView(cancel); bar.addView(Theme.hspace(this, 8)); bar.addView(okBtn);
        card.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2);
        cp.gravity = Gravity.CENTER; cp.setMargins(Util.dp(24), 0, Util.dp(24), 0);
        container.addView(card, cp);
        dlg.setContentView(container);
        Window w = dlg.getWindow();
        // A transparent window background plus a match_parent window size let the translucent
        // container act as a full-screen scrim, with the card centered inside it.
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(-1, -1); }
        showDialogSafely(dlg);
    }

    /** 统一弹窗显示：显示失败仅提示，不让异常抛出。 */
    private void showDialogSafely(final Dialog d) {
        // The identity check in onDismiss means that if dialog A is replaced by B and A is
        // dismissed later, activeDialog still points to B.
        activeDialog = d;
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface di) {
                if (activeDialog == di) activeDialog = null;
            }
        });
        // A failure in show(), for example while the activity window is going away, becomes a
        // toast instead of an exception.
        try { d.show(); } catch (Throwable t) { App.toast("弹窗显示失败"); }
    }

    private void showFeedbackDialog() {
        // Same scrim-and-card structure as buildConfirmDialog, but with a multi-line description
        // field and a single-line contact field.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout container = new FrameLayout(this); container.setBackgroundColor(0x99000000);
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xff151a22, 0xff232b37, 20, 1));
        card.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
        TextView t = Theme.text(this, "意见反馈", 17, 0xffffffff, true); t.setTypeface(Theme.TF_MEDIUM); card.addView(t);
        final EditText input = new EditText(this);
        input.setHint("请描述你遇到的问题或建议…");
        input.setHintTextColor(0xff63708a);
        input.setTextColor(0xffffffff); input.setTextSize(14);
        input.setMinLines(3); input.setGravity(Gravity.TOP);
        // The multi-line flag lets Enter insert new lines in the description; the contact field
        // below stays single line.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackground(Theme.roundStroke(0xff0a0c10, 0xff232b37, 12, 1));
        input.setPadding(Util.dp(12), Util.dp(10), Util.dp(12), Util.dp(10));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, Util.dp(110)); ip.topMargin = Util.dp(12);
        card.addView(input, ip);
        final EditText contact = new EditText(this);
        contact.setHint("联系方式（选填）"); contact.setHintTextColor(0xff63708a);
        contact.setTextColor(0xffffffff); contact.setTextSize(14); contact.setSingleLine(true);
        contact.setInputType(InputType.TYPE_CLASS_TEXT);
        contact.setBackground(Theme.roundStroke(0xff0a0c10, 0xff232b37, 12, 1));
        contact.setPadding(Util.dp(12), Util.dp(10), Util.dp(12), Util.dp(10));
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(-1, -2); cp2.topMargin = Util.dp(10);
        card.addView(contact, cp2);
        LinearLayout bar = Theme.row(this); bar.setGravity(Gravity.END);
        TextView cancel = Theme.smallButton(this, "取消", false);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
        TextView okBtn = Theme.smallButton(this, "提交", true);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final String content = input.getText().toString().trim();
                final String contactText = contact.getText().toString().trim();
                // Content is trimmed first, so "ok  " counts as 2 characters and is refused while
                // the dialog stays open with the text intact. The contact may be empty.
                if (content.length() < 4) { App.toast("请至少输入 4 个字的反馈内容"); return; }
                dlg.dismiss();
                // The input dialog is dismissed before the loading dialog appears, so only one of
                // them is on screen while the request runs.
                final LoadingDialog dlgLoad = LoadingDialog.show(ProfileActivity.this, "正在提交…");
                App.io(new Runnable() { @Override public void run() {
                    final Api.Resp r = AiService.feedback(content, contactText);
                    App.ui(new Runnable() { @Override public void run() {
                        LoadingDialog.dismissSafe(dlgLoad);
                        // A null response is treated as failure with a generic message; otherwise
                        // the response's own error text is shown.
                        if (r != null && r.ok) App.toast("已收到你的反馈，感谢支持！");
                        else App.toast(r == null ? "提交失败" : r.errorText());
                    } });
                } });
            } });
        bar.addView(cancel); bar.addView(Theme.hspace(this, 8)); bar.addView(okBtn);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2); bp.topMargin = Util.dp(14);
        card.addView(bar, bp);
        FrameLayout.LayoutParams cardP = new FrameLayout.LayoutParams(-1, -2);
        cardP.gravity = Gravity.CENTER; cardP.setMargins(Util.dp(22), 0, Util.dp(22), 0);
        container.addView(card, cardP);
        dlg.setContentView(container);
        Window w = dlg.getWindow();
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(-1, -1); }
        showDialogSafely(dlg);
    }

    private void showServerDialog() {
        // Lets the user edit the server base address, refill the default, and save it with a
        // connection test.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0x99000000);
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xff151a22, 0xff232b37, 20, 1));
        card.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
        TextView t = Theme.text(this, "服务器地址", 17, 0xffffffff, true);
        t.setTypeface(Theme.TF_MEDIUM);
        card.addView(t);
        TextView hint = Theme.text(this, "默认官方地址：https://photo-service.example\n调试时可填局域网地址，如 http://192.168.1.10:8787", 12, 0xff9aa6b8, false);
        hint.setPadding(0, Util.dp(8), 0, 0);
        card.addView(hint);
        final EditText input = new EditText(this);
        input.setText(Session.serverBase());
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setTextColor(0xffffffff);
        input.setTextSize(14);
        input.setBackground(Theme.roundStroke(0xff0a0c10, 0xff232b37, 12, 1));
        input.setPadding(Util.dp(12), Util.dp(10), Util.dp(12), Util.dp(10));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
        ip.topMargin = Util.dp(12);
        card.addView(input, ip);

        LinearLayout bar = Theme.row(this);
        bar.setGravity(Gravity.END);
        TextView cancel = Theme.smallButton(this, "恢复默认", false);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Only refills the field; nothing is saved until the save button is pressed.
            input.setText("https://photo-service.example"); } });
        TextView ok = Theme.smallButton(this, "保存并测试", true);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            String url = input.getText().toString().trim();
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                App.toast("请填写 http:// 或 https:// 开头的地址");
                return;
            }
            // The address is saved before testing, so fetchConfig below already goes to the new
            // server, and a failed test leaves the new address in place, as the failure toast
            // says.
            Session.setServerBase(url);
            dlg.dismiss();
            final LoadingDialog loading = LoadingDialog.show(ProfileActivity.this, "正在测试连接…");
            App.io(new Runnable() { @Override public void run() {
                final Api.Resp r = AiService.fetchConfig(6000);
                App.ui(new Runnable() { @Override public void run() {
                    LoadingDialog.dismissSafe(loading);
                    if (r.ok && r.rawText != null) {
                        // The config text from the new server replaces the current Config before
                        // the page is rebuilt.
                        Config.update(r.rawText);
                        App.toast("连接成功，已切换服务器");
                        // recreate() rebuilds the activity, so rows that read Session at build
                        // time, such as the server row, show the new address.
                        recreate();
                    } else {
                        App.toast("连接失败：" + r.errorText() + "（地址已保存）");
                    }
                } });
            } });
        } });
        bar.addView(cancel);
        bar.addView(Theme.hspace(this, 8));
        bar.addView(ok);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = Util.dp(14);
        card.addView(bar, bp);
        FrameLayout.LayoutParams cardP = new FrameLayout.LayoutParams(-1, -2);
        cardP.gravity = Gravity.CENTER;
        cardP.setMargins(Util.dp(22), 0, Util.dp(22), 0);
        container.addView(card, cardP);
        dlg.setContentView(container);
        Window w = dlg.getWindow();
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(-1, -1); }
        showDialogSafely(dlg);
    }

    private void checkUpdate() {
        // Loads the remote config and compares its app versionCode with BuildConfig.VERSION_CODE.
        // Only on success is the config stored through Config.update and the check time recorded;
        // a failure changes neither.
        final LoadingDialog loading = LoadingDialog.show(this, "正在检查更新…");
        App.io(new Runnable() { @Override public void run() {
            final Api.Resp r = AiService.fetchConfig(Api.TIMEOUT_SHORT);
            App.ui(new Runnable() { @Override public void run() {
                LoadingDialog.dismissSafe(loading);
                if (r.ok && r.rawText != null) {
                    Config c = Config.update(r.rawText);
                    Session.setLastUpdateCheck(System.currentTimeMillis());
                    // A server versionCode of 3 opens the update dialog; 2 or lower shows the
                    // up-to-date toast.
                    if (c.app.versionCode > BuildConfig.VERSION_CODE) {
                        showUpdateDialog(c);
                    } else App.toast("已是最新版本 v1.0.1");
                } else App.toast("检查更新失败：" + r.errorText());
            } });
        }});
    }

    private void showUpdateDialog(final Config c) {
        // Shows the new version name as the title and the server's update note, with a fixed
        // suggestion when the note is empty.
        final Dialog dlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout container = new FrameLayout(this); container.setBackgroundColor(0x99000000);
        LinearLayout card = Theme.column(this);
        card.setBackground(Theme.roundStroke(0xff151a22, 0xff232b37, 20, 1));
        card.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(16));
        TextView t = Theme.text(this, "发现新版本 v" + c.app.versionName, 17, 0xffffffff, true); t.setTypeface(Theme.TF_MEDIUM); card.addView(t);
        TextView m = Theme.text(this, TextUtils.isEmpty(c.app.updateNote) ? "建议更新到最新版本以获得更好的体验。" : c.app.updateNote, 13, 0xff9aa6b8, false);
        m.setPadding(0, Util.dp(10), 0, Util.dp(14)); card.addView(m);
        LinearLayout bar = Theme.row(this); bar.setGravity(Gravity.END);
        TextView cancel = Theme.smallButton(this, "稍后", false);
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dlg.dismiss(); } });
        TextView ok = Theme.smallButton(this, "立即更新", true);
        ok.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dlg.dismiss();
            // An empty apkUrl falls back to the fixed service address, so the button always opens
            // some page in the browser.
            Util.openBrowser(ProfileActivity.this, TextUtils.isEmpty(c.app.apkUrl) ? "https://photo-service.example" : c.app.apkUrl);
        } });
        bar.addView(cancel); bar.addView(Theme.hspace(this, 8)); bar.addView(ok);
        card.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-1, -2);
        cp.gravity = Gravity.CENTER; cp.setMargins(Util.dp(24), 0, Util.dp(24), 0);
        container.addView(card, cp);
        dlg.setContentView(container);
        Window w = dlg.getWindow();
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent); w.setLayout(-1, -1); }
        showDialogSafely(dlg);
    }

    /**
     * Points callback for balance or membership changes. Only the two stat values change; header
     * fields and the badge keep their build-time text.
     */
    @Override public void onPointsChanged(int points, boolean isMember, String detail) {
        if (pointsRowValue != null) pointsRowValue.setText(String.valueOf(points));
        // Text and color are set together so a membership change flips both, using the same pair
        // chosen in buildLayout.
        if (memberRowValue != null) { memberRowValue.setText(isMember ? "已开通" : "未开通"); memberRowValue.setTextColor(isMember ? 0xff00d2ff : 0xff9aa6b8); }
    }

    /**
     * Re-fetches the user every time the page comes to the front, for example after returning from
     * PointsActivity, so changes made there reach the stat cards.
     */
    @Override protected void onResume() { super.onResume(); refreshMe(); }
    /**
     * Removes the listener added in onCreate so Points stops calling into this destroyed page, and
     * dismisses the loading and any open dialog so no window outlives the page.
     */
    @Override protected void onDestroy() { Points.removeListener(this); LoadingDialog.dismissSafe(loading); if (activeDialog != null) activeDialog.dismiss(); super.onDestroy(); }

    /** 头像：渐变圆 + 昵称首字 */
    public static class Avatar extends View {
        /**
         * The gradient shader on this paint is replaced on every draw.
         */
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Avatar(Context ctx) {
            super(ctx);
            // Center alignment makes the x passed to drawText the horizontal middle of the text.
            text.setColor(0xffffffff); text.setTextSize(Util.sp(22)); text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Theme.TF_MEDIUM);
        }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // The radius is half the shorter side, so the circle fits a non-square view; in the
            // 56dp square used above, cx = cy = r = 28dp.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
            // The gradient spans the view's diagonal and is rebuilt on each draw, so it follows
            // size changes.
            bg.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xff6c5ce7, 0xff00d2ff, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, bg);
            String nick = Session.nickname();
            // The nickname is read from Session on every draw, and its first char is shown; an
            // empty nickname draws "AI".
            String ch = TextUtils.isEmpty(nick) ? "AI" : nick.substring(0, 1);
            // The baseline sits sp(4) below the center to place the glyphs roughly in the vertical
            // middle of the circle.
            c.drawText(ch, cx, cy + Util.sp(8) / 2f, text);
        }
    }
}
