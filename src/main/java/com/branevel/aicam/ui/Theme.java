/*
 * Supplies the app's shared look: fixed palette colors and typefaces, factories that build
 * rounded, outlined and gradient drawables, and helpers that create pre-styled text views,
 * buttons, chips and layout params. Sizes come in as dp or sp and are converted to pixels through
 * Util before they reach Android APIs. The view helpers are built on text() and the drawable
 * factories, and every tappable helper goes through press() for its touch feedback. The class
 * holds no mutable state, so every call returns a fresh object.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.core.Util;

/**
 * App-wide design tokens, drawable factories, and small view helpers.
 */
public final class Theme {
    private Theme() {}

    // Palette
    public static final int BG = 0xFF0A0C10;
    public static final int PANEL = 0xFF151A22;
    public static final int PANEL_2 = 0xFF1B2230;
    public static final int STROKE = 0xFF232B37;
    public static final int TEXT = 0xFFFFFFFF;
    public static final int TEXT_2 = 0xFF9AA6B8;
    public static final int TEXT_3 = 0xFF63708A;
    public static final int PRIMARY = 0xFF6C5CE7;        // indigo
    public static final int CYAN = 0xFF00D2FF;           // cyan accent
    public static final int PRIMARY_DIM = 0x336C5CE7;
    public static final int GOLD = 0xFFFFC857;
    public static final int DANGER = 0xFFFF5C7A;
    public static final int GREEN = 0xFF3DDC97;
    public static final int WHITE_08 = 0x14FFFFFF;
    public static final int WHITE_15 = 0x26FFFFFF;
    public static final int WHITE_25 = 0x40FFFFFF;
    public static final int BLACK_45 = 0x73000000;
    public static final int BLACK_60 = 0x99000000;

    public static final Typeface TF = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface TF_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface TF_BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    public static int dp(float v) { return Util.dp(v); }
    public static int sp(float v) { return Util.sp(v); }


    // ---------- drawable factories ----------

    public static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        // Drawables are configured in dp, so the radius is converted to pixels here and callers
        // never pass raw pixels.
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    public static GradientDrawable roundStroke(int color, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable d = round(color, radiusDp);
        // The width is held to at least one pixel, so a fractional dp width that converts to 0
        // still draws a visible outline.
        d.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return d;
    }

    public static GradientDrawable pill(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        // The radius is far larger than any control height, and GradientDrawable caps it at half
        // the shorter side, so the ends become full semicircles at any size.
        d.setCornerRadius(dp(999));
        return d;
    }

    public static GradientDrawable gradient(float radiusDp, int... colors) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        d.setCornerRadius(dp(radiusDp));
        // With one color, the fill is set as a solid color rather than left as a one-entry
        // gradient.
        if (colors.length == 1) d.setColor(colors[0]);
        return d;
    }

    public static GradientDrawable primaryGradient(float radiusDp) {
        return gradient(radiusDp, PRIMARY, CYAN);
    }

    public static GradientDrawable primaryGradientSoft(float radiusDp) {
        return gradient(radiusDp, 0xFF3B2F7A, 0xFF0E4E66);
    }

    public static GradientDrawable verticalShade(int top, int bottom) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        d.setShape(GradientDrawable.RECTANGLE);
        return d;
    }

    public static ShapeDrawable ring(int stroke, float sizeDp, float strokeDp) {
        float r = dp(sizeDp);
        // All eight radii, an x and a y for each corner, use the converted size, and no inner
        // shape is given, so only the outer outline is defined.
        ShapeDrawable s = new ShapeDrawable(new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null));
        s.getPaint().setColor(stroke);
        // The STROKE style makes the paint draw just the outline, leaving the inside transparent.
        s.getPaint().setStyle(Paint.Style.STROKE);
        s.getPaint().setStrokeWidth(Math.max(1, dp(strokeDp)));
        return s;
    }


    // ---------- view factories ----------

    public static TextView text(Context c, CharSequence s, float sizeSp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        // The single-argument setTextSize treats the value as sp, so sizes follow the user's font
        // scale.
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setTypeface(bold ? TF_BOLD : TF);
        // Dropping the font's extra top and bottom padding makes the text box hug the glyphs, so
        // the dp paddings set by callers are the real spacing.
        tv.setIncludeFontPadding(false);
        tv.setLineSpacing(dp(2), 1f);
        return tv;
    }

    public static TextView label(Context c, String s) {
        return text(c, s, 14, TEXT, false);
    }

    public static TextView title(Context c, String s) {
        TextView tv = text(c, s, 20, TEXT, true);
        // text() is called with bold set, but the typeface is replaced right away, so titles end
        // up medium weight, not bold.
        tv.setTypeface(TF_MEDIUM);
        return tv;
    }

    public static TextView caption(Context c, String s) {
        return text(c, s, 12, TEXT_2, false);
    }

    public static TextView button(Context c, String label, boolean primary) {
        TextView b = text(c, label, 15, TEXT, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(18), dp(12), dp(18), dp(12));
        if (primary) b.setBackground(primaryGradient(999));
        else b.setBackground(roundStroke(PANEL_2, STROKE, 999, 1));
        // press() also makes the view clickable and replaces any touch listener it already had.
        press(b);
        return b;
    }

    public static TextView smallButton(Context c, String label, boolean active) {
        TextView b = text(c, label, 13, active ? TEXT : TEXT_2, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        b.setBackground(active ? primaryGradient(999) : roundStroke(PANEL_2, STROKE, 999, 1));
        press(b);
        return b;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static View space(Context c, int h) {
        View v = new View(c);
        // The width of one pixel is only a placeholder, since the view has no background; only the
        // height in dp takes up space in a vertical layout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(h)));
        return v;
    }

    public static View hspace(Context c, int w) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(w), 1));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(STROKE);
        // A width of -1 is MATCH_PARENT, so the line spans the parent, and the height is one raw
        // pixel, not dp.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, 1));
        return v;
    }

    public static LinearLayout.LayoutParams llp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams llp(int w, int h, int weight) {
        // The int weight is widened to the float the LayoutParams constructor takes.
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static LinearLayout.LayoutParams lpm(int w, int h, float l, float t, float r, float b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    public static FrameLayout.LayoutParams flp(int w, int h) {
        return new FrameLayout.LayoutParams(w, h);
    }

    public static FrameLayout.LayoutParams flpm(int w, int h, float l, float t, float r, float b) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    public static void pad(View v, float l, float t, float r, float b) {
        v.setPadding(dp(l), dp(t), dp(r), dp(b));
    }

    public static void press(final View v) {
        if (v == null) return;
        // Making the view clickable lets its own touch handling accept ACTION_DOWN, so the later
        // UP or CANCEL events still reach this listener and the scale is reset.
        v.setClickable(true);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                // A disabled view gets no shrink or dim, and returning false leaves the event to
                // its normal handling.
                if (!view.isEnabled()) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80).start();
                        // The alpha changes at once while the scale animates over 80 ms; both are
                        // put back on UP or CANCEL, so a drag that leaves the view still restores
                        // it.
                        view.setAlpha(0.82f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                        view.setAlpha(1f);
                        break;
                }
                // The event is never consumed here, so the view's own click handling and any
                // OnClickListener still run.
                return false;
            }
        });
    }

    public static void setChipState(TextView v, boolean active) {
        if (v == null) return;
        if (active) {
            v.setTextColor(TEXT);
            v.setBackground(primaryGradient(999));
            v.setTypeface(TF_MEDIUM);
        } else {
            v.setTextColor(TEXT_2);
            // The inactive look matches chip()'s starting background, so switching a chip off
            // brings back its original style.
            v.setBackground(roundStroke(WHITE_08, STROKE, 999, 1));
            v.setTypeface(TF);
        }
    }

    public static TextView chip(Context c, String value) {
        TextView tv = text(c, value, 13, TEXT_2, false);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(14), dp(9), dp(14), dp(9));
        tv.setBackground(roundStroke(WHITE_08, STROKE, 999, 1));
        press(tv);
        return tv;
    }

    public static TextView badge(Context c, String text, int bg) {
        // The text is drawn in the page background color, so it reads as cut out of the colored
        // pill.
        TextView tv = text(c, text, 10, BG, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(6), dp(2), dp(6), dp(2));
        tv.setBackground(pill(bg));
        return tv;
    }

    public static TextView tag(Context c, String text) {
        TextView tv = text(c, text, 12, CYAN, false);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(10), dp(5), dp(10), dp(5));
        tv.setBackground(roundStroke(0x1A00D2FF, 0x3300D2FF, 999, 1));
        return tv;
    }


    // ---------- misc ----------

    public static int statusBarColor() { return 0x00000000; }

    public static int color(int base, float alpha) { return Util.alphaColor(base, alpha); }

    public static Paint paint(float textSp, int color, boolean medium) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paint text sizes are in pixels, so the sp value is converted first, which keeps canvas
        // text in step with TextView sizes.
        p.setTextSize(sp(textSp));
        p.setColor(color);
        // The medium flag picks TF_MEDIUM over the regular TF.
        p.setTypeface(medium ? TF_MEDIUM : TF);
        return p;
    }

    /**
     * Linear blend with no clamping: lerp(10, 20, 0.25) gives 10 + 10 × 0.25 = 12.5, and t outside
     * 0 to 1 goes past either end.
     */
    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }
}
