/*
 * A round, tappable icon view with an optional text label below it. onDraw splits the height into
 * a square icon area above a strip reserved for the label, fills a circular backdrop, hands the
 * glyph to Icons.draw and then paints the label. The selected flag is shared state that onDraw
 * reads to pick the backdrop, outline and label colors. setSelected also overwrites iconColor.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.branevel.aicam.core.Util;

/**
 * 顶部/底部栏圆形图标按钮，可带文字标签。
 * 默认白色图标加半透明圆底，选中时高亮底色、描边和图标颜色。
 */
public class IconButton extends View {

    private int iconType;
    private int iconColor = 0xFFFFFFFF;
    private int bgColor = Theme.WHITE_08;
    private boolean showBackground = true;
    private boolean selected;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label;

    public IconButton(Context ctx) {
        // Delegates with the camera icon as the default type.
        this(ctx, Icons.CAMERA);
    }

    public IconButton(Context ctx, int iconType) {
        super(ctx);
        this.iconType = iconType;
        // Makes the view clickable, so super.onTouchEvent turns touches into press state and click
        // callbacks.
        setClickable(true);
        textPaint.setTextSize(Theme.sp(10));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Theme.TF);
    }

    public void setIcon(int type) { this.iconType = type; invalidate(); }
    public int getIcon() { return iconType; }

    public void setIconColor(int c) { this.iconColor = c; invalidate(); }
    public void setBgColor(int c) { this.bgColor = c; invalidate(); }
    public void setShowBackground(boolean show) { this.showBackground = show; invalidate(); }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // 选中时图标用高亮色
        this.iconColor = selected ? Theme.GOLD : 0xFFFFFFFF;
        invalidate();
    }
    public boolean isSelectedState() { return selected; }

    public void setLabel(String l) { this.label = l; invalidate(); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        int h = MeasureSpec.getSize(hSpec);
        // Only UNSPECIFIED gets a fallback size. For EXACTLY and AT_MOST the parent's size is used
        // as is.
        int mw = MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED ? Util.dp(44) : w;
        // A label adds 14dp (58 instead of 44), which matches the strip that onDraw subtracts.
        int mh = MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED ? Util.dp(label != null ? 58 : 44) : h;
        setMeasuredDimension(mw, mh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth(), h = getHeight();
        // For example, 44dp wide and 58dp high with a label gives iconH 44dp, cy 22dp and size
        // 22dp, leaving 14dp below for text.
        final int iconH = label != null ? h - Util.dp(14) : h;
        final float cx = w / 2f;
        final float cy = iconH / 2f;
        final float size = Math.min(w, iconH) / 2f;

        if (showBackground) {
            bgPaint.setStyle(Paint.Style.FILL);
            // 圆底几乎铺满按钮，四周留 1dp
            bgPaint.setColor(selected ? Theme.PRIMARY_DIM : bgColor);
            canvas.drawCircle(cx, cy, size - Util.dp(1), bgPaint);
            if (selected) {
                bgPaint.setStyle(Paint.Style.STROKE);
                bgPaint.setStrokeWidth(Util.dp(1.2f));
                bgPaint.setColor(Theme.PRIMARY);
                // The stroke is centred on its radius. Half of 1.2dp is 0.6dp, so the outline's
                // outer edge lands at size minus 1dp, flush with the fill.
                canvas.drawCircle(cx, cy, size - Util.dp(1.6f), bgPaint);
            }
        }

        Icons.draw(canvas, iconType, cx, cy, size * 0.95f, iconColor);

        if (label != null) {
            textPaint.setColor(selected ? Theme.GOLD : Theme.TEXT_2);
            canvas.drawText(label, cx, h - Util.dp(1), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start();
                setAlpha(0.8f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                setAlpha(1f);
                break;
        }
        // The super result is returned so clicks still fire. The scale and alpha changes are only
        // visual feedback and are undone on UP or CANCEL.
        return super.onTouchEvent(event);
    }
}
