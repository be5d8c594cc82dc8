/*
 * The round shutter: a white outer ring around an inner shape that shows the mode. Photo mode
 * has a white disc, record mode a red disc, and while recording the disc becomes a small red
 * rounded square (a stop sign). Busy is drawn only, as a rotating indigo-to-cyan arc on the ring
 * with the inner shape dimmed: the button stays enabled and clicks still reach the listener, so a
 * second press can stop a recording that is still starting. The three flags are independent; the
 * busy spinner runs only while busy and stops when the view leaves the window.
 */
package com.branevel.aicam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.branevel.aicam.core.Util;

/** 快门按钮：拍照 / 录像 / 录制中 / 忙碌四种外观。 */
public class ShutterButton extends View {

    private boolean recordMode, recording, busy;
    private float spin;
    private ValueAnimator spinner;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public ShutterButton(Context ctx) {
        super(ctx);
        setClickable(true);
    }

    public void setRecordMode(boolean video) { recordMode = video; invalidate(); }

    public void setRecording(boolean on) { recording = on; invalidate(); }

    public void setBusy(boolean busy) {
        if (this.busy == busy) return;
        this.busy = busy;
        if (busy) {
            spinner = ValueAnimator.ofFloat(0f, 360f);
            spinner.setDuration(900);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setInterpolator(new LinearInterpolator());
            spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator a) {
                    spin = (Float) a.getAnimatedValue();
                    invalidate();
                }
            });
            spinner.start();
        } else {
            stopSpinner();
        }
        invalidate();
    }

    private void stopSpinner() {
        if (spinner != null) spinner.cancel();
        spinner = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpinner();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        setMeasuredDimension(resolveSize(Util.dp(78), wSpec), resolveSize(Util.dp(78), hSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        float ring = Util.dp(3.5f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(cx, cy, r - ring / 2f, paint);
        if (busy) {
            rect.set(cx - r + ring / 2f, cy - r + ring / 2f, cx + r - ring / 2f, cy + r - ring / 2f);
            paint.setShader(new SweepGradient(cx, cy, Theme.PRIMARY, Theme.CYAN));
            canvas.save();
            canvas.rotate(spin, cx, cy);
            canvas.drawArc(rect, 0, 100, false, paint);
            canvas.restore();
            paint.setShader(null);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(recordMode || recording ? Theme.DANGER : 0xFFFFFFFF);
        if (busy) paint.setAlpha(153);
        if (recording) {
            float half = r * 0.32f;
            rect.set(cx - half, cy - half, cx + half, cy + half);
            canvas.drawRoundRect(rect, Util.dp(6), Util.dp(6), paint);
        } else {
            // The disc leaves a dark gap inside the ring.
            canvas.drawCircle(cx, cy, r - ring - Util.dp(4), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                animate().scaleX(0.92f).scaleY(0.92f).setDuration(80).start();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                break;
        }
        // Busy never swallows the touch: the super result keeps clicks firing.
        return super.onTouchEvent(event);
    }
}
