/*
 * Draws rule-of-thirds guide lines over the camera preview: two vertical and two horizontal
 * lines at one and two thirds of the view's own size. setGridVisible() only switches the drawing
 * on or off; the view stays in place, is not clickable and never consumes touches, so taps reach
 * the layers below it.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.branevel.aicam.core.Util;

/** 九宫格参考线。 */
public class GridOverlay extends View {

    private boolean gridVisible;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridOverlay(Context ctx) {
        super(ctx);
        paint.setColor(Theme.WHITE_25);
        paint.setStrokeWidth(Math.max(1, Util.dp(0.8f)));
    }

    public void setGridVisible(boolean visible) { gridVisible = visible; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!gridVisible) return;
        float w = getWidth(), h = getHeight();
        for (int i = 1; i <= 2; i++) {
            canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
            canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
        }
    }
}
