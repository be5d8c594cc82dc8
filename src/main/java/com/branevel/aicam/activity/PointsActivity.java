/*
 * Builds the points center screen in code and keeps it in step with the server: a balance card,
 * VIP plans, top-up packages, a redeem-code field and a paged ledger. Each network call runs
 * inside App.io, and its result is applied inside an App.ui callback that rebuilds the matching
 * container. loadPackages and loadLedger each have a busy flag that drops a repeat call while one
 * is still in flight. Purchases go to WechatPay and come back through payListener, and each of its
 * final callbacks closes the shared loading dialog. The activity registers as a Points listener in
 * onCreate and unregisters in onDestroy.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.ai.AiResult;
import com.branevel.aicam.ai.AiService;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.pay.WechatPay;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.LoadingDialog;
import com.branevel.aicam.ui.Theme;

import java.util.ArrayList;
import java.util.List;

/** 积分中心 */
public class PointsActivity extends Activity implements Points.Listener {

    /**
     * The balance card's labels, which are written in build and then only in onPointsChanged.
     */
    private TextView balanceView, memberView;
    /**
     * Containers that the render methods empty and refill on every load; balanceCard itself is
     * built once.
     */
    private LinearLayout balanceCard, vipBox, packageBox, ledgerBox;
    private EditText redeemInput;
    private TextView ledgerMore;

    /**
     * The last successful packages response; it stays null until the first load succeeds, and
     * showVipSection relies on that.
     */
    private AiResult.PackagesData packagesData;
    /** 根布局，用于投递聚焦会员套餐的任务 */
    private View rootView;

    /**
     * Every ledger row loaded so far, across pages. A reset clears it before its request is sent.
     */
    private final List<AiResult.LedgerItem> ledgerItems = new ArrayList<AiResult.LedgerItem>();
    /**
     * The 1-based number of the last page that loaded successfully; "load more" asks for this
     * number plus one.
     */
    private int ledgerPage = 1;
    /**
     * ledgerLoading and dataLoading are busy flags that are set before the IO task and cleared
     * first in its UI callback. ledgerHasMore decides whether the load-more button is shown.
     */
    private boolean ledgerHasMore, ledgerLoading, dataLoading;

    /**
     * The dialog that the current purchase or redemption shows. It is set to null after each
     * dismissal, so the pay callbacks can tell whether one is still showing.
     */
    private LoadingDialog loading;
    private WechatPay wechatPay;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Util.setTranslucentStatus(getWindow());
        // Registered before any load starts, so a balance change during the first requests still
        // reaches the card.
        Points.addListener(this);
        wechatPay = new WechatPay(this);
        wechatPay.setListener(payListener);
        setContentView(build());
        // If config is older than 30 seconds it is synced and both sections reload afterwards. The
        // direct loads below start at once, so the deferred reload is dropped if the busy flags
        // are still set.
        Config.syncIfStale(30 * 1000L, new Runnable() {
            public void run() { loadPackages(); loadLedger(true); }
        });
        loadPackages();
        loadLedger(true);
    }

    // ===== 布局 ================================================================================

    private View build() {
        LinearLayout root = Theme.column(this);
        root.setBackgroundColor(0xFF0A0C10);
        rootView = root;
        // The top inset is added to the top bar's padding so it sits below the translucent status
        // bar.
        int st = Util.safeTop(root);

        // 顶栏
        LinearLayout top = Theme.row(this);
        top.setPadding(Util.dp(10), st + Util.dp(8), Util.dp(16), Util.dp(10));
        IconButton back = new IconButton(this, 13);
        back.setShowBackground(false);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });
        top.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));
        TextView title = Theme.text(this, "积分中心", 17, 0xFFFFFFFF, true);
        title.setTypeface(Theme.TF_MEDIUM);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tp.leftMargin = Util.dp(4);
        top.addView(title, tp);
        TextView refresh = Theme.smallButton(this, "刷新", false);
        refresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadPackages(); loadLedger(true); }
        });
        top.addView(refresh);
        root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout body = Theme.column(this);
        // The bottom inset is added to the padding so the last ledger row can scroll above the
        // navigation area.
        body.setPadding(Util.dp(18), Util.dp(6), Util.dp(18), Util.dp(26) + Util.safeBottom(root));

        // 余额卡
        balanceCard = Theme.column(this);
        balanceCard.setBackground(Theme.gradient(20, 0xFF3B2F7A, 0xFF0E4E66));
        balanceCard.setPadding(Util.dp(20), Util.dp(18), Util.dp(20), Util.dp(18));
        balanceCard.addView(Theme.text(this, "当前积分", 13, 0xCCFFFFFF, false));
        // Starts from the locally known balance; loadPackages replaces it with the server value.
        balanceView = Theme.text(this, String.valueOf(Points.get()), 42, 0xFFFFC857, true);
        balanceView.setTypeface(Theme.TF_MEDIUM);
        balanceCard.addView(balanceView);
        LinearLayout mrow = Theme.row(this);
        memberView = Theme.text(this, Points.memberLabel(), 13, 0xCCFFFFFF, false);
        mrow.addView(memberView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView vipBtn = Theme.smallButton(this, "开通会员", true);
        vipBtn.setOnClickListener(new View.OnClickListener() {
            // Does not scroll; see showVipSection.
            public void onClick(View v) { showVipSection(); }
        });
        mrow.addView(vipBtn);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mp.topMargin = Util.dp(12);
        balanceCard.addView(mrow, mp);
        TextView hint = Theme.text(this, "积分用于 AI 识物 / 换背景 / 换人物 / 换装 / 换产品，失败自动退回",
                11, 0x99FFFFFF, false);
        hint.setPadding(0, Util.dp(10), 0, 0);
        balanceCard.addView(hint);
        body.addView(balanceCard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 会员套餐
        body.addView(sectionTitle("会员套餐"));
        vipBox = Theme.column(this);
        body.addView(vipBox);

        // 充值套餐
        body.addView(sectionTitle("充值套餐"));
        packageBox = Theme.column(this);
        body.addView(packageBox);

        // 兑换
        body.addView(sectionTitle("兑换码"));
        LinearLayout rrow = Theme.row(this);
        redeemInput = new EditText(this);
        redeemInput.setHint("输入兑换码，如 WN-XXXX-XXXX");
        redeemInput.setHintTextColor(0xFF63708A);
        redeemInput.setTextColor(0xFFFFFFFF);
        redeemInput.setTextSize(14);
        redeemInput.setSingleLine(true);
        redeemInput.setInputType(InputType.TYPE_CLASS_TEXT);
        redeemInput.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 14, 1));
        redeemInput.setPadding(Util.dp(14), Util.dp(11), Util.dp(14), Util.dp(11));
        rrow.addView(redeemInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView redeemBtn = Theme.smallButton(this, "兑换", true);
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { redeem(); }
        });
        LinearLayout.LayoutParams rbp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rbp.leftMargin = Util.dp(10);
        rrow.addView(redeemBtn, rbp);
        body.addView(rrow);

        // 流水
        body.addView(sectionTitle("积分明细"));
        ledgerBox = Theme.column(this);
        body.addView(ledgerBox);
        ledgerMore = Theme.smallButton(this, "加载更多", false);
        // Hidden until renderLedger finds that more pages exist.
        ledgerMore.setVisibility(View.GONE);
        ledgerMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadLedger(false); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = Util.dp(10);
        body.addView(ledgerMore, lp);

        sv.addView(body);
        // Zero height with weight 1, so the scroll view takes all space below the top bar.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        return root;
    }

    /**
     * Shared heading style; the top and bottom margins space the sections apart.
     */
    private TextView sectionTitle(String s) {
        TextView t = Theme.text(this, s, 16, 0xFFFFFFFF, true);
        t.setTypeface(Theme.TF_MEDIUM);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Util.dp(22);
        lp.bottomMargin = Util.dp(8);
        t.setLayoutParams(lp);
        return t;
    }

    // ===== 套餐 / 流水 =========================================================================

    private void loadPackages() {
        // A refresh tap while a load is running is ignored rather than queued.
        if (dataLoading) return;
        dataLoading = true;
        App.io(new Runnable() {
            public void run() {
                final AiResult<AiResult.PackagesData> r = AiService.packages();
                App.ui(new Runnable() {
                    public void run() {
                        dataLoading = false;
                        // On failure only packageBox shows the error, and vipBox keeps whatever it
                        // showed before.
                        if (!r.ok || r.data == null) { renderError(packageBox, r.errorText()); return; }
                        packagesData = r.data;
                        Points.setBalance(r.data.balance);
                        renderVip(r.data.vipPlans);
                        // The balance is overwritten on every successful load, so the card shows
                        // the server value.
                        renderPackages(r.data.packages, r.data.redeemEnabled);
                    }
                });
            }
        });
    }

    /**
     * Puts every plan in a single row with equal weights, so three plans each get a third of the
     * width minus the 8dp right margins.
     */
    private void renderVip(List<AiResult.PackageItem> plans) {
        vipBox.removeAllViews();
        if (plans == null || plans.isEmpty()) {
            vipBox.addView(Theme.text(this, "暂无会员套餐", 13, 0xFF63708A, false));
            return;
        }
        LinearLayout row = Theme.row(this);
        for (final AiResult.PackageItem p : plans) {
            LinearLayout card = Theme.column(this);
            card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF4A3B8A, 16, 1));
            card.setPadding(Util.dp(14), Util.dp(12), Util.dp(14), Util.dp(12));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.rightMargin = Util.dp(8);
            card.addView(Theme.text(this, p.name, 14, 0xFFFFFFFF, true));
            TextView sub = Theme.text(this, p.days + " 天 · " + p.points + " 积分", 11, 0xFF9AA6B8, false);
            sub.setPadding(0, Util.dp(4), 0, 0);
            card.addView(sub);
            StringBuilder sb = new StringBuilder();
            // Builds one bullet line per benefit. trim drops the final newline, and an empty list
            // falls back to a default line.
            for (String bb : p.benefits) sb.append("· ").append(bb).append("\n");
            TextView bt = Theme.text(this, sb.length() == 0 ? "· 会员专属 AI 能力" : sb.toString().trim(),
                    10, 0xFFB9ACFF, false);
            bt.setPadding(0, Util.dp(6), 0, Util.dp(6));
            card.addView(bt);
            TextView price = Theme.text(this, "¥" + p.priceText(), 18, 0xFFFFC857, true);
            price.setTypeface(Theme.TF_MEDIUM);
            card.addView(price);
            TextView btn = Theme.smallButton(this, "立即开通", true);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { purchase("vip", p.id, p); }
            });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.topMargin = Util.dp(8);
            card.addView(btn, bp);
            row.addView(card, lp);
        }
        vipBox.addView(row);
    }

    /**
     * Lays packages out two per row: an even index starts a new row. With three packages the rows
     * are [0,1] and [2], and the lone last card fills its row.
     */
    private void renderPackages(List<AiResult.PackageItem> pkgs, boolean redeemEnabled) {
        packageBox.removeAllViews();
        if (pkgs == null || pkgs.isEmpty()) {
            packageBox.addView(Theme.text(this, "管理员尚未配置充值套餐", 13, 0xFF63708A, false));
            return;
        }
        LinearLayout row = null;
        for (int i = 0; i < pkgs.size(); i++) {
            final AiResult.PackageItem p = pkgs.get(i);
            if (i % 2 == 0) {
                row = Theme.row(this);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap.
                rp.topMargin = i == 0 ? 0 : Util.dp(8);
                packageBox.addView(row, rp);
            }
            LinearLayout card = Theme.column(this);
            card.setBackground(Theme.roundStroke(0xFF151A22, 0xFF232B37, 16, 1));
            card.setPadding(Util.dp(14), Util.dp(12), Util.dp(14), Util.dp(12));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Only the left card of a pair has a right margin, which gives the gap between the two
            // columns.
            cp.rightMargin = (i % 2 == 0) ? Util.dp(8) : 0;
            row.addView(card, cp);

            LinearLayout trow = Theme.row(this);
            trow.addView(Theme.text(this, p.name, 14, 0xFFFFFFFF, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (!TextUtils.isEmpty(p.tag)) trow.addView(Theme.badge(this, p.tag, 0xFFFFC857));
            card.addView(trow);

            // actualPoints is the total shown; bonus is shown separately, and only when it is
            // positive.
            TextView pt = Theme.text(this, (p.actualPoints()) + " 积分", 20, 0xFF00D2FF, true);
            pt.setTypeface(Theme.TF_MEDIUM);
            pt.setPadding(0, Util.dp(6), 0, 0);
            card.addView(pt);
            if (p.bonus > 0) card.addView(Theme.text(this, "含赠送 " + p.bonus + " 积分", 10, 0xFF9AA6B8, false));
            TextView price = Theme.text(this, "¥" + p.priceText(), 17, 0xFFFFC857, true);
            price.setPadding(0, Util.dp(6), 0, 0);
            card.addView(price);
            TextView btn = Theme.smallButton(this, "立即充值", true);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { purchase("points", p.id, p); }
            });
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.topMargin = Util.dp(8);
            card.addView(btn, bp);
        }
        // The note that redeem codes are not open is added under the packages and only when there
        // are packages; an empty list returns before this.
        if (!redeemEnabled) {
            TextView tip = Theme.text(this, "兑换码功能暂未开放", 11, 0xFF63708A, false);
            tip.setPadding(0, Util.dp(8), 0, 0);
            packageBox.addView(tip);
        }
    }

    /**
     * The retry button always calls loadPackages, whichever box shows the error.
     */
    private void renderError(LinearLayout box, String msg) {
        box.removeAllViews();
        box.addView(Theme.text(this, msg, 13, 0xFFFF5C7A, false));
        TextView retry = Theme.smallButton(this, "重试", false);
        retry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { loadPackages(); }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Util.dp(8);
        box.addView(retry, lp);
    }

    /**
     * Loads page 1 when reset is true, otherwise the page after ledgerPage. The page number is
     * fixed before the request so the callback records exactly the page it asked for.
     */
    private void loadLedger(final boolean reset) {
        if (ledgerLoading) return;
        ledgerLoading = true;
        final int page = reset ? 1 : ledgerPage + 1;
        // Cleared up front, so a failed reset leaves the list empty instead of showing stale rows.
        if (reset) ledgerItems.clear();
        App.io(new Runnable() {
            public void run() {
                final AiResult<AiResult.LedgerPage> r = AiService.ledger(page);
                App.ui(new Runnable() {
                    public void run() {
                        ledgerLoading = false;
                        if (!r.ok || r.data == null) {
                            // A failed "load more" changes nothing: ledgerPage and the rows stay
                            // as they were, so the next tap asks for the same page again.
                            if (reset) {
                                ledgerBox.removeAllViews();
                                ledgerBox.addView(Theme.text(PointsActivity.this, r.errorText(), 13, 0xFF63708A, false));
                                ledgerMore.setVisibility(View.GONE);
                            }
                            return;
                        }
                        ledgerPage = page;
                        ledgerItems.addAll(r.data.items);
                        // More pages exist while fewer rows than total are loaded and the last
                        // page was not empty. With total 45 and pages of 20: 20, then 40 gives
                        // true, and 45 gives false. An empty page also stops paging even if the
                        // count is short.
                        ledgerHasMore = ledgerItems.size() < r.data.total && !r.data.items.isEmpty();
                        renderLedger();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds every row from ledgerItems on each call, not only the new page.
     */
    private void renderLedger() {
        ledgerBox.removeAllViews();
        if (ledgerItems.isEmpty()) {
            ledgerBox.addView(Theme.text(this, "暂无积分明细", 13, 0xFF63708A, false));
            ledgerMore.setVisibility(View.GONE);
            return;
        }
        for (AiResult.LedgerItem it : ledgerItems) {
            LinearLayout row = Theme.row(this);
            row.setPadding(0, Util.dp(10), 0, Util.dp(10));
            LinearLayout left = Theme.column(this);
            left.addView(Theme.text(this,
                    TextUtils.isEmpty(it.reason) ? typeName(it.type) : it.reason, 14, 0xFFFFFFFF, false));
            TextView t = Theme.text(this, Util.formatTime(it.createdAt), 11, 0xFF63708A, false);
            t.setPadding(0, Util.dp(3), 0, 0);
            left.addView(t);
            row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Negative numbers already carry a minus sign, so only positive ones get a plus. Zero
            // shows "0" in the positive color, because the color test is >= 0.
            TextView d = Theme.text(this, (it.delta > 0 ? "+" : "") + it.delta, 16,
                    it.delta >= 0 ? 0xFF3DDC97 : 0xFFFF5C7A, true);
            d.setTypeface(Theme.TF_MEDIUM);
            row.addView(d);
            ledgerBox.addView(row);
            ledgerBox.addView(Theme.divider(this));
        }
        ledgerMore.setVisibility(ledgerHasMore ? View.VISIBLE : View.GONE);
    }

    /**
     * Unknown or null types get the generic label.
     */
    private String typeName(String type) {
        if ("recharge".equals(type)) return "充值";
        if ("consume".equals(type)) return "AI 消耗";
        if ("gift".equals(type)) return "赠送";
        if ("admin".equals(type)) return "管理员调整";
        if ("refund".equals(type)) return "失败退回";
        return "积分变动";
    }

    // ===== 购买 / 兑换 =========================================================================

    private void purchase(String type, int packageId, AiResult.PackageItem pkg) {
        if (!Util.isNetworkAvailable()) {
            App.toast("网络不可用，请检查网络后重试");
            return;
        }
        // The dialog stays open until a payListener callback dismisses it.
        loading = LoadingDialog.show(this, "正在创建订单…");
        wechatPay.pay(type, packageId);
    }

    private void redeem() {
        final String code = redeemInput.getText().toString().trim();
        // Codes shorter than six characters after trimming are rejected before any request is
        // sent.
        if (code.length() < 6) { App.toast("请输入正确的兑换码"); return; }
        loading = LoadingDialog.show(this, "正在兑换…");
        App.io(new Runnable() {
            public void run() {
                final AiResult<AiResult.RedeemData> r = AiService.redeem(code);
                App.ui(new Runnable() {
                    public void run() {
                        // Dismissed before any result is handled, so it also closes on failure.
                        LoadingDialog.dismissSafe(loading); loading = null;
                        if (!r.ok || r.data == null) { App.toast(r.errorText()); return; }
                        // The balance is only overwritten when pointsLeft is zero or more;
                        // otherwise it waits for the reload below.
                        if (r.data.pointsLeft >= 0) Points.setBalance(r.data.pointsLeft);
                        redeemInput.setText("");
                        App.toast(TextUtils.isEmpty(r.data.message)
                                ? "兑换成功，+" + r.data.points + " 积分" : r.data.message);
                        loadPackages();
                        loadLedger(true);
                    }
                });
            }
        });
    }

    // ===== 支付回调 ============================================================================

    private final WechatPay.Listener payListener = new WechatPay.Listener() {
        // The order exists now, so the dialog switches to waiting and gains a cancel action that
        // tears down the payment through wechatPay.destroy.
        public void onOrderCreated(String orderNo, int payType, int orderId) {
            if (loading != null) {
                loading.setMessage("等待支付结果…（请在微信/浏览器完成支付）");
                loading.setCancelVisible(true, new Runnable() {
                    public void run() { wechatPay.destroy(); }
                });
            }
        }

        public void onPayNotEnabled(String msg) {
            LoadingDialog.dismissSafe(loading); loading = null;
            App.toast(msg);
            // Moves focus to the redeem field as the other way to get points.
            if (redeemInput != null) redeemInput.requestFocus();
        }

        public void onPolling(int count) {
            // Updates every fifth poll. The text shows count times two seconds, so count 15 reads
            // 30 seconds.
            if (loading != null && count % 5 == 0)
                loading.setMessage("等待支付结果… 已等待 " + (count * 2) + " 秒");
        }

        public void onPaid(String orderNo, int pointsAdded, int balance) {
            LoadingDialog.dismissSafe(loading); loading = null;
            // Uses the balance from the payment result, then reloads both sections so the ledger
            // shows the new entry.
            Points.setBalance(balance);
            App.toast("支付成功，+" + pointsAdded + " 积分");
            loadPackages();
            loadLedger(true);
        }

        public void onFailed(String msg) {
            LoadingDialog.dismissSafe(loading); loading = null;
            App.toast(msg);
        }

        public void onTimeout() {
            LoadingDialog.dismissSafe(loading); loading = null;
            App.toast("支付结果确认超时，若已扣款请稍后在“我的-检查订单”或联系客服");
        }

        public void onClosed() {
            LoadingDialog.dismissSafe(loading); loading = null;
        }
    };

    /**
     * Forwards results to WechatPay, so payment flows that return through another activity reach
     * it.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (wechatPay != null) wechatPay.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * isVip and code are not used; the label is read again from Points.
     */
    public void onPointsChanged(int balance, boolean isVip, String code) {
        if (balanceView != null) balanceView.setText(String.valueOf(balance));
        if (memberView != null) memberView.setText(Points.memberLabel());
    }

    /** “开通会员”按钮：提示并将焦点引至下方 vipBox；若暂无会员套餐给个简短提示。 */
    private void showVipSection() {
        // Stops only when loaded data shows no plans. Before the first load succeeds it falls
        // through and points to the section anyway.
        if (packagesData != null && packagesData.vipPlans.isEmpty()) {
            App.toast("管理员暂未配置会员套餐");
            return;
        }
        App.toast("请选择下方会员套餐开通");
        // Posted so the focus request runs after the current UI pass.
        if (rootView != null) rootView.post(new Runnable() {
            public void run() {
                if (vipBox != null) vipBox.requestFocus();
            }
        });
    }

    /**
     * Unregisters from Points and ends any running payment before the views go away; the dialog is
     * dismissed so it does not outlive the activity.
     */
    protected void onDestroy() {
        Points.removeListener(this);
        if (wechatPay != null) { wechatPay.destroy(); wechatPay = null; }
        LoadingDialog.dismissSafe(loading);
        super.onDestroy();
    }
}
