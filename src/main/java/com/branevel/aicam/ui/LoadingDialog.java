/*
 * A full-screen modal dialog with a dimmed scrim and a centred card holding a spinner and a
 * message. show() builds and shows one and returns it even if showing failed, so callers can keep
 * it and hand it to dismissSafe() later; dismissSafe() ignores null, dialogs that are not showing
 * and any error from a window that is already gone. Back and outside taps do not close it: the
 * owner dismisses it when its work ends. setMessage() replaces the text in place, and
 * setCancelVisible() adds a cancel button that runs the owner's Runnable and then closes the
 * dialog itself.
 */
package com.branevel.aicam.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branevel.aicam.core.Util;

/** 全屏加载弹窗：转圈 + 文案，可选取消按钮。 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;
    private final TextView cancelView;
    private Runnable onCancel;

    private LoadingDialog(Context ctx, String message) {
        super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
        setCancelable(false);
        FrameLayout root = new FrameLayout(ctx);
        root.setBackgroundColor(Theme.BLACK_60);
        LinearLayout box = Theme.column(ctx);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackground(Theme.roundStroke(Theme.PANEL, Theme.STROKE, 20, 1));
        box.setPadding(Util.dp(24), Util.dp(20), Util.dp(24), Util.dp(18));
        ProgressBar spinner = new ProgressBar(ctx);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Theme.CYAN));
        box.addView(spinner, new LinearLayout.LayoutParams(Util.dp(36), Util.dp(36)));
        messageView = Theme.text(ctx, Util.safe(message), 13, Theme.TEXT, false);
        messageView.setGravity(Gravity.CENTER);
        box.addView(messageView, Theme.lpm(-2, -2, 0, 12, 0, 0));
        cancelView = Theme.smallButton(ctx, "取消", false);
        cancelView.setVisibility(View.GONE);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The owner's action runs first; the dialog then closes itself, since that action
                // may send no callback that would dismiss it.
                if (onCancel != null) onCancel.run();
                dismissSafe(LoadingDialog.this);
            }
        });
        box.addView(cancelView, Theme.lpm(-2, -2, 0, 14, 0, 0));
        FrameLayout.LayoutParams bx = new FrameLayout.LayoutParams(-2, -2);
        bx.gravity = Gravity.CENTER;
        root.addView(box, bx);
        setContentView(root);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(-1, -1);
        }
    }

    public static LoadingDialog show(Context ctx, String message) {
        LoadingDialog d = new LoadingDialog(ctx, message);
        // A window that cannot be shown does not crash the caller, which still gets the instance.
        try { d.show(); } catch (Throwable ignored) {}
        return d;
    }

    public static void dismissSafe(LoadingDialog d) {
        try {
            if (d != null && d.isShowing()) d.dismiss();
        } catch (Throwable ignored) {}
    }

    public void setMessage(String message) { messageView.setText(Util.safe(message)); }

    public void setCancelVisible(boolean visible, Runnable onCancel) {
        this.onCancel = onCancel;
        cancelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
