/*
 * The editor's before/after canvas. It shows the after bitmap fit-centred on a black background;
 * a long press shows the before bitmap instead until the finger is lifted. Two fingers pinch-zoom
 * between 1x and 4x around their focal point and one finger pans while zoomed, kept so the view
 * stays covered; resetZoom() returns to the plain fit. The view only borrows its bitmaps: it never
 * recycles them and skips any that is null or already recycled when it draws.
 */
package com.branevel.aicam.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.branevel.aicam.core.Util;

/** 原图/效果对比画布：长按看原图，双指缩放。 */
public class CompareView extends View {

    private Bitmap before, after;
    private boolean showBefore;
    /** The zoom and pan applied on top of the fit; its scale stays within 1..4. */
    private final Matrix zoom = new Matrix();
    private float scale = 1f;
    private final Matrix fit = new Matrix();
    private final RectF src = new RectF(), dst = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestures;

    public CompareView(Context ctx) {
        super(ctx);
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                float next = Util.clamp(scale * d.getScaleFactor(), 1f, 4f);
                zoom.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
                scale = next;
                clampPan();
                return true;
            }
        });
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public void onLongPress(MotionEvent e) {
                showBefore = true;
                invalidate();
            }
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale <= 1f || e2.getPointerCount() > 1) return false;
                zoom.postTranslate(-dx, -dy);
                clampPan();
                return true;
            }
        });
    }

    public void setBefore(Bitmap b) { before = b; invalidate(); }

    public void setAfter(Bitmap b) { after = b; invalidate(); }

    public void resetZoom() {
        zoom.reset();
        scale = 1f;
        invalidate();
    }

    /** Keeps the zoomed view covering the whole view: the translation stays within w*(1-s)..0. */
    private void clampPan() {
        float[] v = new float[9];
        zoom.getValues(v);
        float tx = Util.clamp(v[Matrix.MTRANS_X], getWidth() * (1 - scale), 0f);
        float ty = Util.clamp(v[Matrix.MTRANS_Y], getHeight() * (1 - scale), 0f);
        zoom.postTranslate(tx - v[Matrix.MTRANS_X], ty - v[Matrix.MTRANS_Y]);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        gestures.onTouchEvent(e);
        int action = e.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && showBefore) {
            showBefore = false;
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = showBefore ? before : after;
        // The owner recycles old results before handing over new ones, so a recycled bitmap
        // can be seen here for a moment and is skipped.
        if (b == null || b.isRecycled() || getWidth() <= 0 || getHeight() <= 0) return;
        src.set(0, 0, b.getWidth(), b.getHeight());
        dst.set(0, 0, getWidth(), getHeight());
        fit.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        fit.postConcat(zoom);
        canvas.drawBitmap(b, fit, paint);
    }
}
