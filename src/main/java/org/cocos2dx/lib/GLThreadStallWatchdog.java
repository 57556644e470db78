/*
 * Times each main-thread wait on the GL thread and, when one outlasts the threshold, dumps the GL
 * thread's stack and phase. All state is static. The GL thread records its phase through enter and
 * exit. The main thread pairs arm with disarm, using the returned Runnable as the token. A lazily
 * created HandlerThread runs report when a token is not removed in time. After the first report,
 * sReported makes later triggers return at once, though arm still posts timers.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

/**
 * 检测主线程等待 GLThread 时发生停滞的看门狗。
 *
 * <p>主线程在等待 GLThread 之前调用 {@link #arm} 启动计时器,等待结束后调用 {@link #disarm} 取消;
 * 若超过 {@link #STALL_THRESHOLD_MS} 仍未取消,则在看门狗线程上抓取 GLThread 的栈与当前阶段,
 * 打日志并交给 {@link #setListener 监听}。GLThread 通过 {@link #enter} / {@link #exit} 记录自己
 * 正在执行的阶段。
 *
 * <p>触发后只上报一次。
 */
public final class GLThreadStallWatchdog {
    private static final String TAG = "GLThreadStallWatchdog";

    /** 在一次主线程等待 GLThread 的过程中超过它,则判定停滞并抓取快照。 */
    private static final long STALL_THRESHOLD_MS = 3000L;

    private GLThreadStallWatchdog() {
    }

    /** 抓到停滞快照时调用,运行在看门狗线程上。 */
    public interface Listener {
        void onGLThreadStall(String summary, StackTraceElement[] glThreadStack);
    }

    /**
     * report copies this into a local before checking it, so a concurrent setListener(null) cannot
     * clear it between the check and the call.
     */
    private static volatile Listener sListener;

    /** 最近一次调用 {@link #enter} 的线程。 */
    private static volatile Thread sGLThread;

    /**
     * 当前 GLThread 阶段的描述及其开始时间(uptime ms);sPhase 为 null 表示不在任何阶段。
     */
    private static volatile String sPhase;
    private static volatile long sPhaseStartMs;

    /**
     * Not volatile; every access goes through the synchronized handler(), which creates it once
     * under the class lock.
     */
    private static Handler sHandler;
    /**
     * Triggers run only on the single watchdog looper thread, so the check-and-set in report never
     * races.
     */
    private static volatile boolean sReported;

    public static void setListener(Listener listener) { sListener = listener; }

    /**
     * GLThread 进入某个阶段。
     *
     * @param phase 阶段描述
     */
    static void enter(String phase) {
        sGLThread = Thread.currentThread();
        // sPhase is written last, and report reads it before sPhaseStartMs, so a snapshot that
        // sees a phase also sees its start time or a newer one.
        sPhaseStartMs = SystemClock.uptimeMillis();
        sPhase = phase;
    }

    /** GLThread 离开当前阶段。 */
    static void exit() {
        sPhase = null;
    }

    /**
     * 在主线程等待 GLThread 之前调用。启动停滞计时器;返回令牌,让调用方可以
     * {@link #disarm disarm}。
     */
    static Runnable arm(final String label) {
        // Captured at arm time so waited measures the whole wait. Arming at 10000 ms and firing at
        // 13000 ms or later gives waited=3000ms or a little more.
        final long startMs = SystemClock.uptimeMillis();
        // Each call makes a new Runnable, so every wait has its own token and disarm removes only
        // that wait's timer.
        Runnable trigger = new Runnable() {
            @Override public void run() {
                report(label, startMs);
            }
        };
        handler().postDelayed(trigger, STALL_THRESHOLD_MS);
        return trigger;
    }

    /** 主线程等待结束;取消停滞计时器的触发。参数即 {@link #arm arm} 的返回令牌。 */
    static void disarm(Runnable trigger) {
        // Removing a trigger that has already run does nothing, so a wait that ends after the
        // trigger fired has still been reported.
        handler().removeCallbacks(trigger);
    }

    private static synchronized Handler handler() {
        if (sHandler == null) {
            // The thread is started once and never quit, so it lives as long as the process.
            HandlerThread t = new HandlerThread(TAG);
            t.start();
            sHandler = new Handler(t.getLooper());
        }
        return sHandler;
    }

    /**
     * 到达停滞阈值时在看门狗线程上运行:抓取 GLThread 栈与当前阶段,打日志,
     * 并交给监听。单次触发由 {@link #sReported} 把关。
     */
    private static void report(String label, long startMs) {
        if (sReported) return;
        sReported = true;
        long now = SystemClock.uptimeMillis();

        // sPhase 不一定是真正卡住的那个阶段
        Thread glt = sGLThread;
        String phase = sPhase;
        long phaseStart = sPhaseStartMs;

        StackTraceElement[] glStack;
        try {
            // If no thread has called enter, or getStackTrace throws, the stack falls back to an
            // empty array, so the listener never receives null.
            if (glt != null) {
                glStack = glt.getStackTrace();
            } else {
                glStack = new StackTraceElement[0];
            }
        } catch (Throwable e) {
            Log.e(TAG, "get GLThread stack failed", e);
            glStack = new StackTraceElement[0];
        }

        // With label L and no GL thread ever entered, the result is "wait=L, waited=3001ms,
        // glPhase=none, glThread=null".
        StringBuilder summary = new StringBuilder();
        summary.append("wait=").append(label).append(", waited=").append(now - startMs).append("ms")
                .append(", glPhase=").append(phase != null ? phase : "none");

        if (phase != null) {
            summary.append(", phaseElapsed=").append(now - phaseStart).append("ms");
        }

        if (glt != null) {
            summary.append(", glThread=").append(glt.getName()).append('/').append(glt.getState());
        } else {
            summary.append(", glThread=null");
        }

        // summary stays a single line for the listener, while full adds one stack frame per line
        // for logcat only.
        StringBuilder full = new StringBuilder(summary);
        for (StackTraceElement e : glStack) {
            full.append("\n    at ").append(e);
        }
        Log.e(TAG, "main thread stalled waiting for GLThread: " + full);

        Listener l = sListener;
        if (l != null) {
            // Catching here stops a throwing listener from escaping into the watchdog looper,
            // which would end that thread.
            try {
                l.onGLThreadStall(summary.toString(), glStack);
            } catch (Throwable e) {
                Log.e(TAG, "onGLThreadStall listener failed", e);
            }
        }
    }
}
