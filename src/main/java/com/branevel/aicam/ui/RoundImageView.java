/*
 * Draws one bitmap centre-cropped into a rounded rectangle, or fills that rectangle with a
 * placeholder colour while there is no bitmap or the one it holds has been recycled. An optional
 * outline is drawn on top. The view only borrows the bitmap: it never recycles it, since loader
 * cache bitmaps are shared and owners recycle their own. Setting a placeholder colour also drops
 * the current bitmap, so a reused grid cell stops showing the previous picture.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import com.branevel.aicam.core.Util;

/** 圆角图片视图：居中裁剪，无图时显示占位色。 */
public class RoundImageView extends ImageView {

    private Bitmap bitmap;
    private float radius = Util.dp(8);
    private int placeholderColor = Theme.PANEL_2;
    private int strokeColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public RoundImageView(Context ctx) {
        super(ctx);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1, Util.dp(1)));
    }

    /** The radius is in dp, like Theme.round. */
    public void setCornerRadius(float radiusDp) { radius = Util.dp(radiusDp); invalidate(); }

    public void setPlaceholderColor(int color) { placeholderColor = color; bitmap = null; invalidate(); }

    /** 0 (the default) draws no outline. */
    public void setStrokeColor(int color) { strokeColor = color; invalidate(); }

    public void setBitmap(Bitmap bmp) { bitmap = bmp; invalidate(); }

    /** ImageUtil.Loader.loadInto fills the view through these two. */
    @Override
    public void setImageBitmap(Bitmap bmp) { setBitmap(bmp); }

    @Override
    public void setBackgroundColor(int color) { setPlaceholderColor(color); }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        rect.set(0, 0, w, h);
        Bitmap b = bitmap;
        if (b == null || b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0) {
            paint.setShader(null);
            paint.setColor(placeholderColor);
        } else {
            // Centre-crop: the larger of the two scales fills the view and the overflow is split
            // evenly on both sides.
            float s = Math.max(w / (float) b.getWidth(), h / (float) b.getHeight());
            matrix.setScale(s, s);
            matrix.postTranslate((w - b.getWidth() * s) / 2f, (h - b.getHeight() * s) / 2f);
            BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            paint.setColor(0xFFFFFFFF);
        }
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (strokeColor != 0) {
            // The outline is inset by half its width so it stays inside the view.
            float half = strokePaint.getStrokeWidth() / 2f;
            rect.inset(half, half);
            strokePaint.setColor(strokeColor);
            canvas.drawRoundRect(rect, radius, radius, strokePaint);
        }
    }
}
