/*
 * A horizontally scrolling row of text chips with exactly one highlighted. setItems() rebuilds
 * every chip in list order and highlights the given index without calling the listener;
 * setSelectedSilently() moves the highlight the same quiet way and scrolls that chip into view.
 * Only a tap notifies: it highlights the tapped chip and passes its index and label to the
 * OnChipSelect listener, even when that chip was already selected.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.core.Util;

import java.util.ArrayList;
import java.util.List;

/** 可横向滚动的单选标签栏。 */
public class ChipBar extends HorizontalScrollView {

    public interface OnChipSelect { void onChipSelect(int index, String label); }

    private final LinearLayout row;
    private final List<String> items = new ArrayList<String>();
    private int selected;
    private OnChipSelect listener;

    public ChipBar(Context ctx) {
        super(ctx);
        setHorizontalScrollBarEnabled(false);
        row = Theme.row(ctx);
        row.setPadding(Util.dp(12), Util.dp(4), Util.dp(12), Util.dp(4));
        addView(row);
    }

    public void setOnChipSelect(OnChipSelect l) { this.listener = l; }

    public void setItems(List<String> list, int selectedIndex) {
        row.removeAllViews();
        items.clear();
        if (list != null) items.addAll(list);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            TextView chip = Theme.chip(getContext(), items.get(i));
            chip.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    select(index);
                    if (listener != null) listener.onChipSelect(index, items.get(index));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.leftMargin = Util.dp(6);
            row.addView(chip, lp);
        }
        select(selectedIndex);
    }

    public void setSelectedSilently(int index) {
        if (index < 0 || index >= row.getChildCount()) return;
        select(index);
        final View chip = row.getChildAt(index);
        // Posted so a chip that was just laid out has its position when the scroll is worked out.
        post(new Runnable() {
            @Override public void run() {
                smoothScrollTo(Math.max(0, chip.getLeft() - (getWidth() - chip.getWidth()) / 2), 0);
            }
        });
    }

    private void select(int index) {
        // A bad index changes nothing.
        if (index < 0 || index >= row.getChildCount()) return;
        selected = index;
        for (int i = 0; i < row.getChildCount(); i++) {
            Theme.setChipState((TextView) row.getChildAt(i), i == selected);
        }
    }
}
