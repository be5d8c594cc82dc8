/*
 * Runs one points or VIP purchase at a time for the activity that owns it. pay() creates the
 * order through AiService on App.net, opens the order's pay URL in PayWebActivity for a result and
 * polls the order status every two seconds from a main-thread Handler, with at most one status
 * request in flight. PayWebActivity's result arrives through onActivityResult: RESULT_OK polls at
 * once, RESULT_CANCELED makes one last check and reports onClosed unless the order was paid. Every
 * callback runs on the UI thread and each pay() ends in exactly one final callback. A generation
 * counter, bumped by pay() and destroy(), drops the results of an earlier flow, so destroy() sends
 * nothing and the same instance and listener serve the next pay().
 */
package com.branevel.aicam.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.branevel.aicam.App;
import com.branevel.aicam.activity.PayWebActivity;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Api;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Util;

import java.util.Locale;

import org.json.JSONObject;

/** 微信支付流程：创建订单 → 支付页 → 轮询订单状态，结果回调在主线程。 */
public class WechatPay {

    /** 支付流程回调；onPayNotEnabled/onPaid/onFailed/onTimeout/onClosed 每次 pay 只回调其一。 */
    public interface Listener {
        void onOrderCreated(String orderNo, int payType, int orderId);
        void onPayNotEnabled(String msg);
        void onPolling(int count);
        void onPaid(String orderNo, int pointsAdded, int balance);
        void onFailed(String msg);
        void onTimeout();
        void onClosed();
    }

    private static final int REQ_PAY = 0x5A11;
    private static final int PAY_TYPE_NATIVE = 1, PAY_TYPE_H5 = 2;
    private static final long POLL_MS = 2000;
    /** 90 polls of two seconds: about three minutes before onTimeout. */
    private static final int MAX_POLLS = 90;
    /** Status words, each between bars so a lookup cannot match part of a word. */
    private static final String PAID = "|paid|success|succeeded|finished|completed|";
    private static final String CLOSED = "|closed|failed|cancelled|canceled|expired|refunded|revoked|";

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /** Bumped whenever a flow ends; a result carrying an older value is dropped. */
    private int generation;
    private boolean active, inFlight, closing;
    private String queryId = "", orderNo = "";
    private int orderPoints, polls;

    public WechatPay(Activity activity) { this.activity = activity; }

    public void setListener(Listener l) { listener = l; }

    public void pay(final String kind, final int packageId) {
        stop();
        active = true;
        closing = false;
        polls = 0;
        final int gen = generation;
        App.net(() -> {
            final AiResult<AiResult.OrderData> r = AiService.createOrder(kind, packageId);
            App.ui(() -> { if (gen == generation) onOrder(r); });
        });
    }

    private void onOrder(AiResult<AiResult.OrderData> r) {
        if (!r.ok || r.data == null) {
            stop();
            if (Api.E_PAY_NOT_ENABLED.equals(r.errorCode)) listener.onPayNotEnabled(r.errorText());
            else listener.onFailed(r.errorText());
            return;
        }
        AiResult.OrderData d = r.data;
        // The server's order id is what the status path takes; the trade number is what the user
        // sees. Each falls back to the other.
        queryId = Util.isEmpty(d.orderId) ? d.outTradeNo : d.orderId;
        orderNo = Util.isEmpty(d.outTradeNo) ? d.orderId : d.outTradeNo;
        orderPoints = d.points;
        if (Util.isEmpty(queryId)) { stop(); listener.onFailed("创建订单失败，请稍后重试"); return; }
        String type = Util.isEmpty(d.pay.type) ? Config.payType() : d.pay.type;
        int id = 0;
        try { id = Integer.parseInt(d.orderId); } catch (NumberFormatException ignored) {}
        listener.onOrderCreated(orderNo, type.contains("h5") ? PAY_TYPE_H5 : PAY_TYPE_NATIVE, id);
        if (!active) return;
        if (Util.isEmpty(d.pay.url)) { stop(); listener.onFailed("未获取到支付链接"); return; }
        try {
            activity.startActivityForResult(new Intent(activity, PayWebActivity.class)
                    .putExtra(PayWebActivity.EXTRA_URL, d.pay.url)
                    .putExtra(PayWebActivity.EXTRA_TITLE, "微信支付")
                    .putExtra(PayWebActivity.EXTRA_ORDER_ID, queryId), REQ_PAY);
        } catch (Throwable t) {
            stop();
            listener.onFailed("无法打开支付页面");
            return;
        }
        handler.postDelayed(this::poll, POLL_MS);
    }

    private void poll() {
        if (!active || inFlight) return;
        if (polls >= MAX_POLLS) { stop(); listener.onTimeout(); return; }
        listener.onPolling(++polls);
        check(false);
    }

    /** One status request off the UI thread; last marks the check made after the pay page closed. */
    private void check(final boolean last) {
        inFlight = true;
        final int gen = generation;
        final String id = queryId;
        final int fallbackPoints = orderPoints;
        App.net(() -> {
            final AiResult<AiResult.OrderStatus> r = AiService.orderStatus(id);
            final boolean paid = r.ok && r.data != null && PAID.contains("|" + status(r) + "|");
            final int added = paid && r.data.points > 0 ? r.data.points : fallbackPoints;
            final int balance = paid ? balanceAfter(r, added) : -1;
            App.ui(() -> { if (gen == generation) onStatus(r, paid, added, balance, last); });
        });
    }

    private void onStatus(AiResult<AiResult.OrderStatus> r, boolean paid, int added, int balance, boolean last) {
        inFlight = false;
        String no = orderNo;
        if (paid) { stop(); listener.onPaid(no, added, balance); return; }
        if (closing) {
            // A poll that was already running when the page closed is followed by the last check.
            if (last) { stop(); listener.onClosed(); } else check(true);
            return;
        }
        if (r.ok && r.data != null && CLOSED.contains("|" + status(r) + "|")) {
            stop();
            listener.onFailed("支付未完成（订单已关闭）");
        } else if (!r.ok && (Api.E_ORDER_NOT_FOUND.equals(r.errorCode) || r.isUnauthorized())) {
            stop();
            listener.onFailed(r.errorText());
        } else {
            // Pending, or a failure that may pass (network, server busy): keep polling.
            handler.postDelayed(this::poll, POLL_MS);
        }
    }

    private static String status(AiResult<AiResult.OrderStatus> r) {
        return Util.safe(r.data.status).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Runs on the worker thread: the user's points from /me (the user is applied as Splash does,
     * so a paid VIP plan shows as membership), else the reply's pointsLeft, else the local balance
     * plus the points added.
     */
    private static int balanceAfter(AiResult<?> r, int added) {
        Api.Resp me = AiService.fetchMe();
        JSONObject u = me != null && me.ok && me.body() != null ? me.body().optJSONObject("user") : null;
        if (u != null && u.has("points")) {
            Points.applyUser(u);
            return Math.max(0, u.optInt("points", 0));
        }
        if (r.pointsLeft >= 0) return r.pointsLeft;
        return Points.get() + added;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PAY || !active) return;
        handler.removeCallbacksAndMessages(null);
        if (resultCode == Activity.RESULT_OK) {
            // "我已完成支付": check now instead of waiting for the next tick.
            if (!inFlight) poll();
        } else {
            closing = true;
            if (!inFlight) check(true);
        }
    }

    /** Ends the current flow without any callback; the instance stays usable for a later pay(). */
    public void destroy() { stop(); }

    private void stop() {
        generation++;
        active = false;
        inFlight = false;
        handler.removeCallbacksAndMessages(null);
    }
}
