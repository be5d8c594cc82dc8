/*
 * Calls AiService and Api directly against a Backend started before each test and stopped after
 * it: sign-in, config sync, orders and the ledger, paid recognize and edit, history, packages,
 * feedback, realtime sessions and a demo config. signIn stores the token and applies the user's
 * points, so it must run before any call that needs an account. buy then creates an order, marks
 * it paid through Backend and queries its status, which credits 120 points. The checks cover both
 * the replies and the Session and Points state the calls update.
 */
package com.branevel.aicam.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.branevel.aicam.Views;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Session;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.stubs.Backend;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's network jobs through AiService/Api against the stand-in backend in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AiServiceTest {

    @Before
    public void startBackend() throws Exception {
        Session.setServerBase(Backend.start());
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private static void signIn() {
        AiResult<AiResult.AuthData> r = AiService.deviceAuth("device-1", "Pixel", "15", "1.0.1");
        // The errorCode is the assertion message, so a failed sign-in reports why.
        assertTrue(r.errorCode, r.ok);
        Session.setToken(r.data.token);
        // Points starts from the server's user record, which holds 0 for a new account.
        Points.applyUser(r.data.user);
    }

    private static String photo(int color) {
        // A flat one-colour 64×48 picture, so recognize's measurement finds one main colour.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return Util.bitmapToBase64Jpeg(b, 1600, 82);
    }

    /** Buys package 1 (120 points); test code marks the order paid, the status query credits it. */
    private static AiResult<AiResult.OrderStatus> buy() throws Exception {
        AiResult<AiResult.OrderData> o = AiService.createOrder("points", 1);
        Backend.markPaid(o.data.orderId);
        return AiService.orderStatus(o.data.orderId);
    }

    @Test
    public void deviceSignInAndMeOutliveARestart() throws Exception {
        signIn();
        String uid = Session.uid();
        // The Backend is started again and Session points at the new base; the old token must
        // still resolve to the same uid, with 0 points.
        Session.setServerBase(Backend.start());
        Api.Resp me = AiService.fetchMe();
        assertTrue(me.ok);
        assertEquals(uid, me.body().getJSONObject("user").getString("uid"));
        assertEquals(0, me.body().getJSONObject("user").getInt("points"));
    }

    @Test
    public void unauthorizedReplyMarksTheSession() {
        // A token the Backend never issued; the reply becomes E_UNAUTHORIZED and also sets
        // Session.unauthorized.
        Session.setToken("100000001.forged");
        Api.Resp me = AiService.fetchMe();
        assertEquals(Api.E_UNAUTHORIZED, me.errorCode);
        assertTrue(Session.unauthorized());
    }

    @Test
    public void configSyncAppliesTheServerSettings() {
        Api.Resp r = AiService.fetchConfig(3000);
        assertTrue(r.ok);
        // Config.update parses the raw text of the reply and returns the new Config; the cost of 3
        // and the preset name 海边 come from the Backend's default config.
        Config c = Config.update(r.rawText);
        assertTrue(c.aiReady);
        assertEquals(3, c.costOf(Config.TASK_BACKGROUND));
        assertEquals("海边", c.backgroundPresets.get(1).name);
    }

    @Test
    public void orderStaysUnpaidUntilPaidThenCreditsOnceIntoTheLedger() throws Exception {
        signIn();
        // A new order is pending, with a pay URL under the server base, and polling it credits
        // nothing until markPaid.
        AiResult<AiResult.OrderData> o = AiService.createOrder("points", 1);
        assertEquals("pending", o.data.status);
        assertTrue(o.data.pay.url.startsWith(Session.serverBase() + "/pay/"));
        assertEquals("pending", AiService.orderStatus(o.data.orderId).data.status);
        assertEquals(0, Points.get());
        Backend.markPaid(o.data.orderId);
        assertEquals(120, AiService.orderStatus(o.data.orderId).data.points);
        // A second status query after payment must not credit again: the balance stays at 120 and
        // the ledger holds one recharge entry.
        AiService.orderStatus(o.data.orderId);
        assertEquals(120, Points.get());
        AiResult<AiResult.LedgerPage> l = AiService.ledger(1);
        assertEquals(1, l.data.total);
        assertEquals("recharge", l.data.items.get(0).type);
        assertEquals(120, l.data.items.get(0).delta);
    }

    @Test
    public void recognizeIsRefusedWithoutPointsAndMeasuresThePhotoOnceBought() throws Exception {
        signIn();
        // With 0 points checkPoints gives a non-null result, and the server itself refuses
        // recognize with POINTS_NOT_ENOUGH.
        assertNotNull(AiService.checkPoints(Config.TASK_RECOGNIZE));
        AiResult<AiResult.RecognizeData> r = AiService.recognize(photo(Color.RED), "", Util.uuid());
        assertEquals("POINTS_NOT_ENOUGH", r.errorCode);
        buy();
        r = AiService.recognize(photo(Color.RED), "", Util.uuid());
        // Once bought, recognize returns a demo answer that measures the red photo and costs 2
        // points, taking 120 down to 118.
        assertTrue(r.errorCode, r.ok && r.demo);
        assertTrue(r.data.objects.get(0).label.startsWith("红"));
        assertEquals(118, Points.get());
    }

    @Test
    public void historyPageListsEditedImagesServedByTheBackend() throws Exception {
        signIn();
        buy();
        AiResult<AiResult.EditData> e = AiService.edit("background", photo(Color.WHITE), photo(Color.BLACK),
                "", "beach", null, 0.8f, "hd", Util.uuid());
        assertFalse(e.data.imageB64.isEmpty());
        // The background edit costs 3 points, taking 120 down to 117, and leaves one history
        // entry.
        assertEquals(117, Points.get());
        AiResult<AiResult.HistoryPage> h = AiService.history(1, 20);
        assertEquals(1, h.data.total);
        assertEquals("background", h.data.items.get(0).task);
        // The history thumbnail is downloaded from the Backend's thumbUrl and must decode as an
        // image.
        assertNotNull(Util.decodeBytes(Api.download(h.data.items.get(0).thumbUrl, 20000), 300));
    }

    @Test
    public void packagesShowTheBalanceAndRedeemRefusesUnknownCodes() throws Exception {
        signIn();
        buy();
        AiResult<AiResult.PackagesData> p = AiService.packages();
        // The balance equals the 120 bought; the Backend offers two packages, its first VIP plan
        // runs 30 days, and an unknown code gets CODE_INVALID.
        assertEquals(120, p.data.balance);
        assertEquals(2, p.data.packages.size());
        assertEquals(30, p.data.vipPlans.get(0).days);
        assertEquals("CODE_INVALID", AiService.redeem("WN-ABCD-1234").errorCode);
    }

    @Test
    public void feedbackIsAccepted() {
        signIn();
        assertTrue(AiService.feedback("拍照按钮有点小", "").ok);
    }

    /** Issue 18: one server session per start, and a stop while the start is pending settles it. */
    @Test
    public void realtimeStartOpensOneSessionAndAStopWhileStartingClosesIt() throws Exception {
        signIn();
        RealtimeSession s = new RealtimeSession(null, "background", "beach", "", RealtimeSession.MODE_CLOUD, 0, 0, null);
        // Two starts in a row must open one server session, and stop closes it; a start followed
        // at once by stop, before the start settles, must still leave nothing running and no
        // session open.
        s.start();
        s.start();
        Views.settle();
        s.stop();
        Views.settle();
        assertEquals(0, Backend.openSessions());
        s.start();
        s.stop();
        Views.settle();
        assertFalse(s.isRunning());
        assertEquals(0, Backend.openSessions());
    }

    @Test
    public void demoConfigRefusesAiAndPayment() throws Exception {
        File cfg = File.createTempFile("demo", ".json");
        // With aiReady and payEnabled false, the Backend refuses AI with AI_NOT_CONFIGURED and
        // orders with PAY_NOT_ENABLED, even for a signed-in user.
        Files.write(cfg.toPath(), "{\"aiReady\":false,\"payEnabled\":false}".getBytes("UTF-8"));
        Session.setServerBase(Backend.start(cfg.getPath(), 0));
        signIn();
        assertEquals("AI_NOT_CONFIGURED", AiService.recognize(photo(Color.RED), "", Util.uuid()).errorCode);
        assertEquals("PAY_NOT_ENABLED", AiService.createOrder("points", 1).errorCode);
    }
}
