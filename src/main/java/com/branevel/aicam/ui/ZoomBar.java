/*
 * Shows a pill-shaped row of tappable zoom labels, one per ratio, with exactly one highlighted.
 * Tapping a label runs select(), which moves the highlight and passes that ratio to the registered
 * OnZoom listener. setRatios() rebuilds every label and moves the highlight back to the first
 * entry. setCurrentRatio() lets the owner move the highlight to match a zoom changed somewhere
 * else, without calling the listener.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.core.Util;

import java.util.Locale;

/** Segmented switch for zoom presets. */
public class ZoomBar extends LinearLayout {

    public interface OnZoom { void onZoomSelect(float zoom); }

    /**
     * The default presets, used until setRatios() gets a non-empty array; that array is kept by
     * reference, not copied.
     */
    private float[] ratios = {1f, 2f, 5f};

    /**
     * Index into ratios and into the child views; build() resets it to 0.
     */
    private int selected;
    private OnZoom listener;

    public ZoomBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBackground(Theme.roundStroke(0x66000000, Theme.WHITE_15, 999, 1));
        setPadding(Util.dp(3), Util.dp(3), Util.dp(3), Util.dp(3));
        build();
    }

    public void setRatios(float[] ratios) {
        // Null or empty input is ignored, so the bar always keeps at least one preset.
        if (ratios == null || ratios.length == 0) return;
        this.ratios = ratios;
        build();
    }

    public void setOnZoom(OnZoom onZoom) { this.listener = onZoom; }

    private void build() {
        // Old labels are removed first so children stay matched one-to-one with the new ratios,
        // which refresh() and select() rely on.
        removeAllViews();
        for (int i = 0; i < ratios.length; i++) {
            // A final copy of the loop index is captured so each click listener selects its own
            // position.
            final int index = i;
            TextView tv = new TextView(getContext());
            tv.setText(fmt(ratios[i]));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setGravity(Gravity.CENTER);
            tv.setIncludeFontPadding(false);
            tv.setPadding(Util.dp(9), Util.dp(4), Util.dp(9), Util.dp(4));
            tv.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) { select(index, true); }
            });
            LayoutParams lp = new LayoutParams(-2, -2);
            // Every label except the first gets a 2 dp gap on its left.
            if (i > 0) lp.leftMargin = Util.dp(2);
            addView(tv, lp);
        }
        selected = 0;
        refresh();
    }

    private String fmt(float r) {
        // Values within 0.01 of a whole number print without decimals (0.995 gives "1x"); others
        // keep one decimal, so 2.5 gives "2.5x". The fixed locale keeps a dot as the decimal
        // separator.
        if (Math.abs(r - Math.round(r)) < 0.01f) return Math.round(r) + "x";
        return String.format(Locale.CHINA, "%.1fx", r);
    }

    public void select(int index, boolean notify) {
        // The index is checked against the child count, so a bad index changes nothing and sends
        // no callback.
        if (index < 0 || index >= getChildCount()) return;
        selected = index;
        refresh();
        if (notify && listener != null) listener.onZoomSelect(ratios[index]);
    }

    /** Highlight the preset closest to the given zoom. */
    public void setCurrentRatio(float ratio) {
        int bestIndex = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < ratios.length; i++) {
            float d = Math.abs(ratios[i] - ratio);
            // Only a strictly smaller distance wins, so ties go to the earlier preset: with {1, 2,
            // 5} and 3.5 the distances are 2.5, 1.5 and 1.5, and 2x is highlighted.
            if (d < bestDistance) {
                bestDistance = d;
                bestIndex = i;
            }
        }
        // The listener is never called here, and the labels are restyled only when the highlight
        // actually moves.
        if (bestIndex != selected) {
            selected = bestIndex;
            refresh();
        }
    }

    /**
     * The index is clamped into the array bounds before it is read.
     */
    public float getSelectedRatio() { return ratios[Util.clamp(selected, 0, ratios.length - 1)]; }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            // The cast holds because build() adds only TextViews.
            TextView tv = (TextView) getChildAt(i);
            boolean active = i == selected;
            tv.setTextColor(active ? Theme.BG : Theme.TEXT);
            // Clearing the background on the other labels lets the bar's own dark pill show
            // through behind them.
            tv.setBackground(active ? Theme.pill(Theme.CYAN) : null);
            tv.setTypeface(active ? Theme.TF_MEDIUM : Theme.TF);
        }
    }
}
