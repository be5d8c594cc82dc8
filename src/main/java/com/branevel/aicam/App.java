/*
 * Holds the application instance set in onCreate and exposes it through static helpers for
 * context, resources, display metrics and preferences, so none of those helpers may run before
 * onCreate. onCreate also builds a main-thread Handler and three executors; cpu, io and net wrap
 * every task in safe so an exception is logged instead of ending a worker thread. A default
 * uncaught-exception handler records the crash to a private file and then passes it on to the
 * handler that was installed before. readLastCrash and clearLastCrash let later code show and
 * discard that record.
 */
package com.branevel.aicam;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局单例：统一的 Context / 尺寸 / 线程池 / 首选项访问。
 *
 * 线程池说明：
 *  - cpu：计算密集（位图编码、裁剪缩放），固定 2 个线程
 *  - io ：文件读写、解码、相册保存，单线程保证串行避免读写冲突
 *  - net：网络请求专用池
 *  - UI 统一走主线程 Handler
 */
public class App extends Application {

    private static final String TAG = "WNAICam";
    private static final String PREF_NAME = "wanneng_prefs";
    private static final String CRASH_FILE = "last_crash.txt";

    /**
     * Null until onCreate runs; ctx, res, prefs and the toasts all depend on it.
     */
    private static App sInstance;
    private static Handler sUi;
    /**
     * Created once in onCreate; cpu, io and net use them without a null check, so work submitted
     * earlier fails.
     */
    private static ExecutorService sCpu, sIo, sNet;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sUi = new Handler(Looper.getMainLooper());

        sCpu = Executors.newFixedThreadPool(2, newNamedFactory("wn-cpu"));
        // One thread means io tasks run one at a time in submission order, which keeps file reads
        // and writes from overlapping.
        sIo = Executors.newSingleThreadExecutor(newNamedFactory("wn-io"));
        sNet = Executors.newFixedThreadPool(2, newNamedFactory("wn-net"));

        installCrashHandler();
        Log.i(TAG, "App init " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
    }

    /**
     * Each factory keeps its own counter starting at 1, so threads are named wn-cpu-1, wn-cpu-2
     * and so on; all are daemon threads at normal priority.
     */
    private static ThreadFactory newNamedFactory(final String prefix) {
        final AtomicInteger seq = new AtomicInteger(1);
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + seq.getAndIncrement());
                t.setPriority(Thread.NORM_PRIORITY);
                t.setDaemon(true);
                return t;
            }
        };
    }

    /* ---------------- 全局异常捕获 ---------------- */
    private static volatile boolean sCrashed = false;

    private void installCrashHandler() {
        // The previous default handler is captured before being replaced so the crash still
        // reaches it after the record is written; without this chaining the platform's usual crash
        // handling would be skipped.
        final Thread.UncaughtExceptionHandler preHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The flag is set first and is volatile so crashed() on any thread sees it;
                // writeCrash failures are swallowed so logging and chaining still happen.
                sCrashed = true;
                try {
                    writeCrash(t, e);
                } catch (Throwable ignored) {
                }
                Log.e(TAG, "uncaught in " + (t == null ? "?" : t.getName()), e);
                if (preHandler != null) {
                    preHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Builds a timestamp and version line, an optional thread=name line, then the stack trace, and
     * overwrites last_crash.txt because the writer opens with append false, so only the latest
     * crash is kept.
     */
    private void writeCrash(Thread t, Throwable e) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (t != null) pw.println("thread=" + t.getName());
        e.printStackTrace(pw);
        pw.flush();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(new Date());
        File f = new File(getFilesDir(), CRASH_FILE);
        FileWriter fw = new FileWriter(f, false);
        fw.write(time + " v" + BuildConfig.VERSION_NAME + "\n" + sw.toString());
        fw.flush();
        fw.close();
    }

    public static String readLastCrash() {
        try {
            File f = new File(ctx().getFilesDir(), CRASH_FILE);
            if (!f.exists() || f.length() <= 0) return null;
            FileInputStream in = new FileInputStream(f);
            // Reads at most 8 * 1024 = 8192 bytes in one read call, so a 20000-byte record returns
            // at most its first 8192 bytes; a missing or empty file, or any exception, gives null.
            byte[] buf = new byte[(int) Math.min(f.length(), 8 * 1024)];
            int n = in.read(buf);
            in.close();
            return n > 0 ? new String(buf, 0, n, "UTF-8") : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void clearLastCrash() {
        try {
            File f = new File(ctx().getFilesDir(), CRASH_FILE);
            if (f.exists()) f.delete();
        } catch (Throwable ignored) {
        }
    }

    public static boolean crashed() { return sCrashed; }

    /* ---------------- 全局访问 ---------------- */
    public static App get() { return sInstance; }
    public static Context ctx() { return sInstance.getApplicationContext(); }
    public static Resources res() { return sInstance.getResources(); }

    public static float density() { return res().getDisplayMetrics().density; }
    public static int screenWidth() { return res().getDisplayMetrics().widthPixels; }
    public static int screenHeight() { return res().getDisplayMetrics().heightPixels; }

    public static SharedPreferences prefs() {
        return sInstance.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /* ---------------- 线程调度 ---------------- */
    /** 主线程 Handler，首次未初始化时惰性创建 */
    public static Handler ui() {
        // Lazily creates the handler when ui() is reached before onCreate has set it.
        if (sUi == null) sUi = new Handler(Looper.getMainLooper());
        return sUi;
    }

    /** 当前线程是否主线程 */
    public static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** 在主线程执行（已在主线程时直接同步执行，避免无谓 post） */
    public static void ui(Runnable r) {
        if (r == null) return;
        // On the main thread the task runs synchronously before ui returns; elsewhere it is posted
        // and runs later, so callers must not assume it has already run.
        if (onMainThread()) {
            r.run();
        } else {
            ui().post(r);
        }
    }

    /** 在主线程延迟执行 */
    public static void uiDelayed(Runnable r, long delayMs) {
        // Negative delays are clamped, so -50 posts with delay 0; unlike ui(Runnable) this always
        // posts, even from the main thread.
        if (r != null) ui().postDelayed(r, Math.max(0, delayMs));
    }

    /** 计算密集任务 */
    public static void cpu(Runnable r) {
        if (r != null) sCpu.execute(safe(r));
    }

    /** 文件 / 相册 / 解码 等串行 IO */
    public static void io(Runnable r) {
        if (r != null) sIo.execute(safe(r));
    }

    /** 网络任务用小线程池 */
    public static void net(Runnable r) {
        if (r != null) sNet.execute(safe(r));
    }

    /** 包装任务：防止单个任务异常打掉线程池工作线程 */
    private static Runnable safe(final Runnable task) {
        // Catches Throwable from the task and logs it, so nothing leaves run; otherwise the
        // exception would end the pool's worker thread and reach the default handler installed
        // above, which records it as a crash.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "background task failed", t);
                }
            }
        };
    }

    /* ---------------- 通用 UI 工具 ---------------- */
    /** Toast 提示（自动切主线程） */
    public static void toast(final String msg) {
        // Null or empty messages are ignored; the Toast is built through ui so background threads
        // may call this, and any exception from Toast is swallowed.
        if (msg == null || msg.length() == 0) return;
        ui(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(sInstance, msg, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** 长提示 */
    public static void toastLong(final String msg) {
        if (msg == null || msg.length() == 0) return;
        ui(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(sInstance, msg, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            }
        });
    }
}
