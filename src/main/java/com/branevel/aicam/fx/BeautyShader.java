/*
 * Holds the GLSL ES source for a beauty filter, plus helpers that compile and link it.
 * buildFragment generates one fragment body twice, once sampling the camera's external OES texture
 * and once a plain 2D texture, so both paths share the same uniforms and math. The matching vertex
 * shaders each output vTex for image sampling and vScreen for aligning the background and mask.
 * createProgram compiles both stages through compile, links them and throws on any failure, while
 * createProgramSafe returns 0 instead. Params holds six values that correspond to uSmooth through
 * uVignette.
 */
package com.branevel.aicam.fx;

import android.opengl.GLES20;
import android.util.Log;

import com.branevel.aicam.core.Config;

/**
 * 美颜 GLSL 程序库。顶点/片元着色器均以字符串管理，零资源文件。每个程序含：
 *   - VERTEX_CAMERA / FRAGMENT_CAMERA：外部 OES 纹理 + MVP + STMatrix
 *   - VERTEX_BITMAP / FRAGMENT_BITMAP：普通 2D 纹理（静态图处理）
 *
 * 所有 uniform 名在 OES 与 2D 两条路径间保持一致。
 */
public final class BeautyShader {

    private static final String TAG = "WN-Shader";

    private BeautyShader() {}

    /** ---------- 相机帧（外部 OES 纹理） ---------- */
    /**
     * 相机顶点：输出 vScreen = 裁剪空间坐标映射到 0..1，供片元阶段采样
     * 背景纹理与蒙版使用。
     */
    public static final String VERTEX_CAMERA =
            "uniform mat4 uMvp;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPos;\n" +
            "attribute vec4 aTex;\n" +
            "varying vec2 vTex;\n" +
            "varying vec2 vScreen;\n" +
            "void main() {\n" +
            "  gl_Position = uMvp * aPos;\n" +
            "  vTex = (uSTMatrix * aTex).xy;\n" +
            "  vScreen = gl_Position.xy * 0.5 + 0.5;\n" +
            "}\n";

    /** 相机片元：美颜 + 可选背景替换（uHasBg）。 */
    public static final String FRAGMENT_CAMERA = buildFragment(true);

    /** ---------- 静态图（普通 2D 纹理） ---------- */
    public static final String VERTEX_BITMAP =
            "uniform vec4 uFullRegion;\n" +
            "attribute vec4 aPos;\n" +
            "attribute vec4 aTex;\n" +
            "varying vec2 vTex;\n" +
            "varying vec2 vScreen;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPos.x * 2.0 - 1.0, aPos.y * 2.0 - 1.0, 0.0, 1.0);\n" +
            "  vTex = uFullRegion.xy + aTex.xy * uFullRegion.zw;\n" +
            "  vScreen = vec2(vTex.x, 1.0 - vTex.y);\n" +  // 屏幕 Y 翻转
            "}\n";

    /** 静态图片元：与相机共用同一套 buildFragment（uTex 为普通 sampler2D）。 */
    public static final String FRAGMENT_BITMAP = buildFragment(false);

    /** OES 纹理的简单直通片元。 */
    public static final String FRAGMENT_SIMPLE =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTex;\n" +
            "uniform samplerExternalOES uTex;\n" +
            "void main() {\n" +
            "  gl_FragColor = vec4(texture2D(uTex, vTex).rgb, 1.0);\n" +
            "}\n";

    /**
     * This is the same text as VERTEX_CAMERA, so programs built with it still need uMvp and
     * uSTMatrix set.
     */
    public static final String VERTEX_SIMPLE = VERTEX_CAMERA;

    /* -------- 片元着色器构建 -------- */

    /**
     * 构建美颜片元着色器。
     * @param oes true=外部OES纹理（相机），false=普通2D纹理（静态图）
     */
    private static String buildFragment(boolean oes) {
        StringBuilder s = new StringBuilder();
        // The extension directive goes first because GLSL ES requires it before any declarations;
        // apart from this and the uTex sampler type, the two variants are identical.
        if (oes) s.append("#extension GL_OES_EGL_image_external : require\n");
        s.append("precision mediump float;\n");
        s.append("varying vec2 vTex;\n");
        s.append("varying vec2 vScreen;\n");
        if (oes) {
            s.append("uniform samplerExternalOES uTex;\n");
        } else {
            s.append("uniform sampler2D uTex;\n");
        }
        s.append("uniform sampler2D uBgTex;\n");          // 背景图
        s.append("uniform sampler2D uMaskTex;\n");       // 人像蒙版（白=人）
        s.append("uniform vec2 uTexelSize;\n");          // 邻域采样步长
        s.append("uniform mat3 uBgMatrix;\n");           // 屏幕 UV → 背景图 UV
        // Every effect strength is neutral at zero, matching what Params.isIdentity tests for.
        s.append("uniform float uSmooth;\n");
        s.append("uniform float uWhiten;\n");
        s.append("uniform float uRosy;\n");
        s.append("uniform float uContrast;\n");
        s.append("uniform float uSaturate;\n");
        s.append("uniform float uVignette;\n");

        // uHasBg > 0.5 时按蒙版混合背景图
        s.append("uniform float uHasBg;\n");

        s.append("void main() {\n");
        s.append("  vec3 c = texture2D(uTex, vTex).rgb;\n");

        // 边缘保留的盒式平滑（中心 + 上下左右四邻域）
        s.append("  vec2 d = uTexelSize;\n");
        // The neighbours sit one uTexelSize step away, so that uniform sets the pixel scale of
        // both the blur and the edge test.
        s.append("  vec3 s1 = texture2D(uTex, vTex + vec2(d.x, 0.0)).rgb;\n");
        s.append("  vec3 s2 = texture2D(uTex, vTex - vec2(d.x, 0.0)).rgb;\n");
        s.append("  vec3 s3 = texture2D(uTex, vTex + vec2(0.0, d.y)).rgb;\n");
        s.append("  vec3 s4 = texture2D(uTex, vTex - vec2(0.0, d.y)).rgb;\n");
        // 边缘检测：用亮度差衰减平滑强度
        s.append("  vec3 lumW = vec3(0.299, 0.587, 0.114);\n");
        s.append("  float l0 = dot(c, lumW);\n");
        s.append("  float la = dot(s1, lumW);\n");
        s.append("  float lb = dot(s2, lumW);\n");
        s.append("  float lc = dot(s3, lumW);\n");
        s.append("  float ld = dot(s4, lumW);\n");
        s.append("  float edge = (abs(l0 - la) + abs(l0 - lb) + abs(l0 - lc) + abs(l0 - ld)) * 0.25;\n");
        // 边缘大（轮廓）→ 保留原像素；边缘小（皮肤平滑区）→ 强平滑
        s.append("  float keep = clamp(1.0 - edge * 7.0, 0.0, 1.0);\n");
        // This is a plain five-tap average with equal weights of 0.2.
        s.append("  vec3 blur = (c + s1 + s2 + s3 + s4) * 0.2;\n");
        // 平滑强度上限 0.92，细节由 keep 保留
        s.append("  vec3 col = mix(c, blur, clamp(uSmooth * keep * 0.92, 0.0, 1.0));\n");

        // 美白：向白色混色
        s.append("  col += (vec3(1.0) - col) * clamp(uWhiten * 0.35, 0.0, 1.0);\n");

        // 红润：叠加微暖偏红
        s.append("  col.r += uRosy * 0.06;\n");
        s.append("  col.g += uRosy * 0.02;\n");

        // 对比度
        s.append("  col = (col - 0.5) * (1.0 + uContrast) + 0.5;\n");

        // 饱和度
        s.append("  float gray = dot(col, lumW);\n");
        // A mix factor above 1 extrapolates away from grey, so positive uSaturate boosts colour
        // and -1 gives full greyscale.
        s.append("  col = mix(vec3(gray), col, 1.0 + uSaturate);\n");

        // 暗角：中心保留，四周渐暗；uVignette=0 恒等
        s.append("  vec2 vp = vTex - 0.5;\n");
        s.append("  float vig = smoothstep(0.72, 0.20, length(vp) * 1.32);\n");
        // The vignette is measured from the centre of vTex rather than the screen, and uVignette
        // is clamped so it can only blend between no darkening and the full curve.
        s.append("  col *= mix(1.0, vig, clamp(uVignette, 0.0, 1.0));\n");

        // 背景替换：按屏幕 UV 对齐背景图，用蒙版混合
        s.append("  if (uHasBg > 0.5) {\n");
        // 屏幕 UV 的 Y 翻转
        s.append("    vec2 screenUv = vec2(vScreen.x, 1.0 - vScreen.y);\n");
        // 经 uBgMatrix 把屏幕 UV 映射到背景图
        s.append("    vec2 bgUv = (uBgMatrix * vec3(screenUv, 1.0)).xy;\n");
        s.append("    vec3 bg = texture2D(uBgTex, bgUv).rgb;\n");
        // 蒙版以屏幕 UV 采样：白=人保留原像素，黑=显示背景
        s.append("    float m = texture2D(uMaskTex, screenUv).r;\n");
        // At m = 0 the result is pure background, so the beauty effects above survive only where
        // the mask keeps the person.
        s.append("    col = mix(bg, col, clamp(m, 0.0, 1.0));\n");
        s.append("  }\n");

        // The final clamp is needed because the rosy, contrast and saturation steps can push
        // channels outside 0..1.
        s.append("  gl_FragColor = vec4(clamp(col, 0.0, 1.0), 1.0);\n");
        s.append("}\n");
        return s.toString();
    }

    /* -------- Program 创建工具 -------- */

    /**
     * These GL calls need a current GL context on the calling thread. A compile or link failure
     * deletes the program and shaders made so far and throws with the driver's info log.
     */
    public static int createProgram(String vert, String frag) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vert);
        int fs;
        try {
            fs = compile(GLES20.GL_FRAGMENT_SHADER, frag);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vs);
            throw e;
        }
        int p = GLES20.glCreateProgram();
        if (p == 0) throw new RuntimeException("glCreateProgram failed");
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glLinkProgram(p);
        int[] link = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, link, 0);
        if (link[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(p);
            GLES20.glDeleteProgram(p);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            throw new RuntimeException("link failed: " + log);
        }
        // Shaders flagged for deletion stay alive while attached, so the returned program remains
        // fully usable.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return p;
    }

    /**
     * Returns only a successfully compiled shader handle; on a compile error the shader is deleted
     * and the info log is thrown.
     */
    public static int compile(int type, String src) {
        int sh = GLES20.glCreateShader(type);
        if (sh == 0) throw new RuntimeException("glCreateShader failed");
        GLES20.glShaderSource(sh, src);
        GLES20.glCompileShader(sh);
        int[] ok = new int[1];
        GLES20.glGetShaderiv(sh, GLES20.GL_COMPILE_STATUS, ok, 0);
        if (ok[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(sh);
            GLES20.glDeleteShader(sh);
            throw new RuntimeException("compile failed: " + log);
        }
        return sh;
    }

    public static void logGlError(String where) {
        // glGetError returns and clears a single pending error, so other error flags may remain
        // set after this call.
        int e = GLES20.glGetError();
        if (e != GLES20.GL_NO_ERROR) Log.w(TAG, "gl error at " + where + ": " + e);
    }

    /** 创建程序，失败时记录日志并返回 0。 */
    public static int createProgramSafe(String vert, String frag, String name) {
        try {
            return createProgram(vert, frag);
        } catch (Throwable t) {
            // Only the message is logged, not the stack trace; 0 is the handle GL reserves for "no
            // program", so callers can test for it.
            Log.e(TAG, "program create failed (" + name + "): " + t.getMessage());
            return 0;
        }
    }

    /** 设置六个美颜参数与 uHasBg（需在 GL 线程、program 已 use）。 */
    public static void setParams(int program, Params p, boolean hasBg) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSmooth"), p.smooth);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uWhiten"), p.whiten);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uRosy"), p.rosy);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uContrast"), p.contrast);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSaturate"), p.saturate);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uVignette"), p.vignette);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHasBg"), hasBg ? 1f : 0f);
    }

    /** 以 aPos/aTex（各 2 个 float 一组）绘制四顶点三角带。 */
    public static void drawQuad(int program, java.nio.FloatBuffer pos, java.nio.FloatBuffer tex) {
        int aPos = GLES20.glGetAttribLocation(program, "aPos");
        int aTex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 8, pos);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 8, tex);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /* -------- 美颜参数结构 -------- */
    /** 美颜参数。 */
    public static final class Params {
        public float smooth;     // 磨皮
        public float whiten;     // 美白
        public float rosy;       // 红润
        public float contrast;   // 对比度
        public float saturate;   // 饱和度
        public float vignette;   // 暗角

        public Params() {}

        /**
         * Arguments are taken in field order: smooth, whiten, rosy, contrast, saturate, vignette.
         */
        public Params(float s, float w, float r, float c, float sat, float vin) {
            smooth = s; whiten = w; rosy = r; contrast = c; saturate = sat; vignette = vin;
        }

        public Params copy() {
            return new Params(smooth, whiten, rosy, contrast, saturate, vignette);
        }

        public void set(Params o) {
            // A null argument leaves every value unchanged.
            if (o == null) return;
            smooth = o.smooth; whiten = o.whiten; rosy = o.rosy;
            contrast = o.contrast; saturate = o.saturate; vignette = o.vignette;
        }

        public void reset() {
            // All zeros is the neutral setting for every shader effect.
            smooth = whiten = rosy = contrast = saturate = vignette = 0f;
        }

        public boolean isIdentity() {
            // The 0.001 tolerance treats tiny leftover values as off.
            return Math.abs(smooth) < 0.001f && Math.abs(whiten) < 0.001f
                    && Math.abs(rosy) < 0.001f && Math.abs(contrast) < 0.001f
                    && Math.abs(saturate) < 0.001f && Math.abs(vignette) < 0.001f;
        }

        /** 从风格乘以强度。 */
        public static Params fromStyle(Config.BeautyStyle s, float strength) {
            // A null style yields all-zero Params. Strength scales every field linearly and
            // without clamping, so 0.5 halves each style value and 0 gives identity.
            Params p = new Params();
            if (s == null) return p;
            p.smooth = s.smooth * strength;
            p.whiten = s.whiten * strength;
            p.rosy = s.rosy * strength;
            p.contrast = s.contrast * strength;
            p.saturate = s.saturate * strength;
            p.vignette = s.vignette * strength;
            return p;
        }
    }
}
