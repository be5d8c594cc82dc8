/*
 * Runs a timed camera preview loop that takes snapshots from the GL view and either sends them to
 * the backend for processed frames or feeds them to a local matte, passing each result to a
 * listener. All session state is read and written from the main-looper handler and App.ui
 * callbacks. Each tick takes a snapshot, hands the heavy work to App.io or App.cpu, then posts
 * back to clear busy and schedule the next tick, so only one frame is in flight at a time. Cloud
 * mode starts ticking only after realtimeStart returns a session id, and stop later settles that
 * id with realtimeStop. pause and resume only stop and restart ticking, while release blocks every
 * later callback.
 */
package com.branevel.aicam.ai;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.branevel.aicam.App;
import com.branevel.aicam.camera.GlCameraView;
import com.branevel.aicam.core.Config;
import com.branevel.aicam.core.Points;
import com.branevel.aicam.core.Util;
import com.branevel.aicam.fx.FastMatte;

/**
 * 实时预览会话管理器（云端帧流 / 本地抠图）。
 *
 * 职责：
 *   1. 以 {@link Config#current()}.realtime 下发的参数限制帧率与分辨率；
 *   2. 云端模式：定时 requestSnapshot → AiService.realtimeFrame()；
 *   3. 本地模式：定时 requestSnapshot → {@link FastMatte#update(Bitmap)}；
 *   4. 记录已处理帧数供 {@link #stop()} 回调；
 *   5. 全程 UI 线程触发逻辑，网络/图像处理走 App 线程池。
 *
 * 调用方式：
 * <pre>
 *   RealtimeSession s = new RealtimeSession(glCameraView, task, presetKey, prompt, mode, c1, c2, listener);
 *   s.start();
 *   ...
 *   s.stop();
 * </pre>
 */
public class RealtimeSession {

    private static final String TAG = "WN-Realtime";

    /** 预览帧流模式 */
    public static final String MODE_CLOUD = "cloud";
    /** 本地抠图模式 */
    public static final String MODE_LOCAL = "local";

    /** 事件回调（全部 UI 线程） */
    public interface Listener {
        /** 会话已就绪：local 表示本地/云端；costHint 为后端预估积分 */
        void onStarted(boolean local, int costHint);
        /** 云端结果帧：返回 Bitmap（调用方负责回收） */
        void onResultFrame(Bitmap result);
        /** 本地 mask：返回 Bitmap（调用方负责回收） */
        void onLocalMask(Bitmap mask);
        /** 会话结束：frames 已处理帧数；cost 实际扣费；pointsLeft 剩余积分 */
        void onStopped(int frames, int cost, int pointsLeft);
        /** 会话出错 */
        void onError(String errorCode, String errorText);
    }

    private final GlCameraView glView;
    private final String task;
    private final String presetKey;
    private final String prompt;
    private final String mode;
    private final int localColorTop;
    private final int localColorBottom;

    /**
     * Every tick is posted to this main-looper handler, so tick code and the UI callbacks share
     * these fields on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private boolean released;
    private boolean paused;
    /**
     * busy is set just before a snapshot is requested and cleared only on the UI thread once that
     * frame finishes or fails; ticks that find it set are put off by 200 ms.
     */
    private boolean busy; // 上一帧是否仍在处理（避免重叠请求）

    private String sessionId;
    /** Marks the pending cloud start; stop clears it, so that reply closes its server session. */
    private Object startToken;
    private long startedAt;
    private int frameCount;
    /**
     * These defaults are overwritten in the constructor from Config and, in cloud mode, may be
     * replaced again by the values realtimeStart returns.
     */
    private int maxFps = 2;         // 与后端约定的最大帧率
    private int ttlSeconds = 120;   // 会话上限
    private int frameW = 480;       // 送模型的帧宽
    private int frameH = 640;

    private FastMatte matte;
    private Listener listener;

    public RealtimeSession(GlCameraView glView, String task, String presetKey, String prompt,
                           String mode, int localColorTop, int localColorBottom, Listener listener) {
        this.glView = glView;
        this.task = task;
        this.presetKey = presetKey;
        this.prompt = prompt;
        this.mode = mode;
        this.localColorTop = localColorTop;
        this.localColorBottom = localColorBottom;
        this.listener = listener;

        // 从 Config 读取节奏参数（带兜底）
        Config.RealtimeCfg rt = Config.current().realtime;
        // Config values are clamped so that fps stays between 1 and 5, the time limit is at least
        // 10 seconds and the frame width stays between 240 and 720.
        this.maxFps = Util.clamp(rt.maxFps, 1, 5);
        this.ttlSeconds = Math.max(10, rt.ttlSeconds);
        this.frameW = Util.clamp(rt.frameMaxEdge, 240, 720);
        // The height is kept at a 3:4 ratio to the width, so 480 gives round(640.0) = 640 and a
        // clamped 720 gives 960.
        this.frameH = Math.round(frameW * 4f / 3f);
    }

    public boolean isRunning() { return running; }
    public String getSessionId() { return sessionId; }
    public int getFrameCount() { return frameCount; }

    /** 启动会话：本地模式同步切换；云端模式先请求后端建会话 */
    public void start() {
        // Calling start again while running or while its request is pending, or after release,
        // does nothing.
        if (running || startToken != null || released) return;
        // Local mode needs no server round trip, so it sets running and schedules the first tick
        // at once.
        if (MODE_LOCAL.equals(mode)) {
            running = true;
            startedAt = System.currentTimeMillis();
            matte = new FastMatte();
            frameCount = 0;
            if (listener != null) listener.onStarted(true, 0);
            scheduleNext(0);
            return;
        }
        // 云端：先请求实时会话
        final Object token = startToken = new Object();
        App.io(new Runnable() {
            @Override public void run() {
                // A fresh Util.uuid() is passed with each start request.
                final AiResult r = AiService.realtimeStart(task, presetKey, prompt, Util.uuid());
                App.ui(new Runnable() {
                    @Override public void run() {
                        // If release or stop happened while the request was in flight, any session
                        // the server opened is closed with a background realtimeStop, and nothing
                        // is reported.
                        if (released || token != startToken) {
                            if (r.ok && r.data != null) stopServerSession(((AiResult.RealtimeStartData) r.data).sessionId);
                            return;
                        }
                        startToken = null;
                        // A failed result, missing data or an empty session id all count as
                        // errors; running stays false, so no ticks are scheduled.
                        if (!r.ok || r.data == null || Util.isEmpty(((AiResult.RealtimeStartData) r.data).sessionId)) {
                            if (listener != null) listener.onError(r.errorCode, r.errorText());
                            return;
                        }
                        AiResult.RealtimeStartData d = (AiResult.RealtimeStartData) r.data;
                        sessionId = d.sessionId;
                        running = true;
                        frameCount = 0;
                        startedAt = System.currentTimeMillis();
                        // Server-sent limits replace the config values only when positive, and the
                        // fps is clamped again to 1–5, while ttlSeconds is taken as given.
                        if (d.maxFps > 0) maxFps = Util.clamp(d.maxFps, 1, 5);
                        if (d.ttlSeconds > 0) ttlSeconds = d.ttlSeconds;
                        if (listener != null) listener.onStarted(false, d.costHint);
                        scheduleNext(0);
                    }
                });
            }
        });
    }

    /** 停止会话：云端会调 AiService.realtimeStop 结算；本地直接清理 */
    public void stop() {
        // Clearing running and removing the pending tick first means no new frame starts; a frame
        // already in flight still finishes but is dropped without a callback or another tick, and
        // a pending start reply closes its server session instead of starting.
        running = false;
        startToken = null;
        handler.removeCallbacks(tickRunnable);
        if (MODE_LOCAL.equals(mode)) {
            int fs = frameCount;
            frameCount = 0;
            if (listener != null) listener.onStopped(fs, 0, Points.get());
            return;
        }
        // sessionId is cleared before the async stop, so a second stop call finds null and reports
        // at once without calling realtimeStop again.
        final String sid = sessionId;
        sessionId = null;
        if (sid == null) {
            if (listener != null) listener.onStopped(frameCount, 0, Points.get());
            return;
        }
        // The frame count is captured now because the stop result arrives later; a positive frame
        // count from the server replaces it.
        final int frames = frameCount;
        App.io(new Runnable() {
            @Override public void run() {
                final AiResult r = AiService.realtimeStop(sid);
                App.ui(new Runnable() {
                    @Override public void run() {
                        int pointsLeft = Points.get();
                        int cost = 0;
                        int f = frames;
                        if (r.ok && r.data != null) {
                            AiResult.RealtimeStopData d = (AiResult.RealtimeStopData) r.data;
                            cost = d.cost;
                            // A negative pointsLeft means the server sent no balance, so the local
                            // Points value is kept and nothing is applied.
                            if (d.pointsLeft >= 0) {
                                pointsLeft = d.pointsLeft;
                                Points.applyPointsLeft(pointsLeft);
                            }
                            if (d.frames > 0) f = d.frames;
                        }
                        if (listener != null) listener.onStopped(f, cost, pointsLeft);
                    }
                });
            }
        });
    }

    /** 暂停节奏（不销毁会话） */
    public void pause() {
        // Only the pending tick is removed; running, sessionId and the TTL clock keep going, so
        // paused time still counts toward the time limit.
        paused = true;
        handler.removeCallbacks(tickRunnable);
    }

    /** 恢复节奏 */
    public void resume() {
        // resume waits at least 200 ms, or the frame interval if that is longer, before the next
        // tick.
        if (!paused) return;
        paused = false;
        if (running) scheduleNext(200);
    }

    /** 彻底释放资源 */
    public void release() {
        // After this every UI callback either returns early or finds a null listener, and a local
        // mask still in flight is recycled on arrival.
        released = true;
        running = false;
        handler.removeCallbacks(tickRunnable);
        matte = null;
        listener = null;
    }

    // ---------- 内部调度 ----------

    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            // This guard drops ticks that fire after stop or release.
            if (!running || released) return;
            if (MODE_LOCAL.equals(mode)) tickLocal(); else tickCloud();
        }
    };

    private void scheduleNext(long delayMs) {
        handler.removeCallbacks(tickRunnable);
        // The interval is 1000/maxFps but never under 250 ms, and the requested delay cannot go
        // below it; with maxFps 2 the interval is 500 ms, so scheduleNext(0) and scheduleNext(200)
        // both wait 500 ms.
        long interval = Math.max(250L, 1000L / Math.max(1, maxFps));
        handler.postDelayed(tickRunnable, Math.max(delayMs, interval));
    }

    private void tickCloud() {
        // A busy or paused tick is rescheduled rather than dropped, so the loop keeps polling
        // until the frame finishes or resume is called.
        if (busy || paused || released) {
            scheduleNext(200);
            return;
        }
        // 超时控制
        if (System.currentTimeMillis() - startedAt > ttlSeconds * 1000L) {
            // With the default 120 s limit this fires once more than 120000 ms have passed since
            // start; the session is reported as RATE_LIMITED and then settled through stop.
            running = false;
            if (listener != null) listener.onError("RATE_LIMITED", "实时预览会话已到期，请重新开启");
            stop();
            return;
        }
        busy = true;
        glView.requestSnapshot(frameW, frameH, false, new GlCameraView.SnapshotCallback() {
            @Override public void onSnapshot(final Bitmap bitmap) {
                // A null snapshot skips this round and retries after at least 500 ms.
                if (bitmap == null) {
                    busy = false;
                    scheduleNext(500);
                    return;
                }
                final String sid = sessionId;
                App.io(new Runnable() {
                    @Override public void run() {
                        // The snapshot is encoded as a JPEG at quality 78 and recycled on the
                        // worker thread before the network call, so this code keeps no reference
                        // to it afterwards.
                        String b64 = Util.bitmapToBase64Jpeg(bitmap, frameW, 78);
                        Util.recycleBitmap(bitmap);
                        final AiResult r = AiService.realtimeFrame(sid, b64, task, presetKey, prompt, Util.uuid());
                        App.ui(new Runnable() {
                            @Override public void run() {
                                // busy is cleared before the released check so that state stays
                                // consistent even after release; a reply after stop is dropped.
                                busy = false;
                                if (released || !running) return;
                                // Points, authorization and AI-configuration errors end the
                                // session through stop; any other error is retried after at least
                                // 800 ms.
                                if (!r.ok) {
                                    if (listener != null) listener.onError(r.errorCode, r.errorText());
                                    // 配额耗尽或鉴权失败：终止会话；其余错误稍后重试
                                    if (r.isPointsNotEnough() || r.isUnauthorized() || r.isAiNotConfigured()) {
                                        stop();
                                    } else {
                                        scheduleNext(800);
                                    }
                                    return;
                                }
                                AiResult.RealtimeFrameData d = (AiResult.RealtimeFrameData) r.data;
                                // Only frames with status ok and image data that decodes are
                                // passed on and counted; any other reply is silently skipped.
                                if (d != null && "ok".equals(d.status) && !Util.isEmpty(d.imageB64)) {
                                    Bitmap rb = Util.decodeBase64(d.imageB64, 720);
                                    if (rb != null && listener != null) {
                                        listener.onResultFrame(rb);
                                        frameCount++;
                                    }
                                }
                                // After a successful reply the next tick waits only the normal
                                // frame interval.
                                scheduleNext(0);
                            }
                        });
                    }
                });
            }
        });
    }

    private void tickLocal() {
        if (busy || paused || released) {
            scheduleNext(200);
            return;
        }
        busy = true;
        // 本地处理用更小分辨率以保证实时帧率
        int iw = 160, ih = 213;
        // The local path asks for a much smaller 160x213 snapshot, about a 3:4 ratio like cloud
        // frames, and passes true as the third argument where the cloud path passes false.
        glView.requestSnapshot(iw, ih, true, new GlCameraView.SnapshotCallback() {
            @Override public void onSnapshot(final Bitmap bitmap) {
                if (bitmap == null) {
                    busy = false;
                    scheduleNext(400);
                    return;
                }
                // The matte is created here if it is null; any Throwable from update recycles the
                // input and retries after at least 600 ms, so one bad frame does not end the loop.
                App.cpu(new Runnable() {
                    @Override public void run() {
                        Bitmap mask = null;
                        try {
                            if (matte == null) matte = new FastMatte();
                            mask = matte.update(bitmap);
                        } catch (Throwable t) {
                            Util.recycleBitmap(bitmap);
                            App.ui(new Runnable() {
                                @Override public void run() { busy = false; scheduleNext(600); }
                            });
                            return;
                        }
                        Util.recycleBitmap(bitmap);
                        final Bitmap finalMask = mask;
                        App.ui(new Runnable() {
                            @Override public void run() {
                                busy = false;
                                // After release the mask has no owner, so it is recycled here
                                // instead of being delivered.
                                if (released) {
                                    if (finalMask != null) Util.recycleBitmap(finalMask);
                                    return;
                                }
                                if (finalMask != null && listener != null) {
                                    listener.onLocalMask(finalMask);
                                    frameCount++;
                                }
                                scheduleNext(0);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget close used only when start finishes after release or stop; its result is
     * ignored and nothing is reported.
     */
    private void stopServerSession(final String sid) {
        App.io(new Runnable() {
            @Override public void run() {
                AiService.realtimeStop(sid);
            }
        });
    }

    /** 便捷方法：本地背景抠图用的 Demo 渐变色 */
    public static int[] demoColors(String hex) {
        // Each channel of the first color is scaled by 0.62 to make the darker second color, for
        // example a red of 200 gives (int)124.0 = 124.
        int c1 = Util.color(hex, 0xFF1B1F2A);
        // 自动生成次色（原色 × 0.62）便于区分上下
        int c2 = Color.rgb(
                Util.clamp((int) (Color.red(c1) * 0.62f), 0, 255),
                Util.clamp((int) (Color.green(c1) * 0.62f), 0, 255),
                Util.clamp((int) (Color.blue(c1) * 0.62f), 0, 255));
        return new int[] { c1, c2 };
    }

    /** 判断任务是否一定要走本地（无后端能力时） */
    public static String modeForTask(String ai, boolean hasCloud) {
        // Only the background task without cloud support is sent to local mode; every other case,
        // including background with cloud, uses cloud mode.
        if (!hasCloud && "background".equals(ai)) return MODE_LOCAL;
        return MODE_CLOUD;
    }

    private static void log(String s) { Log.d(TAG, s); }
}
