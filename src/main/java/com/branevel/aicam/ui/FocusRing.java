/*
 * Shows where a tap-to-focus landed: trigger(x, y) draws a gold ring centred on that point, in
 * this view's own pixels, which shrinks from 1.3 times its size to its size over 200 ms, holds,
 * and then fades out, so the view draws nothing again about a second later. A new trigger
 * restarts the animation at the new point. The view never consumes touches.
 */
package com.branevel.aicam.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.branevel.aicam.core.Util;

/** 对焦环动画。 */
public class FocusRing extends View {

    /** Animation time, in ms. */
    private static final int SHRINK = 200, HOLD = 700, FADE = 300;

    private float x, y;
    /** Milliseconds into the animation; -1 while idle. */
    private float t = -1;
    private ValueAnimator anim;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FocusRing(Context ctx) {
        super(ctx);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dp(1.5f));
    }

    public void trigger(float x, float y) {
        this.x = x;
        this.y = y;
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(0f, SHRINK + HOLD + FADE);
        anim.setDuration(SHRINK + HOLD + FADE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float v = (Float) a.getAnimatedValue();
                // The last frame puts the view back to idle.
                t = v >= SHRINK + HOLD + FADE ? -1 : v;
                invalidate();
            }
        });
        anim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (anim != null) anim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (t < 0) return;
        float scale = t < SHRINK ? Theme.lerp(1.3f, 1f, t / SHRINK) : 1f;
        float alpha = t < SHRINK + HOLD ? 1f : 1f - (t - SHRINK - HOLD) / FADE;
        paint.setColor(Theme.color(Theme.GOLD, alpha));
        float r = Util.dp(36) * scale;
        canvas.drawCircle(x, y, r, paint);
        // A short tick at the centre marks the exact point.
        canvas.drawLine(x - Util.dp(4), y, x + Util.dp(4), y, paint);
    }
}
