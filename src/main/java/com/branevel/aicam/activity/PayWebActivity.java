/*
 * Hosts a payment page in an in-app WebView and reports the outcome to the caller through the
 * activity result. The launch intent supplies the URL, an optional title and an order id. onCreate
 * reads these extras, builds the screen in code and loads the URL with an extra Referer header.
 * Every navigation passes through handleUrl, which keeps http(s) pages in the WebView and hands
 * other schemes to external apps. The footer button returns RESULT_OK with the order id, while
 * back, the toolbar button or an empty URL return RESULT_CANCELED with no data.
 */
package com.branevel.aicam.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branevel.aicam.App;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.ui.IconButton;
import com.branevel.aicam.ui.Theme;

import java.util.HashMap;
import java.util.Map;

public class PayWebActivity extends Activity {

    /**
     * Intent extra keys read in onCreate; EXTRA_ORDER_ID is also the key under which the order id
     * is put into the RESULT_OK data.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ORDER_ID = "order_id";

    private WebView webView;
    private ProgressBar progress;
    /**
     * Echoed back unchanged on RESULT_OK; getStringExtra overwrites the empty default, so this
     * becomes null when the launch intent has no order id.
     */
    private String orderId = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Util.setTranslucentStatus(getWindow());
        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // The layout has to be built before loadUrl because buildLayout creates webView, and
        // loadUrl returns early while webView is still null.
        setContentView(buildLayout(TextUtils.isEmpty(title) ? "微信支付" : title));
        loadUrl(url);
    }

    private View buildLayout(String title) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A0C10);
        // The top inset is added to the toolbar padding so the bar sits below the translucent
        // status bar set up in onCreate.
        int safeTop = Util.safeTop(root);

        LinearLayout column = Theme.column(this);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = Theme.row(this);
        bar.setPadding(Util.dp(10), safeTop + Util.dp(8), Util.dp(14), Util.dp(10));
        bar.setBackgroundColor(0xFF151A22);
        IconButton back = new IconButton(this, 13);
        back.setShowBackground(false);
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finishWithCancel();}});
        bar.addView(back, new LinearLayout.LayoutParams(Util.dp(40), Util.dp(40)));

        TextView tt = Theme.text(this, title, 17, Color.WHITE, true);
        tt.setTypeface(Theme.TF_MEDIUM);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = Util.dp(4);
        bar.addView(tt, tlp);
        column.addView(bar, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout webWrap = new FrameLayout(this);
        webView = new WebView(this);
        configureWebView(webView);
        webWrap.addView(webView, new FrameLayout.LayoutParams(-1, -1));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-1, Util.dp(2));
        plp.gravity = Gravity.TOP;
        webWrap.addView(progress, plp);
        // Zero height with weight 1 lets the web area take all the space between the toolbar and
        // the footer.
        column.addView(webWrap, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout foot = Theme.row(this);
        // The bottom safe inset is added to the footer padding so the button is not covered by the
        // system navigation area.
        foot.setPadding(Util.dp(16), Util.dp(10), Util.dp(16), Util.dp(14) + Util.safeBottom(root));
        foot.setBackgroundColor(0xFF151A22);
        foot.addView(Theme.text(this, "支付完成后请点击右侧按钮同步结果", 12, 0xFF9AA6B8, false), new LinearLayout.LayoutParams(0, -2, 1f));
        TextView done = Theme.button(this, "我已完成支付", true);
        // No payment state is checked here, so the result carries only the order id for the caller
        // to look up.
        done.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            Intent data = new Intent();
            data.putExtra(EXTRA_ORDER_ID, orderId);
            setResult(RESULT_OK, data);
            finish();
            // Disabling the transition makes the return to the caller immediate, the same as in
            // finishWithCancel.
            overridePendingTransition(0, 0);
        }});
        foot.addView(done);
        column.addView(foot, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    private void configureWebView(WebView web) {
        // Any failure during setup is caught and shown as a toast with the exception class name,
        // and the page still loads with whatever settings were applied before the failure.
        try {
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            if (Build.VERSION.SDK_INT >= 26) {
                s.setSafeBrowsingEnabled(false);
            }
            web.setBackgroundColor(0xFF0A0C10);
            web.setWebViewClient(new WebViewClient() {
                // Both overloads go through handleUrl so older and newer WebView callbacks behave
                // alike; returning true stops the WebView from loading that URL itself.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(url);
                }
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // A request without a URL is left to the WebView's default handling.
                    if (request == null || request.getUrl() == null) return false;
                    return handleUrl(request.getUrl().toString());
                }
                // The bar is shown on each page start and hidden on finish, while
                // onProgressChanged fills it between 0 and 100 to match setMax.
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (progress != null) progress.setVisibility(View.VISIBLE);
                }
                @Override public void onPageFinished(WebView view, String url) {
                    if (progress != null) progress.setVisibility(View.GONE);
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onProgressChanged(WebView view, int newProgress) {
                    if (progress != null) progress.setProgress(newProgress);
                }
            });
        } catch (Throwable t) {
            App.toast("支付页面初始化失败：" + t.getClass().getSimpleName());
        }
    }

    /** Hands payment-app and other non-http schemes to external apps; http(s) stays in the WebView. */
    private boolean handleUrl(String url) {
        // An empty URL returns false, so the WebView handles it.
        if (TextUtils.isEmpty(url)) return false;
        try {
            // Payment-app schemes are opened with ACTION_VIEW in a new task; returning true keeps
            // this page in place so the user can come back to it and press the footer button.
            if (url.startsWith("weixin://") || url.startsWith("weixin:") || url.startsWith("alipays://")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                App.toast("已尝试打开微信，支付完成后返回本页");
                return true;
            }
            if (url.startsWith("intent://")) {
                // The URL is parsed into an Intent, then the browsable category is added and
                // component and selector are cleared, so it resolves only to activities that
                // accept browsable links rather than to a target named in the URL.
                Intent i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                startActivity(i);
                return true;
            }
            // Only http and https stay in the WebView; every other scheme falls through to a plain
            // ACTION_VIEW intent.
            if (url.startsWith("http://") || url.startsWith("https://")) return false;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            return true;
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable ignored) {
                App.toast("未安装微信或浏览器，无法打开支付页");
            }
            return true;
        }
    }

    /**
     * An empty URL shows a toast and closes with RESULT_CANCELED. If loadUrl throws, the URL is
     * opened externally through Util.openBrowser and this activity stays open.
     */
    private void loadUrl(String url) {
        if (webView == null) return;
        if (TextUtils.isEmpty(url)) {
            App.toast("支付链接为空");
            finishWithCancel();
            return;
        }
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", "https://pay.example/");
            webView.loadUrl(url, headers);
        } catch (Throwable t) {
            Util.openBrowser(this, url);
        }
    }

    /**
     * Shared exit for the toolbar button, system back and an empty URL: RESULT_CANCELED with no
     * data and no transition.
     */
    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override public void onBackPressed() {
        finishWithCancel();
    }

    @Override protected void onDestroy() {
        // The WebView is stopped, blanked and destroyed before super.onDestroy so its page goes
        // away with the activity; any error during this teardown is ignored.
        try {
            if (webView != null) {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
