/*
 * Tests ProfileActivity and LoginActivity under Robolectric against a local backend. Before each
 * test the backend starts and the device signs in, with the token and user stored in Session and
 * Points. After each test the backend stops. Navigation is simulated by taking the intent a screen
 * starts and passing it to open for the next screen. Tests fill fields found by edits, tap labels,
 * and check toasts, dialogs, started intents and Session state.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.dialog;
import static com.branevel.aicam.Views.tap;
import static com.branevel.aicam.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.branevel.aicam.Views;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.stubs.Backend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen and the account screen it opens (LoginActivity), against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Replaced on every open, so later lookups and taps act on the most recently opened screen.
     */
    private Activity a;
    private View root;

    @Before
    public void signIn() throws Exception {
        Session.setServerBase(Backend.start());
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-u", "Pixel", "15", "1.0.1");
        Session.setToken(r.data.token);
        Points.applyUser(r.data.user);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /**
     * i may be null, as the ProfileActivity tests pass, and the activity is then started without
     * extras.
     */
    private void open(Class<? extends Activity> c, Intent i) {
        a = Robolectric.buildActivity(c, i).setup().get();
        root = a.getWindow().getDecorView();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The input fields under v, in layout order. */
    private static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            edits(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void bindGetsTheDemoCodeAndProfileThenShowsTheMaskedPhone() throws Exception {
        open(ProfileActivity.class, null);
        Views.click(root, "未绑定手机号，点击绑定");
        Intent bind = shadowOf(a).getNextStartedActivity();
        assertEquals("bind", bind.getStringExtra("mode"));
        open(LoginActivity.class, bind);
        List<EditText> in = edits(root, new ArrayList<>());
        in.get(0).setText("13800138000");
        tap(root, "获取验证码");
        // The code field reaching six characters shows the demo code came back from the code
        // request.
        waitFor(() -> in.get(1).length() == 6);
        in.get(2).setText("secret1");
        tap(root, "绑定");
        // Binding finishes off the tap, so the test waits for the next screen to be started before
        // reading the toast.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals("绑定成功", toast());
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        open(ProfileActivity.class, back);
        // The phone is masked to its first three and last four digits, so 13800138000 shows as
        // 138****8000.
        assertNotNull(Views.find(root, "已绑定 138****8000"));
    }

    @Test
    public void loginShowsTheServersErrorAndAnEmptyPhoneIsRefusedLocally() throws Exception {
        // Binds the phone with secret1 directly through AiService, using the demo code from
        // smsCode. Logging in with secret2 then gets the server's refusal.
        AiService.bind("13800138000", "secret1", AiService.smsCode("13800138000").data.demoCode);
        open(LoginActivity.class, new Intent().putExtra("mode", "login"));
        List<EditText> in = edits(root, new ArrayList<>());
        in.get(0).setText("13800138000");
        in.get(1).setText("secret2");
        tap(root, "登录");
        waitFor(() -> "账号或密码错误".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        open(LoginActivity.class, new Intent().putExtra("mode", "bind"));
        edits(root, new ArrayList<>()).get(2).setText("secret1");
        tap(root, "获取验证码");
        assertEquals("请输入手机号", toast());
        // Clearing the toast ensures the next assertion sees a new toast from the bind tap and not
        // the earlier one.
        ShadowToast.reset();
        tap(root, "绑定");
        assertEquals("请输入手机号", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void serverDialogRefusesANonHttpAddressAndSwitchesToAWorkingOne() throws Exception {
        // Starts a second backend while Session still points at the first, so switching to moved
        // can be observed.
        String moved = Backend.start();
        open(ProfileActivity.class, null);
        Views.click(root, "服务器地址（高级）");
        EditText url = edits(dialog(), new ArrayList<>()).get(0);
        // The non-http scheme must be refused locally with a toast, before any connection test.
        url.setText("ftp://example.org");
        tap(dialog(), "保存并测试");
        assertEquals("请填写 http:// 或 https:// 开头的地址", toast());
        url.setText(moved);
        tap(dialog(), "保存并测试");
        waitFor(() -> "连接成功，已切换服务器".equals(toast()));
        assertEquals(moved, Session.serverBase());
    }

    @Test
    public void clearCacheDeletesTheCachedShots() throws Exception {
        // A file under the cache's shots folder, which clearing the cache must delete.
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shots/capture.jpg");
        shot.getParentFile().mkdirs();
        assertTrue(shot.createNewFile());
        open(ProfileActivity.class, null);
        Views.click(root, "清空缓存");
        tap(dialog(), "清空");
        assertEquals("缓存已清空", toast());
        assertFalse(shot.exists());
    }

    @Test
    public void feedbackRefusesShortTextAndSendsTheRest() throws Exception {
        open(ProfileActivity.class, null);
        Views.click(root, "意见反馈");
        View d = dialog();
        EditText text = edits(d, new ArrayList<>()).get(0);
        // The padded single character is under the four-character minimum and is refused. The
        // seven-character text that follows is accepted.
        text.setText(" 好 ");
        tap(d, "提交");
        assertEquals("请至少输入 4 个字的反馈内容", toast());
        text.setText("拍照按钮有点小");
        tap(d, "提交");
        waitFor(() -> "已收到你的反馈，感谢支持！".equals(toast()));
    }

    @Test
    public void privacyPolicyAndAgreementOpenTheirDocuments() {
        open(ProfileActivity.class, null);
        Views.click(root, "隐私政策");
        assertEquals(WebDocActivity.TYPE_PRIVACY, shadowOf(a).getNextStartedActivity().getStringExtra(WebDocActivity.EXTRA_TYPE));
        Views.click(root, "用户协议");
        assertEquals(WebDocActivity.TYPE_AGREEMENT, shadowOf(a).getNextStartedActivity().getStringExtra(WebDocActivity.EXTRA_TYPE));
    }

    @Test
    public void checkUpdateIsUpToDateOrOffersTheNewVersion() throws Exception {
        open(ProfileActivity.class, null);
        Views.click(root, "检查更新");
        waitFor(() -> "已是最新版本 v1.0.1".equals(toast()));
        String cfg = new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
        File newer = File.createTempFile("newer", ".json");
        // The replace needs the config's exact version text. It raises the version from 1.0.1
        // (code 2) to 1.1.0 (code 3), so the next check offers an update.
        Files.write(newer.toPath(), cfg.replace("\"versionName\": \"1.0.1\", \"versionCode\": 2",
                "\"versionName\": \"1.1.0\", \"versionCode\": 3").getBytes("UTF-8"));
        // Switches the server base while the profile screen stays open, so the second check
        // reaches the newer config.
        Session.setServerBase(Backend.start(newer.getPath(), 0));
        Views.click(root, "检查更新");
        waitFor(() -> Views.find(dialog(), "发现新版本 v1.1.0") != null);
    }

    @Test
    public void logoutGoesBackToTheSplashWhichSignsTheDeviceInAgain() throws Exception {
        // Privacy is marked agreed before the splash runs, because the test later expects the
        // splash to sign the device in again.
        Session.setPrivacyAgreed(true);
        open(ProfileActivity.class, null);
        tap(root, "退出登录");
        tap(dialog(), "退出");
        assertFalse(Session.hasToken());
        Intent splash = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Logging out must clear the token, start the splash and finish the profile screen.
        assertTrue(a.isFinishing());
        open(SplashActivity.class, splash);
        waitFor(Session::hasToken);
    }
}
