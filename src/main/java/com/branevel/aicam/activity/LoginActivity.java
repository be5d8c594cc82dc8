/*
 * Builds the account screen in code, in one of two modes chosen by the "mode" extra that
 * ProfileActivity sends. "bind" attaches a phone to the current (anonymous) account: phone, an SMS
 * code with a "get code" button whose reply may carry a demo code that fills the field, and a new
 * password. Any other value is "login": account and password. Empty fields are refused before any
 * request. Requests run in App.io and come back through App.ui; on success the reply's token goes
 * to Api.refreshToken and the user (from the reply, else from /me) to Points.applyUser, then the
 * profile is opened again so it rebuilds with the bound phone. Errors show the server's text.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.LoadingDialog;
import com.branevel.aicam.ui.Theme;

import org.json.JSONObject;

/** 账号页：绑定手机号（验证码 + 密码）或账号密码登录。 */
public class LoginActivity extends Activity {

    /** True for "bind"; any other mode value means login. */
    private boolean bindMode;
    private EditText phoneInput, codeInput, passwordInput;
    private TextView codeBtn;
    private LoadingDialog loading;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Util.setTranslucentStatus(getWindow());
        bindMode = "bind".equals(getIntent().getStringExtra("mode"));
        setContentView(build());
    }

    private View build() {
        LinearLayout root = Theme.column(this);
        root.setBackgroundColor(0xFF0A0C10);
        LinearLayout top = Theme.row(this);
        top.setPadding(Util.dp(10), Util.safeTop(root) + Util.dp(8), Util.dp(14), Util.dp(10));
        IconButton back = new IconButton(this, 13);
        back.setShowBackground(false);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        TextView title = Theme.text(this, bindMode ? "绑定手机号" : "账号登录", 17, 0xFFFFFFFF, true);
        title.setTypeface(Theme.TF_MEDIUM);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = Util.dp(4);
        top.addView(title, tp);
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = Theme.column(this);
        body.setPadding(Util.dp(18), Util.dp(6), Util.dp(18), Util.dp(26) + Util.safeBottom(root));
        body.addView(Theme.text(this, bindMode ? "绑定后可用手机号+密码在其他设备登录，积分与作品不丢失"
                : "使用已绑定的手机号和密码登录", 13, Theme.TEXT_2, false));
        phoneInput = input(bindMode ? "手机号" : "手机号 / 账号",
                bindMode ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
        body.addView(phoneInput, Theme.lpm(-1, -2, 0, 14, 0, 0));
        if (bindMode) {
            LinearLayout crow = Theme.row(this);
            codeInput = input("验证码", InputType.TYPE_CLASS_NUMBER);
            crow.addView(codeInput, new LinearLayout.LayoutParams(0, -2, 1));
            codeBtn = Theme.smallButton(this, "获取验证码", false);
            codeBtn.setOnClickListener(v -> sendCode());
            crow.addView(codeBtn, Theme.lpm(-2, -2, 10, 0, 0, 0));
            body.addView(crow, Theme.lpm(-1, -2, 0, 10, 0, 0));
        }
        passwordInput = input(bindMode ? "设置登录密码" : "密码",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(passwordInput, Theme.lpm(-1, -2, 0, 10, 0, 0));
        TextView submit = Theme.button(this, bindMode ? "绑定" : "登录", true);
        submit.setOnClickListener(v -> submit());
        body.addView(submit, Theme.lpm(-1, -2, 0, 18, 0, 0));
        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /** Input style shared with the redeem field of PointsActivity. */
    private EditText input(String hint, int type) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF63708A);
        e.setTextColor(0xFFFFFFFF);
        e.setTextSize(14);
        e.setSingleLine(true);
        e.setInputType(type);
        e.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 14, 1));
        e.setPadding(Util.dp(14), Util.dp(11), Util.dp(14), Util.dp(11));
        return e;
    }

    private static String text(EditText e) { return e.getText().toString().trim(); }

    private void sendCode() {
        final String phone = text(phoneInput);
        if (phone.isEmpty()) { App.toast("请输入手机号"); return; }
        // Disabled while the request runs, so one tap sends one code.
        codeBtn.setEnabled(false);
        App.io(() -> {
            final AiResult<AiResult.AuthData> r = AiService.smsCode(phone);
            App.ui(() -> {
                if (isFinishing()) return;
                codeBtn.setEnabled(true);
                if (!r.ok || r.data == null) { App.toast(r.errorText()); return; }
                // Without an SMS gateway the server hands the code back for the field.
                if (!Util.isEmpty(r.data.demoCode)) {
                    codeInput.setText(r.data.demoCode);
                    App.toast("演示验证码已自动填入");
                } else App.toast("验证码已发送");
            });
        });
    }

    private void submit() {
        final String phone = text(phoneInput), pwd = text(passwordInput);
        final String code = bindMode ? text(codeInput) : "";
        if (phone.isEmpty()) { App.toast(bindMode ? "请输入手机号" : "请输入账号"); return; }
        if (bindMode && code.isEmpty()) { App.toast("请输入验证码"); return; }
        if (pwd.isEmpty()) { App.toast("请输入密码"); return; }
        loading = LoadingDialog.show(this, bindMode ? "正在绑定…" : "正在登录…");
        final boolean bind = bindMode;
        App.io(() -> {
            final AiResult<AiResult.AuthData> r = bind ? AiService.bind(phone, pwd, code) : AiService.login(phone, pwd);
            // ok can come without a token; a login needs one, a bind keeps the current token then.
            final boolean ok = r.ok && r.data != null && (bind || !Util.isEmpty(r.data.token));
            JSONObject user = null;
            if (ok) {
                Api.refreshToken(r.data.token);
                user = r.data.user;
                if (user == null) {
                    Api.Resp me = AiService.fetchMe();
                    if (me != null && me.ok && me.body() != null) user = me.body().optJSONObject("user");
                }
            }
            final JSONObject u = user;
            App.ui(() -> {
                LoadingDialog.dismissSafe(loading); loading = null;
                if (isFinishing()) return;
                if (!ok) { App.toast(r.ok ? "登录失败：服务器未返回登录凭证" : r.errorText()); return; }
                Points.applyUser(u);
                App.toast(bind ? "绑定成功" : "登录成功");
                // Profile reads the phone and nickname only when it builds, so it is opened again
                // (CLEAR_TOP finishes the old instance) instead of just returning to it.
                startActivity(new Intent(this, ProfileActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            });
        });
    }

    @Override protected void onDestroy() {
        LoadingDialog.dismissSafe(loading);
        super.onDestroy();
    }
}
