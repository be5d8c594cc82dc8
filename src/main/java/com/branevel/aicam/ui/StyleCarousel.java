/*
 * A horizontally scrolling row of style cells, each a rounded colour swatch (or the item's
 * picture, loaded through ImageUtil.Loader when it has an image URL) with the name below and an
 * optional badge on the swatch. setItems() rebuilds every cell and highlights the item whose key
 * matches, without calling the listener; an unmatched key highlights nothing. A tap highlights the
 * tapped cell and passes its index and item to the OnSelect listener, on every tap.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevel.aicam.core.ImageUtil;
import com.branevel.aicam.core.Util;

import java.util.ArrayList;
import java.util.List;

/** 风格/预设横向轮播：色块或预览图 + 名称，单选高亮。 */
public class StyleCarousel extends HorizontalScrollView {

    public static class Item {
        public final String key, name, imageUrl;
        public final int color;
        public final String badge;

        public Item(String key, String name, String imageUrl, int color, String badge) {
            this.key = key;
            this.name = name;
            this.imageUrl = Util.safe(imageUrl);
            this.color = color;
            this.badge = Util.safe(badge);
        }

        public Item(String key, String name, int color, String badge) {
            this(key, name, "", color, badge);
        }
    }

    public interface OnSelect { void onSelect(int index, Item item); }

    private final LinearLayout row;
    private final List<Item> items = new ArrayList<Item>();
    private OnSelect listener;

    public StyleCarousel(Context ctx) {
        super(ctx);
        setHorizontalScrollBarEnabled(false);
        row = Theme.row(ctx);
        row.setPadding(Util.dp(12), Util.dp(4), Util.dp(12), Util.dp(4));
        addView(row);
    }

    public void setOnSelect(OnSelect l) { this.listener = l; }

    public void setItems(List<Item> list, String selectedKey) {
        row.removeAllViews();
        items.clear();
        if (list != null) items.addAll(list);
        int selected = -1;
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            final Item item = items.get(i);
            if (item.key != null && item.key.equals(selectedKey)) selected = i;
            LinearLayout cell = Theme.column(getContext());
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout frame = new FrameLayout(getContext());
            final RoundImageView swatch = new RoundImageView(getContext());
            swatch.setCornerRadius(14);
            // Built-in items have no URL, and the loader then answers with the item's colour at
            // once. The loaded bitmaps belong to the loader cache and are never recycled here.
            ImageUtil.Loader.load(item.imageUrl, 200, new ImageUtil.Loader.Target() {
                @Override public void onImage(Bitmap bmp) { swatch.setBitmap(bmp); }
                @Override public void onPlaceholder(int color) { swatch.setPlaceholderColor(color); }
            }, item.color);
            frame.addView(swatch, new FrameLayout.LayoutParams(Util.dp(56), Util.dp(56)));
            if (!item.badge.isEmpty()) {
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
                frame.addView(Theme.badge(getContext(), item.badge, Theme.GOLD), bp);
            }
            cell.addView(frame, new LinearLayout.LayoutParams(Util.dp(56), Util.dp(56)));
            TextView name = Theme.text(getContext(), Util.safe(item.name), 11, Theme.TEXT_2, false);
            name.setSingleLine(true);
            cell.addView(name, Theme.lpm(-2, -2, 0, 5, 0, 0));
            Theme.press(cell);
            cell.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    highlight(index);
                    if (listener != null) listener.onSelect(index, item);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Util.dp(64), -2);
            if (i > 0) lp.leftMargin = Util.dp(6);
            row.addView(cell, lp);
        }
        highlight(selected);
        if (selected >= 0) {
            final View cell = row.getChildAt(selected);
            // Posted so the new cells have their positions when the scroll is worked out.
            post(new Runnable() {
                @Override public void run() {
                    scrollTo(Math.max(0, cell.getLeft() - (getWidth() - cell.getWidth()) / 2), 0);
                }
            });
        }
    }

    private void highlight(int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each cell is a column of the swatch frame and the name, in that order.
            LinearLayout cell = (LinearLayout) row.getChildAt(i);
            RoundImageView swatch = (RoundImageView) ((FrameLayout) cell.getChildAt(0)).getChildAt(0);
            TextView name = (TextView) cell.getChildAt(1);
            boolean on = i == index;
            swatch.setStrokeColor(on ? Theme.CYAN : 0);
            name.setTextColor(on ? Theme.TEXT : Theme.TEXT_2);
            name.setTypeface(on ? Theme.TF_MEDIUM : Theme.TF);
        }
    }
}
