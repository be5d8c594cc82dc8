/*
 * Computes a soft foreground mask for camera frames at a fixed 128x96 working size. It works in
 * four steps: border-band colors form a small background palette, each pixel is scored by how far
 * its color lies from that palette, and a central ellipse raises the score where a subject is
 * expected. The map is then cleaned with a 3x3 opening and two blurs and blended with the previous
 * frame's mask. Instances keep the mask and scratch buffers between calls, so one instance serves
 * one frame stream. Static helpers scale the mask to camera size and build plain, gradient or
 * shaded backgrounds.
 */
package com.branevel.aicam.fx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.branevel.aicam.core.Util;

/**
 * 轻量人像分割自动抠图（纯 CPU，无依赖）。
 * 结合中心椭圆主体先验 + 照片颜色聚类，生成软前景掩膜。
 */
public final class FastMatte {

    /**
     * Every buffer is sized W*H, and each source is stretched to this size whatever its aspect
     * ratio.
     */
    public static final int W = 128;
    public static final int H = 96;

    /**
     * Number of background palette colors that nearestClusterDistance compares against.
     */
    private static final int CLUSTERS = 8;
    /**
     * Width of the border band, as a percent of each dimension, sampled as background.
     */
    private static final int BORDER_PCT = 12;

    /**
     * Holds the time-smoothed result between update calls; work and temp are scratch buffers that
     * compute alternates between.
     */
    private final float[] mask = new float[W * H];
    private final float[] work = new float[W * H];
    private final float[] temp = new float[W * H];
    private final int[] pixels = new int[W * H];
    private final int[] clusterColor = new int[CLUSTERS];

    /**
     * When false, the next compute copies its result into mask instead of blending it.
     */
    private boolean hasPrev;

    /**
     * Clearing hasPrev makes the next frame replace the mask outright; zeroing only affects
     * maskValues read before that frame.
     */
    public void reset() {
        hasPrev = false;
        for (int i = 0; i < mask.length; i++) {
            mask[i] = 0f;
        }
    }

    /**
     * Returns a new grayscale bitmap on each call, or null for a null or recycled source or any
     * throwable. Only the scaled copy is recycled, never the caller's bitmap.
     */
    public Bitmap update(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        Bitmap small = null;
        boolean scaled = false;
        try {
            if (source.getWidth() == W && source.getHeight() == H) {
                small = source;
            } else {
                small = Bitmap.createScaledBitmap(source, W, H, false);
                scaled = true;
            }
            small.getPixels(pixels, 0, W, 0, 0, W, H);
            compute(pixels);
            return toMaskBitmap();
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (scaled && small != null && small != source) {
                small.recycle();
            }
        }
    }

    /**
     * Returns the live internal array, which the next update or reset overwrites.
     */
    public float[] maskValues() {
        return mask;
    }

    /**
     * Maps each mask value from 0..1 to opaque gray 0..255; 0.5 gives 127, since the cast
     * truncates 127.5.
     */
    public Bitmap toMaskBitmap() {
        int[] out = new int[W * H];
        for (int i = 0; i < out.length; i++) {
            int g = (int) (Util.clamp(mask[i], 0f, 1f) * 255f);
            out[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
        }
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.setPixels(out, 0, W, 0, 0, W, H);
        return b;
    }

    private void compute(int[] rgb) {
        buildBackgroundModel(rgb);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int i = y * W + x;
                int c = rgb[i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                float dist = nearestClusterDistance(r, g, b);
                // Distances of 34 or less score 0 and 90 or more score 1; a distance of 62 scores
                // 0.5.
                float dynamic = Util.clamp((dist - 34f) / 56f, 0f, 1f);
                // The ellipse is centered at x 64, y 38.4, with radii 38.4 and 36.48, so it sits
                // slightly above the middle.
                float fx = (x - W / 2f) / (W * 0.30f);
                float fy = (y - H * 0.40f) / (H * 0.38f);
                float ellipse = fx * fx + fy * fy;
                // Inside the central ellipse the subject prior acts as a lower bound
                if (ellipse < 1f) {
                    // The floor is 0.87 at the ellipse center and falls to 0.42 at its rim.
                    dynamic = Math.max(dynamic, (1f - ellipse) * 0.45f + 0.42f);
                }
                // Adds up to 0.06 at the middle column, tapering to 0 at the left and right edges.
                float center = (1f - Math.abs(x - W / 2f) / (W / 2f)) * 0.06f;
                work[i] = Util.clamp(dynamic + center, 0f, 1f);
            }
        }
        // Erode then dilate removes foreground specks smaller than 3x3, and the two blurs feather
        // the edges. The buffers alternate so that the final result lands back in work.
        erode(work, temp, W, H);
        dilate(temp, work, W, H);
        boxBlur(work, temp, W, H);
        boxBlur(temp, work, W, H);
        // Each frame contributes 40% against 60% history, which damps flicker but lags fast
        // motion.
        if (hasPrev) {
            for (int i = 0; i < mask.length; i++) {
                mask[i] = mask[i] * 0.60f + work[i] * 0.40f;
            }
        } else {
            System.arraycopy(work, 0, mask, 0, mask.length);
            hasPrev = true;
        }
    }

    /**
     * Builds a histogram of border pixels with 4 bits per channel (4096 bins). The per-bin channel
     * sums give the average actual color of each bin rather than its bin center.
     */
    private void buildBackgroundModel(int[] rgb) {
        int[] count = new int[16 * 16 * 16];
        int[] sr = new int[count.length];
        int[] sg = new int[count.length];
        int[] sb = new int[count.length];
        // Integer division gives margins of 15 columns and 11 rows.
        int marginX = Math.max(2, W * BORDER_PCT / 100);
        int marginY = Math.max(2, H * BORDER_PCT / 100);
        for (int y = 0; y < H; y++) {
            boolean edgeBand = y < marginY || y >= H - marginY;
            for (int x = 0; x < W; x++) {
                boolean inBand = edgeBand || x < marginX || x >= W - marginX;
                if (!inBand) {
                    continue;
                }
                int c = rgb[y * W + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int key = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
                count[key]++;
                sr[key] += r;
                sg[key] += g;
                sb[key] += b;
            }
        }
        // Picks the 8 most populated bins by repeated maximum search, zeroing each bin after it is
        // taken. Ties go to the lower index. If fewer than 8 bins are non-empty, the leftover
        // slots become mid gray, which then also counts as a background color.
        for (int k = 0; k < CLUSTERS; k++) {
            int best = -1;
            int bestCount = 0;
            for (int i = 0; i < count.length; i++) {
                if (count[i] > bestCount) {
                    bestCount = count[i];
                    best = i;
                }
            }
            if (best < 0 || bestCount <= 0) {
                clusterColor[k] = 0x808080;
                continue;
            }
            int n = Math.max(1, count[best]);
            int r = sr[best] / n;
            int g = sg[best] / n;
            int b = sb[best] / n;
            clusterColor[k] = (r << 16) | (g << 8) | b;
            count[best] = 0;
        }
    }

    /**
     * Uses a weighted Euclidean RGB distance, with green weighted most heavily. A 100 difference
     * in green alone gives sqrt(5000), about 70.7. Alpha is ignored.
     */
    private float nearestClusterDistance(int r, int g, int b) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i < CLUSTERS; i++) {
            int c = clusterColor[i];
            int cr = (c >> 16) & 0xff;
            int cg = (c >> 8) & 0xff;
            int cb = c & 0xff;
            float d = (r - cr) * (r - cr) * 0.3f
                    + (g - cg) * (g - cg) * 0.5f
                    + (b - cb) * (b - cb) * 0.2f;
            if (d < best) {
                best = d;
            }
        }
        return (float) Math.sqrt(Math.max(0f, best));
    }

    /**
     * Takes the 3x3 minimum. Out-of-range neighbors are skipped, so edge pixels use a partial
     * window. The in and out arrays must be distinct.
     */
    private static void erode(float[] in, float[] out, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float v = 1f;
                for (int oy = -1; oy <= 1; oy++) {
                    int yy = y + oy;
                    if (yy < 0 || yy >= h) continue;
                    for (int ox = -1; ox <= 1; ox++) {
                        int xx = x + ox;
                        if (xx < 0 || xx >= w) continue;
                        float s = in[yy * w + xx];
                        if (s < v) {
                            v = s;
                        }
                    }
                }
                out[y * w + x] = v;
            }
        }
    }

    /**
     * Takes the 3x3 maximum with the same edge handling as erode.
     */
    private static void dilate(float[] in, float[] out, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float v = 0f;
                for (int oy = -1; oy <= 1; oy++) {
                    int yy = y + oy;
                    if (yy < 0 || yy >= h) continue;
                    for (int ox = -1; ox <= 1; ox++) {
                        int xx = x + ox;
                        if (xx < 0 || xx >= w) continue;
                        float s = in[yy * w + xx];
                        if (s > v) {
                            v = s;
                        }
                    }
                }
                out[y * w + x] = v;
            }
        }
    }

    /**
     * Averages only the neighbors that exist, so a corner pixel averages 4 values. The center is
     * always counted, so n is never 0.
     */
    private static void boxBlur(float[] in, float[] out, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sum = 0f;
                int n = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    int yy = y + oy;
                    if (yy < 0 || yy >= h) continue;
                    for (int ox = -1; ox <= 1; ox++) {
                        int xx = x + ox;
                        if (xx < 0 || xx >= w) continue;
                        sum += in[yy * w + xx];
                        n++;
                    }
                }
                out[y * w + x] = n > 0 ? sum / n : 0f;
            }
        }
    }

    /**
     * Bilinear-filtered scaling to camera size; returns null for non-positive sizes or on failure.
     */
    public static Bitmap scaleMask(Bitmap mask, int cameraW, int cameraH) {
        if (mask == null || cameraW <= 0 || cameraH <= 0) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(mask, cameraW, cameraH, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Bitmap solidBackground(int w, int h, int color) {
        try {
            // Sizes are clamped to at least 1 so that bitmap creation gets valid dimensions.
            Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            return b;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Bitmap gradientBackground(int w, int h, int c0, int c1) {
        try {
            int bw = Math.max(1, w);
            int bh = Math.max(1, h);
            Bitmap b = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            Paint p = new Paint();
            // A vertical gradient from c0 at the top to c1 at y=h; CLAMP holds the end colors
            // beyond that range.
            p.setShader(new LinearGradient(0, 0, 0, h, c0, c1, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, p);
            return b;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scales each channel and clamps it; alpha is dropped and the result is opaque. For example,
     * 0x804020 at 1.5 gives r 192, g 96, b 48.
     */
    public static int shade(int rgb, float mul) {
        int r = Util.clamp((int) (((rgb >> 16) & 0xff) * mul), 0, 255);
        int g = Util.clamp((int) (((rgb >> 8) & 0xff) * mul), 0, 255);
        int b = Util.clamp((int) ((rgb & 0xff) * mul), 0, 255);
        return Color.rgb(r, g, b);
    }
}
