/*
 * Shows the camera preview through BeautyShader's camera program on a GLSurfaceView that renders
 * when dirty. Once the GL context exists the view makes an external OES texture and its
 * SurfaceTexture, returns it from getCameraSurfaceTexture and hands it to the listener; each camera
 * frame then requests a render. If the beauty program fails, a plain program takes its place and
 * the listener hears of it. Setters only store values under a lock and ask for a render; the GL
 * thread applies them, uploads the realtime background and mask, and composites the background
 * only while both exist. requestSnapshot answers exactly once on the main thread: at once with null
 * while no camera frame has been drawn or the view is paused, else with a bitmap rendered into an
 * offscreen framebuffer on the next frame, or null after a timeout or a GL failure.
 */
package com.branevel.aicam.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.branevel.aicam.fx.BeautyShader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** 相机 GL 预览：OES 纹理 + 实时美颜 + 背景替换 + 离屏截帧。 */
public class GlCameraView extends GLSurfaceView {

    private static final String TAG = "WN-GlView";
    /** A snapshot not served within this time is answered with null. */
    private static final long SNAPSHOT_TIMEOUT_MS = 1000;

    /** 全部回调在主线程。 */
    public interface Listener {
        void onSurfaceTextureReady(SurfaceTexture st);
        void onFirstFrame();
        void onGlFallback(String msg);
    }

    /** 截帧结果（主线程）；bitmap 归调用方，失败为 null。 */
    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    private static final class Snap {
        final int w, h;
        final boolean raw;
        final SnapshotCallback cb;
        Snap(int w, int h, boolean raw, SnapshotCallback cb) { this.w = w; this.h = h; this.raw = raw; this.cb = cb; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Listener listener;
    private volatile SurfaceTexture surfaceTexture;

    /* Written by the UI thread, read by the GL thread, all under lock. */
    private final Object lock = new Object();
    private final BeautyShader.Params params = new BeautyShader.Params();
    private int rotation, bufW, bufH;
    private Bitmap pendingBg, pendingMask;
    private boolean bgOwned, maskOwned, bgChanged, maskChanged;
    private final List<Snap> snaps = new ArrayList<>();
    private boolean paused;
    /** True once a camera frame has been drawn from the current SurfaceTexture. */
    private boolean frameReady;

    public GlCameraView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(new Gl());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /** The live camera SurfaceTexture, or null while the GL side has none. */
    public SurfaceTexture getCameraSurfaceTexture() {
        return surfaceTexture;
    }

    public void setBeautyParams(BeautyShader.Params p) {
        synchronized (lock) {
            if (p == null) params.reset(); else params.set(p);
        }
        requestRender();
    }

    /**
     * The SurfaceTexture transform already turns the camera buffer upright and mirrors the front
     * camera, so rotation only decides which buffer side is the displayed width.
     */
    public void setPreviewGeometry(int rotationDeg, boolean front, int bufW, int bufH) {
        synchronized (lock) {
            rotation = rotationDeg;
            this.bufW = bufW;
            this.bufH = bufH;
        }
        requestRender();
    }

    /** owned=true hands the bitmap over: the view recycles it when done; null clears the slot. */
    public void setBackgroundBitmap(Bitmap bg, boolean owned) {
        synchronized (lock) {
            if (bgOwned && pendingBg != null && pendingBg != bg) pendingBg.recycle();
            pendingBg = bg;
            bgOwned = owned;
            bgChanged = true;
        }
        requestRender();
    }

    public void setMaskBitmap(Bitmap mask, boolean owned) {
        synchronized (lock) {
            if (maskOwned && pendingMask != null && pendingMask != mask) pendingMask.recycle();
            pendingMask = mask;
            maskOwned = owned;
            maskChanged = true;
        }
        requestRender();
    }

    /** Drops the background and the mask. */
    public void clearBackground() {
        setBackgroundBitmap(null, false);
        setMaskBitmap(null, false);
    }

    /**
     * raw=true renders the whole view stretched to w×h without the background composite (for the
     * local matte); false renders the camera image centre-cropped to w:h.
     */
    public void requestSnapshot(int w, int h, boolean raw, SnapshotCallback cb) {
        final Snap s = new Snap(w, h, raw, cb);
        boolean now;
        synchronized (lock) {
            now = w <= 0 || h <= 0 || paused || !frameReady;
            snaps.add(s);
        }
        if (now) {
            deliver(s, null);
            return;
        }
        main.postDelayed(new Runnable() {
            @Override public void run() { deliver(s, null); }
        }, SNAPSHOT_TIMEOUT_MS);
        requestRender();
    }

    @Override
    public void onPause() {
        super.onPause();
        List<Snap> drop;
        synchronized (lock) {
            paused = true;
            drop = new ArrayList<>(snaps);
        }
        for (Snap s : drop) deliver(s, null);
    }

    @Override
    public void onResume() {
        synchronized (lock) {
            paused = false;
        }
        super.onResume();
    }

    /** Answers s once: the first answer removes it, a later one only recycles its bitmap. */
    private void deliver(final Snap s, final Bitmap bmp) {
        synchronized (lock) {
            if (!snaps.remove(s)) {
                if (bmp != null) bmp.recycle();
                return;
            }
        }
        main.post(new Runnable() {
            @Override public void run() { if (s.cb != null) s.cb.onSnapshot(bmp); }
        });
    }

    /** Everything below runs on the GL thread. */
    private final class Gl implements Renderer {
        private int program, oesTex, bgTex, maskTex, bgW, bgH, viewW = 1, viewH = 1;
        private boolean firstFramePosted;
        private volatile boolean frameArrived;
        private final float[] stMatrix = new float[16];
        private final float[] identity3 = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        private final BeautyShader.Params p = new BeautyShader.Params();
        private final FloatBuffer pos = floats(-1, -1, 1, -1, -1, 1, 1, 1);
        private final FloatBuffer tex = floats(0, 0, 1, 0, 0, 1, 1, 1);

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
            // A new context: anything made in an earlier one is gone.
            SurfaceTexture old = surfaceTexture;
            surfaceTexture = null;
            synchronized (lock) { frameReady = false; }
            if (old != null) old.release();
            bgTex = maskTex = 0;
            firstFramePosted = false;
            frameArrived = false;
            program = BeautyShader.createProgramSafe(BeautyShader.VERTEX_CAMERA, BeautyShader.FRAGMENT_CAMERA, "camera");
            if (program == 0) {
                program = BeautyShader.createProgramSafe(BeautyShader.VERTEX_SIMPLE, BeautyShader.FRAGMENT_SIMPLE, "simple");
                main.post(new Runnable() {
                    @Override public void run() {
                        Listener l = listener;
                        if (l != null) l.onGlFallback("美颜不可用，已切换普通预览");
                    }
                });
            }
            int[] t = new int[1];
            GLES20.glGenTextures(1, t, 0);
            oesTex = t[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex);
            params(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            final SurfaceTexture st = new SurfaceTexture(oesTex);
            st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override public void onFrameAvailable(SurfaceTexture s) {
                    if (s != surfaceTexture) return;
                    frameArrived = true;
                    requestRender();
                }
            });
            surfaceTexture = st;
            main.post(new Runnable() {
                @Override public void run() {
                    Listener l = listener;
                    if (l != null && surfaceTexture == st) l.onSurfaceTextureReady(st);
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            viewW = Math.max(1, width);
            viewH = Math.max(1, height);
            GLES20.glViewport(0, 0, viewW, viewH);
        }

        @Override
        public void onDrawFrame(GL10 unused) {
            try {
                frame();
            } catch (Throwable t) {
                Log.w(TAG, "draw failed: " + t);
            }
        }

        private void frame() {
            float ca;
            List<Snap> todo;
            Bitmap bg = null, mask = null;
            boolean bgNew, maskNew, bgRecycle = false, maskRecycle = false;
            synchronized (lock) {
                p.set(params);
                int cw = rotation % 180 != 0 ? bufH : bufW, ch = rotation % 180 != 0 ? bufW : bufH;
                ca = cw > 0 && ch > 0 ? cw / (float) ch : 0f;
                bgNew = bgChanged;
                maskNew = maskChanged;
                if (bgNew) { bg = pendingBg; bgRecycle = bgOwned; pendingBg = null; bgChanged = false; }
                if (maskNew) { mask = pendingMask; maskRecycle = maskOwned; pendingMask = null; maskChanged = false; }
                todo = new ArrayList<>(snaps);
            }
            if (bgNew) {
                bgTex = upload(bgTex, bg);
                if (bg != null) { bgW = bg.getWidth(); bgH = bg.getHeight(); }
                if (bgRecycle && bg != null) bg.recycle();
            }
            if (maskNew) {
                maskTex = upload(maskTex, mask);
                if (maskRecycle && mask != null) mask.recycle();
            }

            SurfaceTexture st = surfaceTexture;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, viewW, viewH);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (st == null || program == 0) return;
            st.updateTexImage();
            Matrix.setIdentityM(stMatrix, 0);
            st.getTransformMatrix(stMatrix);
            if (!frameArrived) return;
            float va = viewW / (float) viewH;
            boolean composite = bgTex != 0 && maskTex != 0;
            draw(mvp(ca, va), composite, va);
            synchronized (lock) { frameReady = true; }
            if (!firstFramePosted) {
                firstFramePosted = true;
                main.post(new Runnable() {
                    @Override public void run() {
                        Listener l = listener;
                        if (l != null) l.onFirstFrame();
                    }
                });
            }
            for (Snap s : todo) deliver(s, snapshot(s, ca, va));
        }

        /** Renders one request into an offscreen framebuffer and reads it back top row first. */
        private Bitmap snapshot(Snap s, float ca, float va) {
            int[] t = new int[1], fbo = new int[1];
            GLES20.glGenTextures(1, t, 0);
            GLES20.glGenFramebuffers(1, fbo, 0);
            try {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, s.w, s.h, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, t[0], 0);
                if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) return null;
                GLES20.glViewport(0, 0, s.w, s.h);
                // raw keeps the view's own framing so a mask made from it lines up with the screen.
                draw(s.raw ? mvp(ca, va) : mvp(ca, s.w / (float) s.h), false, va);
                ByteBuffer px = ByteBuffer.allocateDirect(s.w * s.h * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, s.w, s.h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);
                if (GLES20.glGetError() != GLES20.GL_NO_ERROR) return null;
                int row = s.w * 4;
                byte[] in = new byte[row * s.h], out = new byte[row * s.h];
                px.get(in);
                for (int y = 0; y < s.h; y++) System.arraycopy(in, y * row, out, (s.h - 1 - y) * row, row);
                Bitmap b = Bitmap.createBitmap(s.w, s.h, Bitmap.Config.ARGB_8888);
                b.copyPixelsFromBuffer(ByteBuffer.wrap(out));
                return b;
            } catch (Throwable e) {
                Log.w(TAG, "snapshot failed: " + e);
                return null;
            } finally {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glDeleteFramebuffers(1, fbo, 0);
                GLES20.glDeleteTextures(1, t, 0);
                GLES20.glViewport(0, 0, viewW, viewH);
            }
        }

        private void draw(float[] mvp, boolean composite, float va) {
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTex);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bgTex);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTex);
            GLES20.glUniform1i(loc("uTex"), 0);
            GLES20.glUniform1i(loc("uBgTex"), 1);
            GLES20.glUniform1i(loc("uMaskTex"), 2);
            GLES20.glUniformMatrix4fv(loc("uMvp"), 1, false, mvp, 0);
            GLES20.glUniformMatrix4fv(loc("uSTMatrix"), 1, false, stMatrix, 0);
            int bw, bh;
            synchronized (lock) { bw = bufW; bh = bufH; }
            GLES20.glUniform2f(loc("uTexelSize"), 1f / Math.max(1, bw), 1f / Math.max(1, bh));
            GLES20.glUniformMatrix3fv(loc("uBgMatrix"), 1, false,
                    composite && bgH > 0 ? crop(bgW / (float) bgH, va) : identity3, 0);
            BeautyShader.setParams(program, p, composite);
            BeautyShader.drawQuad(program, pos, tex);
        }

        private int loc(String name) {
            return GLES20.glGetUniformLocation(program, name);
        }

        /** Uploads b into texture t (made when 0), or deletes t when b is null; returns the name. */
        private int upload(int t, Bitmap b) {
            if (b == null || b.isRecycled()) {
                if (t != 0) GLES20.glDeleteTextures(1, new int[]{t}, 0);
                return 0;
            }
            if (t == 0) {
                int[] n = new int[1];
                GLES20.glGenTextures(1, n, 0);
                t = n[0];
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t);
            params(GLES20.GL_TEXTURE_2D);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
            return t;
        }
    }

    private static void params(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Scales the full-screen quad so content of aspect ca fills a target of aspect va (centre crop). */
    private static float[] mvp(float ca, float va) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        if (ca <= 0f) return m;
        if (ca > va) Matrix.scaleM(m, 0, ca / va, 1f, 1f); else Matrix.scaleM(m, 0, 1f, va / ca, 1f);
        return m;
    }

    /** Column-major mat3 mapping screen UV into a background of aspect ba, centre-cropped to va. */
    private static float[] crop(float ba, float va) {
        float sx = 1f, sy = 1f;
        if (ba > va) sx = va / ba; else sy = ba / va;
        return new float[]{sx, 0, 0, 0, sy, 0, (1 - sx) / 2, (1 - sy) / 2, 1};
    }

    private static FloatBuffer floats(float... v) {
        FloatBuffer b = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i < v.length; i++) b.put(i, v[i]);
        return b;
    }
}
