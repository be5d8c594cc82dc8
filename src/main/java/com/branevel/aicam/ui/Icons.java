/*
 * Draws a fixed set of line icons straight onto an Android Canvas, chosen by the integer ids
 * declared below. Callers pass an id, a centre point, an edge length and a colour to draw(). Every
 * shape is worked out from those values on each call, and no paths or other state are kept between
 * calls. A new anti-aliased Paint is made per call, so a style or colour change made for one icon
 * never carries into the next. The private paint() helper sets style and colour together for the
 * one icon that fills with its own colour.
 */
package com.branevel.aicam.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** 线性图标集：描边 / round cap+join，部分图标为实心填充。 */
public final class Icons {
    /**
     * The private constructor means the class is only a holder for static constants and methods,
     * and no instances are made.
     */
    private Icons() {}

    /**
     * Ids are plain ints from 1 to 36, matched by draw()'s switch. Any other value, including 0 or
     * a negative, draws the default circle. Some ids share a case and so draw the same shape:
     * FLASH_OFF with FLASH_ON, CHEVRON with ARROW_RIGHT, and EDIT with WAND.
     */
    public static final int FLASH_OFF      = 1;
    public static final int FLASH_AUTO     = 2;
    public static final int FLASH_ON       = 3;
    public static final int TORCH          = 4;
    public static final int TIMER          = 5;
    public static final int GRID           = 6;
    public static final int HISTORY        = 7;
    public static final int PROFILE        = 8;
    public static final int GALLERY        = 9;
    public static final int FLIP           = 10;
    public static final int MIC            = 11;
    public static final int CLOSE          = 12;
    public static final int BACK           = 13;
    public static final int CHECK          = 14;
    public static final int CHEVRON        = 15;
    public static final int CROWN          = 16;
    public static final int COIN           = 17;
    public static final int VIDEO          = 18;
    public static final int CAMERA         = 19;
    public static final int EDIT           = 20;
    public static final int SERVER         = 21;
    public static final int SHIELD         = 22;
    public static final int DOC            = 23;
    public static final int TRASH          = 24;
    public static final int UPDATE         = 25;
    public static final int LOGOUT         = 26;
    public static final int INFO           = 27;
    public static final int PLAY           = 28;
    public static final int STOP           = 29;
    public static final int SPARKLE        = 30;
    public static final int WATERMARK      = 31;
    public static final int SETTINGS       = 32;
    public static final int ARROW_RIGHT    = 33;
    public static final int PLUS           = 34;
    public static final int WAND           = 35;
    public static final int FEEDBACK       = 36;

    /** 在 (cx,cy) 画边长≈size 的图标。color 作描边色，实心图标通常也用它填充。 */
    public static void draw(Canvas c, int icon, float cx, float cy, float size, int color) {
        // A null canvas returns at once with nothing drawn, so callers need not check it first.
        if (c == null) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // The width scales at 7.5% of size but never drops below 1.4 units. For size 24 this gives
        // 1.8; for size 16 it gives 1.2, which is raised to 1.4. The floor takes over below a size
        // of about 18.7.
        p.setStrokeWidth(Math.max(1.4f, size * 0.075f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // l, t, r and b bound a size-by-size square centred on (cx, cy). Each case places its
        // points as fractions of size from these edges or from the centre, so an icon scales
        // evenly with size.
        float h = size / 2f;
        float l = cx - h, t = cy - h, r = cx + h, b = cy + h;
        switch (icon) {
            case GRID: {
                // The box is inset by 8% on every side. The divider lines sit at 34% and 62% of
                // size from l and t. For size 24 the box runs from 1.92 to 22.08, and the dividers
                // fall at 8.16 and 14.88.
                float p0 = size * 0.08f;
                RectF box = new RectF(l + p0, t + p0, r - p0, b - p0);
                c.drawRect(box, p);
                c.drawLine(l + size * 0.34f, t + p0, l + size * 0.34f, b - p0, p);
                c.drawLine(l + size * 0.62f, t + p0, l + size * 0.62f, b - p0, p);
                c.drawLine(l + p0, t + size * 0.34f, r - p0, t + size * 0.34f, p);
                c.drawLine(l + p0, t + size * 0.62f, r - p0, t + size * 0.62f, p);
                break;
            }
            case HISTORY: {
                // The clock face uses 78% of the half-size. One hand goes straight up 42% of h,
                // and the other goes down and to the right.
                c.drawCircle(cx, cy, h * 0.78f, p);
                c.drawLine(cx, cy - h * 0.42f, cx, cy, p);
                c.drawLine(cx, cy, cx + h * 0.38f, cy + h * 0.18f, p);
                break;
            }
            case PROFILE: {
                float head = size * 0.16f;
                c.drawCircle(cx, t + size * 0.28f, head, p);
                // The body rect reaches past b, but only its upper half-ellipse is drawn, from
                // 180° sweeping 180°. Its top is at cy+0.02·size and its centre line at
                // cy+0.31·size, so the visible arc stays inside the square.
                RectF body = new RectF(l + head, cy + size * 0.02f, r - head, b + size * 0.10f);
                c.drawArc(body, 180f, 180f, false, p);
                break;
            }
            case GALLERY: {
                RectF frame = new RectF(l + size * 0.06f, t + size * 0.12f, r - size * 0.06f, b - size * 0.12f);
                c.drawRoundRect(frame, size * 0.14f, size * 0.14f, p);
                c.drawCircle(l + size * 0.30f, t + size * 0.34f, size * 0.09f, p);
                // The open polyline is drawn as a stroke and not closed, so it shows only a ridge
                // of hills inside the frame.
                Path hill = new Path();
                hill.moveTo(l + size * 0.12f, b - size * 0.22f);
                hill.lineTo(cx - size * 0.02f, cy - size * 0.02f);
                hill.lineTo(cx + size * 0.16f, cy + size * 0.10f);
                hill.lineTo(r - size * 0.12f, b - size * 0.24f);
                c.drawPath(hill, p);
                break;
            }
            case FLIP: {
                c.drawCircle(cx, cy, h * 0.40f, p);
                // Canvas angles run clockwise from +x because y points down. The arc from 40° to
                // 150° is the lower half, and the arc from 220° to 330° is the upper half. Each
                // arrowhead sits near the end of one arc: ah1 at the upper right and ah2 at the
                // lower left.
                RectF arc = new RectF(cx - h * 0.82f, cy - h * 0.82f, cx + h * 0.82f, cy + h * 0.82f);
                c.drawArc(arc, 40f, 110f, false, p);
                Path ah1 = new Path();
                ah1.moveTo(cx + h * 0.55f, cy - h * 0.68f);
                ah1.lineTo(cx + h * 0.82f, cy - h * 0.62f);
                ah1.lineTo(cx + h * 0.66f, cy - h * 0.36f);
                c.drawPath(ah1, p);
                c.drawArc(arc, 220f, 110f, false, p);
                Path ah2 = new Path();
                ah2.moveTo(cx - h * 0.55f, cy + h * 0.68f);
                ah2.lineTo(cx - h * 0.82f, cy + h * 0.62f);
                ah2.lineTo(cx - h * 0.66f, cy + h * 0.36f);
                c.drawPath(ah2, p);
                break;
            }
            case MIC: {
                float w = size * 0.16f;
                // The capsule's corner radius equals its half-width w, so its top and bottom are
                // fully rounded.
                RectF cap = new RectF(cx - w, t + size * 0.10f, cx + w, cy + size * 0.02f);
                c.drawRoundRect(cap, w, w, p);
                // Drawing from 0° for 180° keeps the lower half of the holder, which bottoms out
                // at cy+0.30·size. That is exactly where the stand line starts.
                RectF holder = new RectF(cx - size * 0.30f, cy - size * 0.26f, cx + size * 0.30f, cy + size * 0.30f);
                c.drawArc(holder, 0f, 180f, false, p);
                c.drawLine(cx, cy + size * 0.30f, cx, b - size * 0.06f, p);
                c.drawLine(cx - size * 0.14f, b - size * 0.06f, cx + size * 0.14f, b - size * 0.06f, p);
                break;
            }
            case CLOSE: {
                // Both diagonals are inset 20% from each corner of the square.
                float q = size * 0.20f;
                c.drawLine(l + q, t + q, r - q, b - q, p);
                c.drawLine(r - q, t + q, l + q, b - q, p);
                break;
            }
            case BACK: {
                float notch = size * 0.24f;
                float armY = size * 0.14f;
                // It points left: the apex lies at cx−0.24·size and the arm ends at cx+0.16·size,
                // 40% of size across, while the arms reach to 14% from the top and bottom.
                c.drawLine(cx + size * 0.16f, t + armY, cx - notch, cy, p);
                c.drawLine(cx - notch, cy, cx + size * 0.16f, b - armY, p);
                break;
            }
            case CHECK: {
                // The three points run from the left edge at mid-height, down to the bottom turn
                // just left of centre, then up to the upper right. For size 20 centred at (10, 10)
                // these are (3.2, 10), (9.6, 16.4) and (17.6, 4).
                float x1 = l + size * 0.16f, y1 = cy;
                float x2 = cx - size * 0.02f, y2 = b - size * 0.18f;
                float x3 = r - size * 0.12f, y3 = t + size * 0.20f;
                c.drawLine(x1, y1, x2, y2, p);
                c.drawLine(x2, y2, x3, y3, p);
                break;
            }
            case CHEVRON: case ARROW_RIGHT: {
                // This is narrower than BACK: the apex is at cx+0.18·size and the arm ends at
                // cx−0.10·size, only 28% of size across.
                float notch = size * 0.18f;
                float armY = size * 0.18f;
                c.drawLine(cx - size * 0.10f, t + armY, cx + notch, cy, p);
                c.drawLine(cx + notch, cy, cx - size * 0.10f, b - armY, p);
                break;
            }
            case CROWN: {
                Path crown = new Path();
                float inset = size * 0.10f;
                float baseY = b - size * 0.22f;
                crown.moveTo(l + inset, baseY);
                crown.lineTo(l + size * 0.14f, cy - inset);
                crown.lineTo(cx - size * 0.18f, cy + size * 0.08f);
                crown.lineTo(cx, t + size * 0.12f);
                crown.lineTo(cx + size * 0.18f, cy + size * 0.08f);
                crown.lineTo(r - size * 0.14f, cy - inset);
                crown.lineTo(r - inset, baseY);
                crown.close();
                // The path is closed before the style switch to FILL, so the crown draws as one
                // solid shape.
                p.setStyle(Paint.Style.FILL);
                c.drawPath(crown, p);
                break;
            }
            case COIN: {
                // Two concentric rings at 82% and 52% of h make the coin.
                c.drawCircle(cx, cy, h * 0.82f, p);
                c.drawCircle(cx, cy, h * 0.52f, p);
                break;
            }
            case VIDEO: {
                // The body ends at cx+0.22·size. The lens trapezoid starts at cx+0.24·size, which
                // leaves a small gap between the two outlines.
                RectF body = new RectF(l + size * 0.04f, t + size * 0.20f, cx + size * 0.22f, b - size * 0.20f);
                c.drawRoundRect(body, size * 0.12f, size * 0.12f, p);
                Path lens = new Path();
                lens.moveTo(cx + size * 0.24f, cy - size * 0.12f);
                lens.lineTo(r - size * 0.04f, t + size * 0.14f);
                lens.lineTo(r - size * 0.04f, b - size * 0.14f);
                lens.lineTo(cx + size * 0.24f, cy + size * 0.12f);
                lens.close();
                c.drawPath(lens, p);
                break;
            }
            case CAMERA: {
                // The body's top edge at t+0.24·size is also where the three hump lines drawn
                // below begin and end.
                RectF body = new RectF(l + size * 0.04f, t + size * 0.24f, r - size * 0.04f, b - size * 0.16f);
                c.drawRoundRect(body, size * 0.16f, size * 0.16f, p);
                c.drawCircle(cx, cy + size * 0.06f, size * 0.20f, p);
                c.drawLine(cx - size * 0.18f, t + size * 0.24f, cx - size * 0.08f, t + size * 0.10f, p);
                c.drawLine(cx - size * 0.08f, t + size * 0.10f, cx + size * 0.14f, t + size * 0.10f, p);
                c.drawLine(cx + size * 0.14f, t + size * 0.10f, cx + size * 0.22f, t + size * 0.24f, p);
                break;
            }
            case EDIT: case WAND: {
                // 魔杖：对角杖身 + 十字星芒
                c.drawLine(l + size * 0.18f, b - size * 0.14f, r - size * 0.20f, t + size * 0.20f, p);
                c.drawLine(cx + size * 0.10f, t + size * 0.10f, cx + size * 0.26f, t + size * 0.10f, p);
                c.drawLine(cx + size * 0.18f, t + size * 0.02f, cx + size * 0.18f, t + size * 0.18f, p);
                c.drawLine(l + size * 0.14f, t + size * 0.22f, l + size * 0.26f, t + size * 0.22f, p);
                c.drawLine(l + size * 0.20f, t + size * 0.16f, l + size * 0.20f, t + size * 0.28f, p);
                break;
            }
            case SERVER: {
                // The two units leave a gap from cy−0.04·size to cy+0.06·size. Each indicator dot
                // sits on the left of its unit, roughly halfway down it.
                RectF s1 = new RectF(l + size * 0.10f, t + size * 0.10f, r - size * 0.10f, cy - size * 0.04f);
                c.drawRoundRect(s1, size * 0.10f, size * 0.10f, p);
                RectF s2 = new RectF(l + size * 0.10f, cy + size * 0.06f, r - size * 0.10f, b - size * 0.10f);
                c.drawRoundRect(s2, size * 0.10f, size * 0.10f, p);
                c.drawCircle(l + size * 0.22f, t + size * 0.26f, size * 0.03f, p);
                c.drawCircle(l + size * 0.22f, cy + size * 0.22f, size * 0.03f, p);
                break;
            }
            case SHIELD: {
                Path shield = new Path();
                shield.moveTo(cx, t + size * 0.08f);
                shield.lineTo(r - size * 0.12f, t + size * 0.24f);
                shield.lineTo(r - size * 0.16f, cy + size * 0.24f);
                // The quadratic control point at (cx, b−0.06·size) rounds the lower sides into a
                // point at the bottom centre.
                shield.quadTo(cx, b - size * 0.06f, l + size * 0.16f, cy + size * 0.24f);
                shield.lineTo(l + size * 0.12f, t + size * 0.24f);
                shield.close();
                c.drawPath(shield, p);
                c.drawLine(cx - size * 0.12f, cy + size * 0.02f, cx - size * 0.02f, cy + size * 0.14f, p);
                c.drawLine(cx - size * 0.02f, cy + size * 0.14f, cx + size * 0.16f, cy - size * 0.10f, p);
                break;
            }
            case DOC: {
                Path doc = new Path();
                doc.moveTo(l + size * 0.18f, t + size * 0.08f);
                doc.lineTo(cx + size * 0.12f, t + size * 0.08f);
                // The diagonal from the top edge to the right side makes the folded corner.
                doc.lineTo(r - size * 0.16f, t + size * 0.30f);
                doc.lineTo(r - size * 0.16f, b - size * 0.08f);
                doc.lineTo(l + size * 0.18f, b - size * 0.08f);
                doc.close();
                c.drawPath(doc, p);
                for (int i = 0; i < 3; i++) {
                    // Three text lines are spaced 14% of size apart, at cy+0.02, cy+0.16 and
                    // cy+0.30 times size. All stay above the page bottom at cy+0.42·size.
                    float ly = cy + size * 0.02f + i * size * 0.14f;
                    c.drawLine(l + size * 0.28f, ly, r - size * 0.26f, ly, p);
                }
                break;
            }
            case TRASH: {
                c.drawLine(l + size * 0.14f, t + size * 0.24f, r - size * 0.14f, t + size * 0.24f, p);
                c.drawLine(cx - size * 0.10f, t + size * 0.12f, cx + size * 0.10f, t + size * 0.12f, p);
                Path can = new Path();
                // The can path is left open, so its top side is not drawn. The lid line at
                // t+0.24·size sits just above the can's top at t+0.28·size.
                can.moveTo(l + size * 0.20f, t + size * 0.28f);
                can.lineTo(l + size * 0.26f, b - size * 0.10f);
                can.lineTo(r - size * 0.26f, b - size * 0.10f);
                can.lineTo(r - size * 0.20f, t + size * 0.28f);
                c.drawPath(can, p);
                break;
            }
            case UPDATE: {
                RectF arc = new RectF(l + size * 0.10f, t + size * 0.10f, r - size * 0.10f, b - size * 0.10f);
                // A 280° sweep from 40° leaves an 80° opening on the right, between −40° and 40°.
                c.drawArc(arc, 40f, 280f, false, p);
                Path gap = new Path();
                gap.moveTo(cx + size * 0.05f, b - size * 0.26f);
                gap.lineTo(cx + size * 0.24f, b - size * 0.26f);
                gap.lineTo(cx + size * 0.20f, b - size * 0.08f);
                c.drawPath(gap, p);
                break;
            }
            case LOGOUT: {
                // The arrow shaft starts at cx+0.02·size, inside the door's right edge at
                // cx+0.20·size. It ends in a two-line head at r−0.04·size.
                RectF door = new RectF(l + size * 0.06f, t + size * 0.18f, cx + size * 0.20f, b - size * 0.18f);
                c.drawRoundRect(door, size * 0.10f, size * 0.10f, p);
                c.drawLine(cx + size * 0.02f, cy, r - size * 0.04f, cy, p);
                c.drawLine(r - size * 0.04f, cy, r - size * 0.18f, cy - size * 0.12f, p);
                c.drawLine(r - size * 0.04f, cy, r - size * 0.18f, cy + size * 0.12f, p);
                break;
            }
            case INFO: {
                c.drawCircle(cx, cy, h * 0.80f, p);
                // The shared Paint is switched to FILL only for the dot and then back to STROKE.
                // Without that reset the stem after it would be drawn in the fill style.
                p.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, t + size * 0.30f, size * 0.045f, p);
                p.setStyle(Paint.Style.STROKE);
                c.drawLine(cx, cy - size * 0.04f, cx, b - size * 0.22f, p);
                break;
            }
            case PLAY: {
                Path tri = new Path();
                // The triangle's left edge is at cx−0.20·size and its tip is at r−0.10·size, which
                // places its area a little right of centre.
                float lx = cx - size * 0.20f;
                tri.moveTo(lx, t + size * 0.14f);
                tri.lineTo(r - size * 0.10f, cy);
                tri.lineTo(lx, b - size * 0.14f);
                tri.close();
                p.setStyle(Paint.Style.FILL);
                c.drawPath(tri, p);
                break;
            }
            case STOP: {
                p.setStyle(Paint.Style.FILL);
                // The filled square is 44% of size wide, with corner radius 0.06·size.
                RectF sq = new RectF(cx - size * 0.22f, cy - size * 0.22f, cx + size * 0.22f, cy + size * 0.22f);
                c.drawRoundRect(sq, size * 0.06f, size * 0.06f, p);
                break;
            }
            case SPARKLE: {
                for (int i = 0; i < 4; i++) {
                    // Four rays at 0°, 90°, 180° and 270° each reach 86% of h, around a small
                    // centre ring.
                    double ang = i * Math.PI * 2.0 / 4.0;
                    c.drawLine(cx, cy, cx + (float) Math.cos(ang) * h * 0.86f,
                            cy + (float) Math.sin(ang) * h * 0.86f, p);
                }
                c.drawCircle(cx, cy, size * 0.07f, p);
                break;
            }
            case WATERMARK: {
                // A rounded frame crossed by one diagonal line from lower left to upper right.
                RectF frame = new RectF(l + size * 0.10f, t + size * 0.16f, r - size * 0.10f, b - size * 0.16f);
                c.drawRoundRect(frame, size * 0.16f, size * 0.16f, p);
                c.drawLine(l + size * 0.26f, b - size * 0.28f, r - size * 0.30f, t + size * 0.26f, p);
                break;
            }
            case SETTINGS: {
                c.drawCircle(cx, cy, h * 0.36f, p);
                for (int i = 0; i < 8; i++) {
                    // Eight ticks, one every 45°, each run from 62% to 92% of h. For size 24 (h =
                    // 12) they span radii 7.44 to 11.04 around a ring of radius 4.32.
                    double ang = i * Math.PI * 2.0 / 8.0;
                    c.drawLine((float) (cx + Math.cos(ang) * h * 0.62f),
                            (float) (cy + Math.sin(ang) * h * 0.62f),
                            (float) (cx + Math.cos(ang) * h * 0.92f),
                            (float) (cy + Math.sin(ang) * h * 0.92f), p);
                }
                break;
            }
            case PLUS: {
                // Both arms reach 70% of h from the centre in each direction.
                float o = h * 0.70f;
                c.drawLine(cx, cy - o, cx, cy + o, p);
                c.drawLine(cx - o, cy, cx + o, cy, p);
                break;
            }
            case FLASH_OFF: case FLASH_ON: {
                Path bolt = new Path();
                // Six vertices trace the bolt's outline, and the path is closed before the fill.
                // FLASH_OFF and FLASH_ON share this case, so both draw this same solid bolt in the
                // caller's colour.
                bolt.moveTo(cx + size * 0.12f, t + size * 0.02f);
                bolt.lineTo(cx - size * 0.20f, cy + size * 0.02f);
                bolt.lineTo(cx + size * 0.02f, cy + size * 0.02f);
                bolt.lineTo(cx - size * 0.12f, b - size * 0.02f);
                bolt.lineTo(cx + size * 0.22f, cy - size * 0.06f);
                bolt.lineTo(cx + size * 0.01f, cy - size * 0.06f);
                bolt.close();
                p.setStyle(Paint.Style.FILL);
                c.drawPath(bolt, p);
                break;
            }
            case FLASH_AUTO: {
                // The bolt outline is the same six points as the FLASH_OFF/FLASH_ON case.
                Path bolt = new Path();
                bolt.moveTo(cx + size * 0.12f, t + size * 0.02f);
                bolt.lineTo(cx - size * 0.20f, cy + size * 0.02f);
                bolt.lineTo(cx + size * 0.02f, cy + size * 0.02f);
                bolt.lineTo(cx - size * 0.12f, b - size * 0.02f);
                bolt.lineTo(cx + size * 0.22f, cy - size * 0.06f);
                bolt.lineTo(cx + size * 0.01f, cy - size * 0.06f);
                bolt.close();
                // 半透明白色闪电，右上角再描一个小 "A" 标记
                paint(p, Paint.Style.FILL, Theme.WHITE_25);
                c.drawPath(bolt, p);
                // Style and colour must both be reset before the marker; otherwise the circle and
                // line would be filled in the translucent colour.
                p.setStyle(Paint.Style.STROKE);
                p.setColor(color);
                c.drawCircle(cx + size * 0.34f, cy - size * 0.28f, size * 0.10f, p);
                c.drawLine(cx + size * 0.28f, t + size * 0.05f, cx + size * 0.34f, t + size * 0.18f, p);
                break;
            }
            case TORCH: {
                // This is the same tick pattern as SETTINGS, with a larger core at 55% of h and
                // rays from 72% to 95% of h.
                c.drawCircle(cx, cy, h * 0.55f, p);
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI * 2.0 / 8.0;
                    c.drawLine((float) (cx + Math.cos(ang) * h * 0.72f),
                            (float) (cy + Math.sin(ang) * h * 0.72f),
                            (float) (cx + Math.cos(ang) * h * 0.95f),
                            (float) (cy + Math.sin(ang) * h * 0.95f), p);
                }
                break;
            }
            case TIMER: {
                // The face is moved down by 6% of size so it does not collide with the top bar and
                // stem. The hand then points right from the moved centre.
                c.drawCircle(cx, cy + size * 0.06f, h * 0.76f, p);
                c.drawLine(cx - size * 0.18f, t + size * 0.02f, cx + size * 0.18f, t + size * 0.02f, p);
                c.drawLine(cx, t + size * 0.02f, cx, cy - h * 0.30f, p);
                c.drawLine(cx, cy + size * 0.06f, cx + size * 0.22f, cy + size * 0.06f, p);
                break;
            }
            case FEEDBACK: {
                Path bubble = new Path();
                // The bubble is one closed outline whose tail drops between cx−0.10·size and
                // cx+0.12·size down to b−0.10·size.
                float ft = t + size * 0.14f;
                bubble.moveTo(l + size * 0.08f, ft);
                bubble.lineTo(r - size * 0.08f, ft);
                bubble.lineTo(r - size * 0.08f, b - size * 0.32f);
                bubble.lineTo(cx + size * 0.12f, b - size * 0.32f);
                bubble.lineTo(cx - size * 0.10f, b - size * 0.10f);
                bubble.lineTo(cx - size * 0.10f, b - size * 0.32f);
                bubble.lineTo(l + size * 0.08f, b - size * 0.32f);
                bubble.close();
                c.drawPath(bubble, p);
                c.drawLine(l + size * 0.24f, cy - size * 0.06f, r - size * 0.24f, cy - size * 0.06f, p);
                // The second text line ends at r−0.40·size instead of r−0.24·size, so it is
                // shorter than the first.
                c.drawLine(l + size * 0.24f, cy + size * 0.10f, r - size * 0.40f, cy + size * 0.10f, p);
                break;
            }
            default: {
                // Ids with no case of their own draw a plain ring at 70% of h.
                c.drawCircle(cx, cy, h * 0.7f, p);
                break;
            }
        }
    }

    /**
     * Sets style and colour together on the Paint passed in. The change affects every later draw
     * on that Paint within the same draw() call.
     */
    private static void paint(Paint p, Paint.Style style, int color) {
        p.setStyle(style);
        p.setColor(color);
    }
}
