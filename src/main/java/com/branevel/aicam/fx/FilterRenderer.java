/*
 * Renders a bitmap through BeautyShader's bitmap program in an offscreen EGL14 context and reads
 * the result back into a new bitmap of the same size. One pbuffer context is made lazily under a
 * static lock, made current for each render and let go afterwards, so any background thread may
 * call render and release may run on the UI thread. The first set-up also checks that the GL
 * really works (a version string and a texture size limit): a GL that only reports success, as
 * in a test host, marks the renderer unavailable, and then render answers null so callers keep the
 * unfiltered image.
 */
package com.branevel.aicam.fx;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** 静态图 GPU 美颜离屏渲染（EGL14 pbuffer，失败返回 null）。 */
public final class FilterRenderer {

    private static final String TAG = "WN-Filter";
    private static final Object LOCK = new Object();

    private static EGLDisplay dpy;
    private static EGLContext ctx;
    private static EGLSurface pbuf;
    private static int program;
    private static final int[] maxTex = new int[1];
    private static final int[] maxVp = new int[2];
    /** null until probed; false once the GL is found missing or broken. */
    private static volatile Boolean ok;

    private FilterRenderer() {}

    /** Whether a working GLES 2.0 offscreen pipeline exists; probed once, then cached. */
    public static boolean available() {
        Boolean o = ok;
        if (o != null) return o;
        synchronized (LOCK) {
            try {
                boolean r = makeCurrent();
                if (r) EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                return r;
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap of src's size with params applied, or null on any failure.
     * src is never returned, changed or recycled; background and mask composite only when both
     * are given.
     */
    public static Bitmap render(Bitmap src, BeautyShader.Params params, Bitmap background, Bitmap mask) {
        try {
            if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0) return null;
            BeautyShader.Params p = params == null ? new BeautyShader.Params() : params.copy();
            synchronized (LOCK) {
                if (!makeCurrent()) return null;
                try {
                    return draw(src, p, background, mask);
                } finally {
                    EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "render failed: " + t);
            return null;
        }
    }

    /** Frees the shared context and program; a later render sets them up again. */
    public static void release() {
        synchronized (LOCK) {
            try {
                destroy();
            } catch (Throwable ignored) {}
            ok = null;
        }
    }

    /** Under LOCK: sets up once and makes the context current; false when GL is not usable. */
    private static boolean makeCurrent() {
        if (Boolean.FALSE.equals(ok)) return false;
        if (ok == null) {
            boolean r;
            try { r = setUp(); } catch (Throwable t) { r = false; }
            if (!r) destroy();
            ok = r;
            return r;
        }
        if (!EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) {
            ok = false;
            destroy();
            return false;
        }
        return true;
    }

    private static boolean setUp() {
        dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (dpy == null || dpy == EGL14.EGL_NO_DISPLAY) return false;
        int[] ver = new int[2];
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return false;
        int[] attrs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] cfg = new EGLConfig[1];
        int[] n = new int[1];
        if (!EGL14.eglChooseConfig(dpy, attrs, 0, cfg, 0, 1, n, 0) || n[0] < 1 || cfg[0] == null) return false;
        ctx = EGL14.eglCreateContext(dpy, cfg[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (ctx == null || ctx == EGL14.EGL_NO_CONTEXT) return false;
        pbuf = EGL14.eglCreatePbufferSurface(dpy, cfg[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (pbuf == null || pbuf == EGL14.EGL_NO_SURFACE) return false;
        if (!EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) return false;
        // A test host fakes EGL and program success but has no version string and no limits.
        if (GLES20.glGetString(GLES20.GL_VERSION) == null) return false;
        maxTex[0] = 0;
        maxVp[0] = maxVp[1] = 0;
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTex, 0);
        GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, maxVp, 0);
        if (maxTex[0] <= 0 || maxVp[0] <= 0 || maxVp[1] <= 0) return false;
        program = BeautyShader.createProgramSafe(BeautyShader.VERTEX_BITMAP, BeautyShader.FRAGMENT_BITMAP, "bitmap");
        return program != 0;
    }

    private static void destroy() {
        if (dpy != null && dpy != EGL14.EGL_NO_DISPLAY) {
            if (program != 0 && ctx != null && EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ctx)) {
                GLES20.glDeleteProgram(program);
            }
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (pbuf != null) EGL14.eglDestroySurface(dpy, pbuf);
            if (ctx != null) EGL14.eglDestroyContext(dpy, ctx);
        }
        // The display stays initialised: terminating it would also end other contexts on it.
        dpy = null;
        ctx = null;
        pbuf = null;
        program = 0;
    }

    private static Bitmap draw(Bitmap src, BeautyShader.Params p, Bitmap bg, Bitmap mask) {
        int w = src.getWidth(), h = src.getHeight();
        if (w > maxTex[0] || h > maxTex[0] || w > maxVp[0] || h > maxVp[1]) return null;
        boolean hasBg = bg != null && mask != null && !bg.isRecycled() && !mask.isRecycled();
        int[] tex = new int[4];
        int[] fbo = new int[1];
        GLES20.glGenTextures(4, tex, 0);
        GLES20.glGenFramebuffers(1, fbo, 0);
        try {
            upload(0, tex[0], src);
            if (hasBg) {
                upload(1, tex[1], bg);
                upload(2, tex[2], mask);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[3]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, tex[3], 0);
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) return null;
            GLES20.glViewport(0, 0, w, h);
            GLES20.glUseProgram(program);
            GLES20.glUniform1i(loc("uTex"), 0);
            GLES20.glUniform1i(loc("uBgTex"), 1);
            GLES20.glUniform1i(loc("uMaskTex"), 2);
            GLES20.glUniform4f(loc("uFullRegion"), 0f, 0f, 1f, 1f);
            GLES20.glUniform2f(loc("uTexelSize"), 1f / w, 1f / h);
            GLES20.glUniformMatrix3fv(loc("uBgMatrix"), 1, false,
                    hasBg ? cropMatrix(bg.getWidth() / (float) bg.getHeight(), w / (float) h) : cropMatrix(1f, 1f), 0);
            BeautyShader.setParams(program, p, hasBg);
            // aPos and aTex share one unit quad; the bitmap vertex shader maps it to clip space.
            FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
            float[] q = {0, 0, 1, 0, 0, 1, 1, 1};
            for (int i = 0; i < q.length; i++) quad.put(i, q[i]);
            BeautyShader.drawQuad(program, quad, quad);
            // Row 0 of the framebuffer is row 0 of the source texture, so the read is top-first.
            ByteBuffer px = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return null;
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            out.copyPixelsFromBuffer(px);
            return out;
        } finally {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glDeleteFramebuffers(1, fbo, 0);
            GLES20.glDeleteTextures(4, tex, 0);
        }
    }

    private static int loc(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    private static void upload(int unit, int tex, Bitmap b) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
    }

    /** Column-major mat3 that centre-crops a background of aspect ba into a target of aspect va. */
    private static float[] cropMatrix(float ba, float va) {
        float sx = 1f, sy = 1f;
        if (ba > va) sx = va / ba; else sy = ba / va;
        return new float[]{sx, 0, 0, 0, sy, 0, (1 - sx) / 2, (1 - sy) / 2, 1};
    }
}
