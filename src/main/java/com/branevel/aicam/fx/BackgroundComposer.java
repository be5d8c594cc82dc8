/*
 * Composites a person from a source bitmap onto a replacement background on the CPU, weighting
 * each pixel by a grayscale mask in which white keeps the source. compose shrinks the source to at
 * most 2048 px on its long edge and center-crops the background to that size. It then feathers the
 * mask with blurMask and boxBlur, scales the mask up, and blends horizontal bands into a new
 * opaque ARGB_8888 bitmap. composeColor feeds compose a vertical gradient made by
 * gradientBackground, and circleMask builds a low-resolution radial fallback mask.
 */
package com.branevel.aicam.fx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import com.branevel.aicam.core.Util;

/**
 * CPU 端合成换背景：用蒙版 alpha 把人从原图抠出，叠到背景图上。
 * 合成分辨率自动上限 2048px，按小块流式处理，峰值内存稳定。
 *
 * 蒙版约定：单通道，255 = 人物（前景），0 = 背景；输出 = a*人 + (1-a)*背景。
 */
public final class BackgroundComposer {

    private static final String TAG = "WN-Composer";
    private static final int MAX_EDGE = 2048; // 合成分辨率上限，防 OOM
    /**
     * Each band needs three int buffers of width × 128, so a 2048-wide image holds about 3 MB of
     * pixel arrays at once, regardless of image height.
     */
    private static final int BAND = 128;      // 分块高度，控制峰值内存

    private BackgroundComposer() {}

    /**
     * @param source     原图（人物）
     * @param background 背景图（内部 center-crop 到输出尺寸，可由 gradientBackground 生成）
     * @param mask       单通道蒙版，255=人物
     * @param feather    0..1 羽化强度（蒙版模糊半径）
     * @return 合成位图（ARGB_8888）；失败返回 null
     */
    public static Bitmap compose(Bitmap source, Bitmap background, Bitmap mask, float feather) {
        // The source must be live, while the background and mask are only checked for null; any
        // later exception is caught below and turned into a null return.
        if (source == null || source.isRecycled() || background == null || mask == null) return null;
        boolean ownScaled = false;
        Bitmap src = source;
        try {
            // 限制合成分辨率
            if (Math.max(source.getWidth(), source.getHeight()) > MAX_EDGE) {
                src = Util.scaleToMaxEdge(source, MAX_EDGE);
                // ownScaled marks src as a bitmap this method created and must recycle in finally;
                // the caller's source is never recycled here.
                ownScaled = (src != source);
            }
            int w = src.getWidth(), h = src.getHeight();

            // 背景适配到 src 尺寸（center-crop）
            Bitmap bg = Util.centerCropScale(background, w, h);
            if (bg == null) return null;

            // 蒙版羽化后缩放到 src 尺寸
            Bitmap featheredMask = blurMask(mask, feather);  // 灰度羽化，白=人
            Bitmap maskScaled = Bitmap.createScaledBitmap(featheredMask, w, h, true);
            // createScaledBitmap can hand back the same object when the sizes already match, and a
            // failed blurMask hands back the caller's mask, which is why identity checks guard the
            // mask recycles.
            if (maskScaled != featheredMask && featheredMask != mask) featheredMask.recycle();

            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // Capping the band at h keeps small images from allocating full 128-row buffers; the
            // last band may be shorter and is handled by rows.
            int band = Math.min(BAND, h);
            int[] pSrc = new int[w * band];
            int[] pBg  = new int[w * band];
            int[] pM   = new int[w * band];
            for (int y = 0; y < h; y += band) {
                int rows = Math.min(band, h - y);
                int n = w * rows;
                src.getPixels(pSrc, 0, w, 0, y, w, rows);
                bg.getPixels(pBg, 0, w, 0, y, w, rows);
                maskScaled.getPixels(pM, 0, w, 0, y, w, rows);

                for (int i = 0; i < n; i++) {
                    int mc = pM[i];
                    // 取蒙版灰度（已是灰度，r=g=b）
                    float a = ((mc >> 16 & 0xff) + (mc >> 8 & 0xff) + (mc & 0xff)) / 765f;
                    // 略加对比，收紧边缘，减少发虚
                    a = (a - 0.06f) / 0.88f;
                    a = Util.clamp(a, 0f, 1f);

                    int sc = pSrc[i];
                    int bc = pBg[i];
                    float ia = 1f - a;
                    // This is a straight per-channel blend: with a = 0.25, a source red of 200
                    // over a background red of 40 gives 50 + 30 = 80.
                    int r = (int) ((sc >> 16 & 0xff) * a + (bc >> 16 & 0xff) * ia);
                    int g = (int) ((sc >> 8 & 0xff) * a + (bc >> 8 & 0xff) * ia);
                    int b = (int) ((sc & 0xff) * a + (bc & 0xff) * ia);
                    r = Util.clamp(r, 0, 255);
                    g = Util.clamp(g, 0, 255);
                    b = Util.clamp(b, 0, 255);
                    // The result overwrites pSrc to reuse that buffer, and alpha is forced opaque,
                    // so any transparency in the inputs is dropped.
                    pSrc[i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
                out.setPixels(pSrc, 0, w, 0, y, w, rows);
            }
            if (maskScaled != mask) maskScaled.recycle();
            // The background is recycled only when centerCropScale produced a new bitmap, which
            // leaves the caller's background intact.
            if (bg != background) bg.recycle();
            return out;
        } catch (Throwable e) {
            Log.e(TAG, "compose failed", e);
            return null;
        } finally {
            if (ownScaled) Util.recycleBitmap(src);
        }
    }

    /**
     * 用纯色/渐变背景合成：先生成与源尺寸相同的背景，再走 compose。
     *
     * @param colorFrom/colorTo 渐变起止色（int ARGB）；底端再加深 colorTo
     */
    public static Bitmap composeColor(Bitmap source, int colorFrom, int colorTo,
                                      Bitmap mask, float feather) {
        if (source == null || mask == null) return null;
        // The gradient is built at the source's full size; compose still center-crops it when the
        // source is larger than 2048 px.
        Bitmap bg = gradientBackground(source.getWidth(), source.getHeight(),
                colorFrom, colorTo);
        if (bg == null) return null;
        try {
            return compose(source, bg, mask, feather);
        } finally {
            // The temporary gradient can be freed here because compose always renders into a newly
            // created output bitmap.
            bg.recycle();
        }
    }

    /** 生成垂直渐变背景位图。 */
    public static Bitmap gradientBackground(int width, int height, int colorFrom, int colorTo) {
        try {
            // Non-positive sizes are raised to 1 so that createBitmap gets valid dimensions.
            int w = Math.max(1, width), h = Math.max(1, height);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // There are three stops: colorFrom at the top, colorTo at 70% of the height, and
            // colorTo darkened to 75% at the bottom.
            LinearGradient shader = new LinearGradient(0, 0, 0, height,
                    new int[]{colorFrom, colorTo, shade(colorTo, 0.75f)},
                    new float[]{0f, 0.7f, 1f}, Shader.TileMode.CLAMP);
            p.setShader(shader);
            c.drawRect(0, 0, width, height, p);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 蒙版模糊羽化：小半径盒式模糊，使边缘柔和。 */
    private static Bitmap blurMask(Bitmap mask, float feather) {
        try {
            int fw = mask.getWidth(), fh = mask.getHeight();
            float f = Util.clamp(feather, 0f, 1f);
            // A feather of 0 gives radius 1, 1 gives radius 5, and 0.5 gives 1 + 2 = 3.
            int radius = Math.round(1 + f * 4); // 1..5 px 半径
            int n = fw * fh;
            int[] px = new int[n];
            mask.getPixels(px, 0, fw, 0, 0, fw, fh);
            // 取 R 通道作模糊源
            int[] src = new int[n];
            // Only the red channel is read, which relies on the mask being grayscale.
            for (int i = 0; i < n; i++) src[i] = (px[i] >> 16) & 0xff;
            int[] blurred = boxBlur(src, fw, fh, radius);
            // 写回灰度
            for (int i = 0; i < n; i++) {
                int v = Util.clamp(blurred[i], 0, 255);
                px[i] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
            Bitmap out = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888);
            out.setPixels(px, 0, fw, 0, 0, fw, fh);
            return out;
        } catch (Throwable e) {
            // If anything fails, the input mask object itself is returned unblurred.
            return mask;
        }
    }

    /**
     * Separable box blur: a horizontal pass writes into tmp, then a vertical pass writes into dst,
     * each averaging the up to 2r+1 neighbours that lie inside the image. At the borders cnt
     * shrinks instead of padding with zeros, so edges are not darkened. Sums are recomputed for
     * every pixel, so the cost is O(w·h·r).
     */
    private static int[] boxBlur(int[] src, int w, int h, int radius) {
        int n = w * h;
        int[] tmp = new int[n];
        int[] dst = new int[n];
        int r = Math.max(1, radius);
        // 水平
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0, cnt = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = x + k;
                    if (xx < 0 || xx >= w) continue;
                    sum += src[y * w + xx];
                    cnt++;
                }
                // Integer division truncates, so averages round down by up to one level per pass.
                tmp[y * w + x] = sum / Math.max(1, cnt);
            }
        }
        // 垂直
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0, cnt = 0;
                for (int k = -r; k <= r; k++) {
                    int yy = y + k;
                    if (yy < 0 || yy >= h) continue;
                    sum += tmp[yy * w + x];
                    cnt++;
                }
                dst[y * w + x] = sum / Math.max(1, cnt);
            }
        }
        return dst;
    }

    /**
     * Scales each RGB channel by f and always returns an opaque colour, discarding the input's
     * alpha.
     */
    private static int shade(int color, float f) {
        int r = (int) ((color >> 16 & 0xff) * f);
        int g = (int) ((color >> 8 & 0xff) * f);
        int b = (int) ((color & 0xff) * f);
        return Color.rgb(Util.clamp(r, 0, 255), Util.clamp(g, 0, 255), Util.clamp(b, 0, 255));
    }

    /**
     * 生成一个简易「主体圆蒙版」作降级方案：人体居中区域保留、四周渐隐。
     *
     * @param w,h 原图尺寸（蒙版约为其 1/8，最小 16）
     * @param cx,cy 主体中心（像素）
     * @param r 主体半径（相对蒙版短边的比例）
     */
    public static Bitmap circleMask(int w, int h, float cx, float cy, float r) {
        int mw = Math.max(16, w / 8), mh = Math.max(16, h / 8); // 低分辨率再放大，更平滑
        // The radius is r times the mask's short edge, and never less than 6 mask pixels.
        float radius = Math.max(6f, Math.min(mw, mh) * r);
        // Converts the centre from source pixels to mask pixels: for w = 800, mw is 100, so cx =
        // 400 becomes cxs = 50.
        float cxs = cx / w * mw, cys = cy / h * mh;
        int[] px = new int[mw * mh];
        for (int y = 0; y < mh; y++) {
            for (int x = 0; x < mw; x++) {
                float dx = x - cxs, dy = y - cys;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                // 内核 1.0，外缘线性渐隐到 0
                float v = dist <= radius
                        ? 1f
                        : Math.max(0f, 1f - (dist - radius) / Math.max(2f, radius * 0.18f));
                int g = Util.clamp((int) (v * 255), 0, 255);
                px[y * mw + x] = 0xff000000 | (g << 16) | (g << 8) | g;
            }
        }
        Bitmap m = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
        m.setPixels(px, 0, mw, 0, 0, mw, mh);
        return m;
    }
}
