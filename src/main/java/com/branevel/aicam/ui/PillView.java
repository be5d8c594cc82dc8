/*
 * A small tappable pill that floats over the camera preview: one line icon from Icons, drawn in
 * its own colour, followed by a short text. It wraps its content, starts with white text, and
 * gives the same press feedback as the other tappable helpers; clicks go to the standard
 * OnClickListener.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.core.Util;

/** 胶囊标签：图标 + 文字，可点击。 */
public class PillView extends LinearLayout {

    private int iconId;
    private int iconColor = 0xFFFFFFFF;
    private final View iconView;
    private final TextView textView;

    public PillView(Context ctx) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(Theme.roundStroke(0x66000000, Theme.WHITE_15, 999, 1));
        setPadding(Util.dp(10), 0, Util.dp(10), 0);
        setMinimumHeight(Util.dp(30));
        iconView = new View(ctx) {
            @Override protected void onDraw(Canvas c) {
                Icons.draw(c, iconId, getWidth() / 2f, getHeight() / 2f, getWidth(), iconColor);
            }
        };
        addView(iconView, new LayoutParams(Util.dp(15), Util.dp(15)));
        textView = Theme.text(ctx, "", 12, Theme.TEXT, false);
        textView.setTypeface(Theme.TF_MEDIUM);
        textView.setSingleLine(true);
        LayoutParams tp = new LayoutParams(-2, -2);
        tp.leftMargin = Util.dp(6);
        addView(textView, tp);
        Theme.press(this);
    }

    public void setIcon(int iconId, int color) {
        this.iconId = iconId;
        this.iconColor = color;
        iconView.invalidate();
    }

    public void setText(CharSequence text) { textView.setText(text); }

    public void setTextColor(int color) { textView.setTextColor(color); }
}
