/*
 * Drives SplashActivity through Robolectric against a local Backend, one start-up path per test:
 * the first-run consent dialog, stored consent with an existing token, the dialog shown when the
 * server never answers, and the update dialogs. startBackend resets the static Config and points
 * Session at a fresh Backend before each test, and stop closes the silent socket and the backend
 * afterwards. A test launches the activity, settles the main looper so the background calls
 * finish, then reads Session, Config and Points, and checks that MainActivity was started and the
 * splash finished.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.dialog;
import static com.branevel.aicam.Views.settle;
import static com.branevel.aicam.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.branevel.aicam.Views;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.stubs.Backend;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up jobs of SplashActivity against the stand-in backend in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Base URL of the Backend started for this test; the retry test types it into the server
     * dialog as the address that works.
     */
    private String base;
    /** A server that takes connections and never answers. */
    private ServerSocket silent;

    @Before
    public void startBackend() throws Exception {
        // Config is static across tests: start each from the defaults (no AI, versionCode 2).
        Config.update("{}");
        // Backend.start returns the base URL, and Session then sends every request SplashActivity
        // makes to it.
        base = Backend.start();
        Session.setServerBase(base);
    }

    @After
    public void stop() throws Exception {
        // Only launchSilent sets silent, so it is null in the other tests; closing it frees the
        // port and fails any connection still waiting on it.
        if (silent != null) silent.close();
        Backend.stop();
    }

    private static SplashActivity launch() {
        // setup() takes the activity through create, start and resume, so the splash's start-up
        // work has already begun when this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static void assertEnteredMain(SplashActivity a) {
        // getNextStartedActivity takes the intent off the queue, so each call consumes one started
        // activity; the checks for further starts rely on this.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Serves a config whose app section is the given JSON. */
    private void serveApp(String app) throws Exception {
        // Wraps the app JSON in a config with aiReady true and hands that file to Backend.start as
        // its configuration.
        Path f = Files.createTempFile("config", ".json");
        Files.write(f, ("{\"aiReady\":true,\"app\":" + app + "}").getBytes(StandardCharsets.UTF_8));
        f.toFile().deleteOnExit();
        Session.setServerBase(Backend.start(f.toString(), 0));
        // Consent is stored in advance, so the launch skips the privacy dialog and goes straight
        // to loading the config.
        Session.setPrivacyAgreed(true);
    }

    @Test
    public void firstRunConsentLoadsConfigSignsInAndEntersMain() throws Exception {
        // The device's account already holds 30 points on the server.
        AiResult<AiResult.AuthData> r = AiService.deviceAuth(Util.deviceId(), "", "", "");
        // deviceAuth with the same Util.deviceId() the splash signs in with creates the account
        // first, so the 30 credited points belong to the user the splash will sign in as.
        Backend.credit(r.data.user.getString("uid"), 30);
        SplashActivity a = launch();
        View d = dialog();
        assertTrue(Views.texts(d).contains("隐私政策与用户协议"));
        Views.click(d, "同意并继续");
        // Consent is saved on the click itself, before settle runs the pending network calls.
        assertTrue(Session.privacyAgreed());
        // Once settled, aiReady, the realtime switches, the token, the uid and the 30 points all
        // come from the server.
        settle();
        assertTrue(Config.current().aiReady);
        // Each feature's realtime switch is the server's: off for recognize, on for background.
        assertFalse(Config.current().realtimeOf("recognize"));
        assertTrue(Config.current().realtimeOf("background"));
        assertTrue(Session.hasToken());
        assertEquals(r.data.user.getString("uid"), Session.uid());
        assertEquals(30, Points.get());
        assertEnteredMain(a);
    }

    @Test
    public void consentLinksOpenTheDocumentsAndDecliningLeaves() {
        // The two links open WebDocActivity with the privacy or the agreement type, and declining
        // finishes the splash without storing consent.
        SplashActivity a = launch();
        View d = dialog();
        tap(d, "隐私政策");
        Intent doc = shadowOf(a).getNextStartedActivity();
        assertEquals(WebDocActivity.class.getName(), doc.getComponent().getClassName());
        assertEquals(WebDocActivity.TYPE_PRIVACY, doc.getStringExtra(WebDocActivity.EXTRA_TYPE));
        tap(d, "用户协议");
        assertEquals(WebDocActivity.TYPE_AGREEMENT, shadowOf(a).getNextStartedActivity().getStringExtra(WebDocActivity.EXTRA_TYPE));
        Views.click(d, "不同意并退出");
        assertTrue(a.isFinishing());
        assertFalse(Session.privacyAgreed());
        // Null means the two document intents were already consumed and MainActivity was never
        // started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void storedConsentSkipsTheDialogAndATokenRefreshesItsUser() throws Exception {
        // A token for another account than this device's: signing in again would switch accounts.
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("another-device", "", "", "");
        String uid = r.data.user.getString("uid");
        Backend.credit(uid, 50);
        Session.setToken(r.data.token);
        Session.setPrivacyAgreed(true);
        SplashActivity a = launch();
        // Checked before settle, because when consent is missing the dialog is already up straight
        // after launch, as the first test shows.
        assertNull(ShadowDialog.getLatestDialog());
        settle();
        assertEquals(r.data.token, Session.token());
        assertEquals(uid, Session.uid());
        assertEquals(50, Points.get());
        assertEnteredMain(a);
    }

    /** Launches against the silent server; the server dialog comes up at 2.6 s. */
    private SplashActivity launchSilent() throws Exception {
        // The test never accepts or answers on this socket, so SplashActivity's request waits
        // instead of failing.
        silent = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Session.setServerBase("http://127.0.0.1:" + silent.getLocalPort());
        Session.setPrivacyAgreed(true);
        // Taken before launch, so the idle below is measured from launch time even though the
        // clock moves during setup.
        long start = SystemClock.uptimeMillis();
        SplashActivity a = launch();
        // Starting the splash's animation moves Robolectric's clock: idle up to just short of 2.6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 2599 - SystemClock.uptimeMillis()));
        assertNull(ShadowDialog.getLatestDialog());
        // The extra 100 ms crosses the 2.6 s mark: launch at t, idle to t+2599 with no dialog,
        // then to t+2699, so the dialog must appear inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Views.texts(dialog()).contains("连接服务器失败"));
        return a;
    }

    private static EditText input(View d) {
        // The server dialog's address field, as Views.find returns it from the dialog's view tree.
        return Views.find(d, EditText.class);
    }

    @Test
    public void slowServerDialogRefusesAnAddressWithoutSchemeAndRetriesAWorkingOne() throws Exception {
        SplashActivity a = launchSilent();
        String slow = Session.serverBase();
        View d = dialog();
        input(d).setText("127.0.0.1:" + silent.getLocalPort());
        Views.click(d, "保存并重试");
        assertEquals("请填写 http:// 或 https:// 开头的完整地址", ShadowToast.getTextOfLatestToast());
        assertEquals(slow, Session.serverBase());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        input(d).setText(base);
        Views.click(d, "保存并重试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(base, Session.serverBase());
        silent.close(); // the first load's pending call fails at once
        settle();
        assertTrue(Config.current().aiReady);
        assertTrue(Session.hasToken());
        assertEnteredMain(a);
    }

    @Test
    public void slowServerDialogDemoModeEntersMainAtOnce() throws Exception {
        // Demo mode in the failure dialog starts MainActivity without waiting for the server, so
        // no token is ever stored.
        SplashActivity a = launchSilent();
        Views.click(dialog(), "演示模式进入");
        assertEnteredMain(a);
        assertFalse(Session.hasToken());
    }

    @Test
    public void newerVersionOffersTheUpdateAndLaterEntersMain() throws Exception {
        // Version code 3 is newer than the default 2 set in startBackend, so after settle an
        // optional dialog names v1.0.2, and choosing later goes on into MainActivity.
        serveApp("{\"versionCode\":3,\"versionName\":\"1.0.2\"}");
        SplashActivity a = launch();
        settle();
        View d = dialog();
        assertTrue(Views.texts(d).contains("发现新版本 v1.0.2"));
        Views.click(d, "稍后再说");
        assertEnteredMain(a);
    }

    @Test
    public void forcedUpdateKeepsTheUserOutOfTheApp() throws Exception {
        // With forceUpdate there is no later button; update opens apkUrl in an ACTION_VIEW intent
        // but keeps the dialog up and the splash running.
        serveApp("{\"versionCode\":3,\"versionName\":\"1.0.2\",\"forceUpdate\":true,\"apkUrl\":\"https://app.example/app.apk\"}");
        SplashActivity a = launch();
        settle();
        View d = dialog();
        assertFalse(Views.texts(d).contains("稍后再说"));
        tap(d, "立即更新");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/app.apk", view.getDataString());
        // Only the download intent was started; opening it does not move the splash on to
        // MainActivity.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        Views.click(d, "退出");
        // Only exit finishes the splash, and it too starts no other activity.
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
