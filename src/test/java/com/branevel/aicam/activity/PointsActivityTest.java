/*
 * Tests PointsActivity under Robolectric against a local backend. Each test calls open, which
 * starts the backend from a config file, signs a device in through AiService.deviceAuth, stores
 * the token and user in Session and Points, optionally credits points, builds the activity and
 * waits until both the packages and the ledger have rendered. Tests then click labels, read the
 * pay intents the screen starts, send results back with receiveResult, and check toasts, dialogs
 * and Points state. The @After hook stops the backend, so every test begins with a fresh one.
 */
package com.branevel.aicam.activity;

import static com.branevel.aicam.Views.tap;
import static com.branevel.aicam.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The points center and its purchase flow (WechatPay) against the stand-in backend in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PointsActivityTest {

    /**
     * Set by open and read by every helper and test, so open must run before anything that uses
     * them.
     */
    private Activity a;
    private View root;

    @After
    public void stopBackend() {
        Backend.stop();
    }

    /** Signs the device in on a fresh stand-in (with the given config) and opens the screen. */
    private void open(String config, int credits) throws Exception {
        Session.setServerBase(Backend.start(config, 0));
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-p", "Pixel", "15", "1.0.1");
        Session.setToken(r.data.token);
        Points.applyUser(r.data.user);
        // Each call credits one point, so the balance equals credits and each credit becomes its
        // own ledger row. For example, 21 credits give a balance of 21 and 21 rows.
        for (int i = 0; i < credits; i++) Backend.credit(Session.uid(), 1);
        // The host's network: Robolectric's default one lacks the internet capability.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        a = Robolectric.buildActivity(PointsActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        // Waits for the recharge button and also for either a ledger row label (when credits were
        // added) or the empty-ledger text. Tests therefore start only after both sections have
        // loaded.
        waitFor(() -> Views.find(root, "立即充值") != null
                && Views.find(root, credits > 0 ? "管理员调整" : "暂无积分明细") != null);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the first button with this label and returns the pay page it opens for a result. */
    private ShadowActivity.IntentForResult buy(String label) throws Exception {
        // The pay page can start some time after the click, so the helper polls with peek, which
        // leaves the intent queued. It then takes the intent with getNext, so a later buy waits
        // for a new one.
        ShadowActivity sa = shadowOf(a);
        Views.click(root, label);
        waitFor(() -> sa.peekNextStartedActivityForResult() != null);
        return sa.getNextStartedActivityForResult();
    }

    @Test
    public void listsPackagesAndVipPlansWithTheBalance() throws Exception {
        open("stubs/config.json", 7);
        String shown = Views.texts(root);
        // Views.texts joins the screen's texts with newlines, so each contains check tests both
        // the values and their order. Here the balance label must be followed directly by 7.
        assertTrue(shown.contains("当前积分\n7\n"));
        assertTrue(shown.contains("小试牛刀\n120 积分\n含赠送 20 积分\n¥9.90\n立即充值"));
        assertTrue(shown.contains("超值套餐\n热门\n600 积分"));
        assertTrue(shown.contains("月度会员\n30 天 · 300 积分\n· 每月赠送 300 积分\n¥29.90\n立即开通"));
    }

    @Test
    public void aCancelledPayPageClosesUnpaidAndAPaidVipOrderRaisesTheBalanceAndMembership() throws Exception {
        open("stubs/config.json", 0);
        ShadowActivity.IntentForResult pay = buy("立即充值");
        assertEquals(PayWebActivity.class.getName(), pay.intent.getComponent().getClassName());
        String orderId = pay.intent.getStringExtra(PayWebActivity.EXTRA_ORDER_ID);
        // The pay URL must be the current server base, then /pay/, then the order id carried in
        // the same intent.
        assertEquals(Session.serverBase() + "/pay/" + orderId, pay.intent.getStringExtra(PayWebActivity.EXTRA_URL));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertNotNull(Views.find(wait.getWindow().getDecorView(), "等待支付结果…"));

        // The user leaves the pay page without paying: one last check, then onClosed (no toast).
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        // A cancel with no data must close the waiting dialog without a toast and leave the
        // balance at 0.
        waitFor(() -> !wait.isShowing());
        assertNull(toast());
        assertEquals(0, Points.get());

        // The same WechatPay serves the next purchase, the VIP plan; test code marks that order paid
        // and "我已完成支付" checks at once. The user from /me brings the membership.
        pay = buy("立即开通");
        // The order is marked paid before RESULT_OK is delivered, so the single check that follows
        // finds it paid.
        Backend.markPaid(pay.intent.getStringExtra(PayWebActivity.EXTRA_ORDER_ID));
        shadowOf(a).receiveResult(pay.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> "支付成功，+300 积分".equals(toast()));
        // The balance of 300 matches the plan's 300 points, and the membership label must appear
        // too. Waiting for both covers the refreshed user arriving after the toast.
        waitFor(() -> Views.texts(root).contains("当前积分\n300\n") && Views.find(root, "充值 月度会员") != null);
        assertTrue(Points.isMember());
        assertTrue(Views.texts(root).contains("会员至 "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void payNotEnabledPointsToTheRedeemCode() throws Exception {
        String cfg = new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
        File off = File.createTempFile("nopay", ".json");
        // The replace only works while the config holds exactly "payEnabled": true. If that text
        // changes, payment stays enabled and the test fails.
        Files.write(off.toPath(), cfg.replace("\"payEnabled\": true", "\"payEnabled\": false").getBytes("UTF-8"));
        open(off.getPath(), 0);
        Views.click(root, "立即充值");
        waitFor(() -> "管理员尚未开通微信支付，可用兑换码充值".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLedgerPagesWithLoadMore() throws Exception {
        open("stubs/config.json", 21);
        // Splitting on the ledger row label gives one more part than there are rows. With 21
        // credits, length 21 means the first page shows 20 rows, and loading more brings it to 22
        // (all 21 rows), after which the button is hidden.
        assertEquals(21, Views.texts(root).split("管理员调整").length);
        View more = Views.find(root, "加载更多");
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        waitFor(() -> Views.texts(root).split("管理员调整").length == 22);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void redeemRefusesShortCodesLocallyAndShowsTheServersRefusal() throws Exception {
        open("stubs/config.json", 0);
        // The padded short code must be refused before any dialog is created, which shows it never
        // reached the server.
        Views.find(root, EditText.class).setText(" WN-1 ");
        tap(root, "兑换");
        assertEquals("请输入正确的兑换码", toast());
        assertNull(ShadowDialog.getLatestDialog());
        Views.find(root, EditText.class).setText("WN-ABCD-1234");
        tap(root, "兑换");
        waitFor(() -> "兑换码无效或已被使用".equals(toast()));
    }
}
