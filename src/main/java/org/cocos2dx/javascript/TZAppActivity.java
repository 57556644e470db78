/*
 * Runs the game activity and starts the SDK platform, manages the covers drawn over the game view,
 * and reports engine-thread faults. onCreate shows a splash overlay and hooks GL-thread watchdog
 * listeners to CrashReporter. It passes each lifecycle callback on to the TZGamePlatform
 * singleton, then starts SDK init. Init waits up to a minute for network, arms a 15 s timeout per
 * attempt and retries three times with growing delays before it reports failure through
 * TZSDKBridge. Static entry points reach the live activity through sInstance and post their work
 * onto the main handler. The splash, restart and pause covers all check mActivityResumed, so they
 * are not removed while the activity is in the background.
 */
package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.platform.TZGamePlatform;

import org.cocos2dx.javascript.service.crash.CrashReporter;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.GLThreadStallWatchdog;
import org.json.JSONObject;

public class TZAppActivity extends AppActivity
{
    private static final String TAG = "TZAppActivity";

    // UI 回调走主线程
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // ===================== SDK 初始化：失败重试 + 无网兜底 =====================

    private static final int MAX_INIT_RETRY = 3;
    /**
     * Indexed by mRetryCount before it is incremented, so it needs at least MAX_INIT_RETRY
     * entries; the first failure waits 3000 ms and the third waits 12000 ms.
     */
    private static final long[] RETRY_DELAY_MS = {3000, 6000, 12000};
    /**
     * With 5000 ms rechecks this gives 12 rescheduled probes (waited = 0, 5000 … 55000); the probe
     * at 60000 then fails the attempt.
     */
    private static final long NO_NETWORK_MAX_WAIT_MS = 60000;
    private static final long NO_NETWORK_RECHECK_MS = 5000;
    /**
     * Counts retries already scheduled; only requestInitRetry resets it to zero.
     */
    private int mRetryCount = 0;
    /**
     * Reset only when an attempt actually starts, so a retry that still finds no network after the
     * full wait fails at once.
     */
    private long mNoNetworkWaitedMs = 0;
    /**
     * True from the platform init call until a callback or the timeout settles it; while true,
     * startInit does nothing.
     */
    private boolean mInitInFlight = false;
    private boolean mInitSucceeded = false;
    /** Timed-out attempts whose failure callback may still arrive; each such late failure is dropped. */
    private int mTimedOutInits = 0;

    /**
     * A single shared Runnable, so one removeCallbacks call cancels any pending retry or
     * no-network recheck.
     */
    private final Runnable mStartInitTask = new Runnable() {
        @Override
        public void run() {
            startInit();
        }
    };

    private static final long INIT_TIMEOUT_MS = 15000;
    /**
     * A timeout counts as a failure and bumps mTimedOutInits, so a failure callback that arrives
     * late for that attempt is dropped and is not charged to a newer attempt.
     */
    private final Runnable mInitTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "SDK 初始化超时：" + INIT_TIMEOUT_MS + "ms 内未收到回调");
            CrashReporter.log(Log.WARN, TAG, "sdk init timeout");
            mTimedOutInits++;
            onInitFailed("初始化超时");
        }
    };

    /**
     * Does nothing after success or while an attempt is pending. The timeout is armed before
     * platform init because the result callback is posted to the main handler and must find the
     * timeout there to cancel it.
     */
    private void startInit() {
        if (mInitSucceeded || mInitInFlight) return;

        if (!isNetworkAvailable()) {
            // Once the 60 s budget is used up, the attempt fails through the normal retry path.
            if (mNoNetworkWaitedMs >= NO_NETWORK_MAX_WAIT_MS) {
                onInitFailed("当前无网络");
                return;
            }
            mNoNetworkWaitedMs += NO_NETWORK_RECHECK_MS;
            Log.w(TAG, "当前无网络，" + NO_NETWORK_RECHECK_MS + "ms 后重探");
            mMainHandler.postDelayed(mStartInitTask, NO_NETWORK_RECHECK_MS);
            return;
        }

        mInitInFlight = true;
        // Network is present, so the no-network budget starts again for any later wait.
        mNoNetworkWaitedMs = 0;
        Log.i(TAG, "发起 SDK 初始化，第 " + (mRetryCount + 1) + " 次");
        CrashReporter.log(Log.INFO, TAG, "sdk init start, attempt=" + (mRetryCount + 1));
        mMainHandler.postDelayed(mInitTimeoutTask, INIT_TIMEOUT_MS);
        TZGamePlatform.getInstance().init(this, null, mGlobalListener);
    }

    /**
     * Treats the network as available when the service is missing or the query throws, so init is
     * tried rather than held back.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    private void cancelInitTimeout() {
        mMainHandler.removeCallbacks(mInitTimeoutTask);
    }

    /**
     * Shared by the timeout, no-network and SDK-failure paths. For example, with mRetryCount 0 it
     * waits 3000 ms and sets the count to 1; with the count at 3 it stops and reports false. That
     * allows at most four attempts in total.
     */
    private void onInitFailed(String reason) {
        // A timeout or failure that lands after success must not undo it or schedule a retry.
        if (mInitSucceeded) {
            Log.i(TAG, "忽略成功之后的初始化失败：" + reason);
            return;
        }
        // Clears any armed timeout so it cannot fire a second failure for this attempt.
        cancelInitTimeout();
        mInitInFlight = false;
        if (mRetryCount < MAX_INIT_RETRY) {
            long delay = RETRY_DELAY_MS[mRetryCount];
            mRetryCount++;
            Log.w(TAG, "SDK 初始化失败：" + reason + "，" + delay + "ms 后第 " + mRetryCount + " 次重试");
            mMainHandler.postDelayed(mStartInitTask, delay);
        } else {
            Log.e(TAG, "SDK 初始化失败且重试已用尽：" + reason);
            CrashReporter.log(Log.ERROR, TAG, "sdk init failed after retry: " + reason);
            TZSDKBridge.onSdkInitResult(false, reason);
        }
    }

    // ===================== 遮罩 =====================
    // 启动遮罩；mOverlayIsRestart 标记当前 overlay 是不是重启遮罩（隐藏时区分用）。

    private View mSplashOverlay;
    /**
     * Tells hide logs which kind of cover mSplashOverlay holds; both kinds share that one field
     * and the fallback timer.
     */
    private boolean mOverlayIsRestart = false;

    // 供静态入口切到当前实例（在主线程操作）
    private static TZAppActivity sInstance;

    /**
     * Volatile because showRestart sets it on the caller's thread before the overlay is posted, so
     * isRestartOverlayShowing reports true at once. showSplashOverlay, hideSplashOverlay and
     * onDestroy clear it.
     */
    private static volatile boolean sRestartOverlayShowing = false;

    private static final long SPLASH_MAX_MS = 10000;
    /**
     * Fallback for when JS never calls hideSplash; while the activity is backgrounded,
     * hideSplashOverlay only defers the removal.
     */
    private final Runnable mHideSplashTask = new Runnable() {
        public void run() {
            Log.w(TAG, (mOverlayIsRestart ? "重启遮罩" : "启动遮罩")
                    + "超时兜底撤除：" + SPLASH_MAX_MS + "ms 内 JS 未通知加载完成");
            hideSplashOverlay();
        }
    };

    // 遮罩隐藏延迟态（与 onResume 衔接）
    private boolean mSplashHidePending = false;

    /**
     * Posted from onResume and removed by onPause. It checks both flags again because the activity
     * may have paused, or the overlay already been hidden, before it runs.
     */
    private final Runnable mDeferredHideSplashTask = new Runnable() {
        public void run() {
            if (mActivityResumed && mSplashHidePending) {
                mSplashHidePending = false;
                Log.i(TAG, "回到前台，撤除推迟的" + (mOverlayIsRestart ? "重启遮罩" : "启动遮罩"));
                hideSplashOverlay();
            }
        }
    };

    /**
     * Set in onResume and cleared in onPause; the deferred-hide logic for both kinds of cover
     * reads it.
     */
    private boolean mActivityResumed = false;


    // ---------- 暂停遮罩 ----------
    private static final long PAUSE_COVER_HIDE_DELAY_MS = 500;
    private static final long PAUSE_COVER_FADE_MS = 150;
    private View mPauseCover;
    /**
     * Generation counter: onPause and each hidePauseCover call increment it, so a callback chain
     * started by an older hidePauseCover stops without acting.
     */
    private int mPauseCoverSeq = 0;
    /**
     * Runs 500 ms after the GL round trip; if the activity has left the foreground by then, the
     * cover stays for the next resume.
     */
    private final Runnable mHidePauseCoverTask = new Runnable() {
        public void run() {
            if (!mActivityResumed) {
                Log.i(TAG, "已不在前台，暂停遮罩保留");
                return;
            }
            removePauseCover(true);
        }
    };

    // ===================== Cocos 引擎线程（GL 线程）异常上报 =====================

    private static volatile String sAbnormalDestroyNote;

    /**
     * Built in onCreate before startInit, because startInit passes it to platform init.
     */
    private TZGameGlobalListener mGlobalListener;

    // ===================== 生命周期 =====================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TZGamePlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Uses the SDK's own exit dialog when it offers one; otherwise the confirm button finishes
        // the activity and ends the process with System.exit(0).
        if (TZGamePlatform.getInstance().hasExitGameDialog()) {
            TZGamePlatform.getInstance().showExitGameDialog(this);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("确认退出游戏吗？")
                    .setNegativeButton("再玩一会", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 取消
                        }
                    })
                    .setPositiveButton("结束游戏", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            TZAppActivity.this.finish();
                            System.exit(0);
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TZGamePlatform.getInstance().onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowStyler.applyImmersiveMode(this);
        super.onCreate(savedInstanceState);

        // Set first so the static entry points (showRestart, hideSplash, requestInitRetry) can
        // reach this instance.
        sInstance = this;

        // Both engine-side listeners call static reporters that only log and send a report; they
        // do not touch activity state.
        Cocos2dxHelper.setOnEngineThreadMismatchListener(
            new Cocos2dxHelper.OnEngineThreadMismatchListener() {
                public void onEngineThreadMismatch(String msg) { reportEngineThreadMismatch(msg); }
            });

        GLThreadStallWatchdog.setListener(new GLThreadStallWatchdog.Listener() {
            public void onGLThreadStall(String msg, StackTraceElement[] frames) { reportGLThreadStall(msg, frames); }
        });

        // The splash also arms the 10 s fallback timer.
        showSplashOverlay();

        registerCrashTestReceiver();
        TZGamePlatform.getInstance().onCreate(this, savedInstanceState);

        mGlobalListener = new TZGameGlobalListener() {

            @Override
            public void onInitResult(final int ret, final String msg) {
                // The SDK may call back on any thread; all init state is read and changed on the
                // main handler.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Once init has succeeded, any later result is ignored, including a second
                        // success.
                        if (mInitSucceeded) {
                            Log.i(TAG, "忽略迟到的初始化回调，code=" + ret);
                            return;
                        }
                        // Already counted by its timeout; it must not cancel or retry the next attempt.
                        if (ret != 1 && mTimedOutInits > 0) {
                            mTimedOutInits--;
                            Log.i(TAG, "忽略已超时那次的初始化失败回调，code=" + ret);
                            return;
                        }
                        // The timeout is cancelled before the branch, so neither a success nor a
                        // failure can be followed by a stray timeout.
                        cancelInitTimeout();
                        if (ret == 1) {
                            mInitSucceeded = true;
                            mInitInFlight = false;
                            // Drops a retry or recheck that may already be queued from an earlier
                            // failure.
                            mMainHandler.removeCallbacks(mStartInitTask);
                            try {
                                syncDeviceInfoToCrashReporter();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            TZSDKBridge.onSdkInitResult(true, msg);
                        } else {
                            onInitFailed(msg);
                        }
                    }
                });
            }

            @Override
            public void onLoginResult(int code, String message) {
                try {
                    TZSDKBridge.callbackToJS("onLoginResult", code, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void doExitGame() {
                // Ends the process as well as finishing the activity, in the same way as the
                // back-press dialog.
                finish();
                System.exit(0);
            }

            @Override
            public void onPayResult(int code, String message) {
                try {
                    TZSDKBridge.callbackToJS("onPayResult", code, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLogOut() {
                try {
                    TZSDKBridge.callbackToJS("onLogout", 0, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        startInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // All delayed tasks are removed so none runs against a destroyed activity.
        mMainHandler.removeCallbacks(mStartInitTask);

        mMainHandler.removeCallbacks(mHideSplashTask);
        mMainHandler.removeCallbacks(mDeferredHideSplashTask);
        mSplashHidePending = false;
        mSplashOverlay = null;
        mOverlayIsRestart = false;
        // Only the current instance may clear the shared flag; a newer instance may already own
        // it.
        if (sInstance == this) sRestartOverlayShowing = false;
        mMainHandler.removeCallbacks(mHidePauseCoverTask);
        mPauseCover = null;

        cancelInitTimeout();

        unregisterCrashTestReceiver();
        if (sInstance == this) {
            sInstance = null;
        }

        // When the activity is not the task root, the note is kept for later
        // engine-thread-mismatch reports and platform onDestroy is skipped.
        if (!isTaskRoot()) {
            if (getGLSurfaceView() != null) {
                sAbnormalDestroyNote = "destroyed while not task root: " + this
                        + ", finishing=" + isFinishing()
                        + ", taskId=" + getTaskId()
                        + ", at=" + System.currentTimeMillis();
                Log.w(TAG, sAbnormalDestroyNote);
            }
            return;
        }

        TZGamePlatform.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TZGamePlatform.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TZGamePlatform.getInstance().onPause(this);
        // Cleared before the pending hides are dropped, so any hide still running defers instead
        // of removing the cover.
        mActivityResumed = false;
        // 作废在途的暂停遮罩撤除
        mPauseCoverSeq++;
        mMainHandler.removeCallbacks(mHidePauseCoverTask);
        mMainHandler.removeCallbacks(mDeferredHideSplashTask);
        Log.i(TAG, "onPause，暂停遮罩在显示=" + (mPauseCover != null));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TZGamePlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        TZGamePlatform.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TZGamePlatform.getInstance().onResume(this);
        // Set before hidePauseCover, whose posted steps check this flag.
        mActivityResumed = true;
        Log.i(TAG, "onResume，暂停遮罩在显示=" + (mPauseCover != null));
        hidePauseCover();
        // Only a hide that was deferred while backgrounded resumes here; it waits the same 500 ms
        // as the pause cover.
        if (mSplashHidePending) {
            // 回到前台后延迟撤除推迟的遮罩
            mMainHandler.postDelayed(mDeferredHideSplashTask, PAUSE_COVER_HIDE_DELAY_MS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        TZGamePlatform.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TZGamePlatform.getInstance().onStop(this);
        // The pause cover goes up on stop and comes down in onResume after the GL round trip and
        // delay.
        showPauseCover();
    }

    // ===================== Cocos 引擎线程异常处理 =====================

    private static void reportEngineThreadMismatch(String msg) {
        // Adds the last non-root destroy note, because the two events may be related.
        String full = msg + ", lastAbnormalDestroy=" + sAbnormalDestroyNote;
        Log.e(TAG, "engine thread mismatch, restart process: " + full);

        // Reporter errors are swallowed so reporting cannot raise a second fault on the engine
        // callback.
        try {
            CrashReporter.reportException(new IllegalStateException("EngineThreadMismatch: " + full));
        } catch (Throwable ex) {
        }
    }

    private static void reportGLThreadStall(String msg, StackTraceElement[] stack) {
        Log.e(TAG, "GLThread stall: " + msg);

        try {
            Throwable t = new IllegalStateException("GLThreadStall: " + msg);
            // Uses the stalled GL thread's frames in place of this thread's, so the report points
            // at the stuck code.
            if (stack != null && stack.length > 0) {
                t.setStackTrace(stack);
            }
            CrashReporter.reportException(t);
        } catch (Throwable ex) {
        }
    }

    // ===================== 内部工具 =====================

    private void syncDeviceInfoToCrashReporter() {
        try {
            String channelId = TZSDKBridge.getChannelId();
            CrashReporter.setChannel(channelId);

            String deviceUuid = TZSDKBridge.getDeviceUUID();
            CrashReporter.setDeviceId(deviceUuid);

            String deviceJson = TZGamePlatform.getInstance().getEquipment(this, "");
            // Model is set only when the SDK returns non-empty JSON; a missing phone_model key
            // gives "".
            if (deviceJson != null && deviceJson.length() > 0) {
                JSONObject obj = new JSONObject(deviceJson);
                String phoneModel = obj.optString("phone_model", "");
                CrashReporter.setDeviceModel(phoneModel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 挂载到 mFrameLayout，没有时直接加到内容视图
    private void showSplashOverlay() {
        // Idempotent while an overlay exists. Unlike the pause cover, it falls back to the content
        // view when mFrameLayout is null.
        if (mSplashOverlay != null) return;
        ImageView splash = SplashImageViews.createSplashImage(this);
        if (mFrameLayout != null) {
            mFrameLayout.addView(splash, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            addContentView(splash, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mSplashOverlay = splash;
        mOverlayIsRestart = false;
        sRestartOverlayShowing = false;
        mMainHandler.postDelayed(mHideSplashTask, SPLASH_MAX_MS);
    }

    // 不在前台时推迟到 onResume 后撤除，否则淡出后移除
    private void hideSplashOverlay() {
        final View overlay = mSplashOverlay;
        if (overlay == null) return;
        // While backgrounded, the fallback timer is cancelled and the pending flag is left for
        // onResume to act on.
        if (!mActivityResumed) {
            mSplashHidePending = true;
            mMainHandler.removeCallbacks(mHideSplashTask);
            Log.i(TAG, "不在前台，" + (mOverlayIsRestart ? "重启遮罩" : "启动遮罩") + "推迟到 onResume 后撤除");
            return;
        }
        // State is cleared before the fade, so a new overlay can be shown while this one fades for
        // 300 ms and detaches.
        mSplashHidePending = false;
        mSplashOverlay = null;
        mOverlayIsRestart = false;
        sRestartOverlayShowing = false;
        mMainHandler.removeCallbacks(mHideSplashTask);
        overlay.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            public void run() {
                ViewParent parent = overlay.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(overlay);
                }
            }
        }).start();
    }

    // 切到后台时盖住游戏画面（已有启动/重启遮罩时不加）
    private void showPauseCover() {
        // Cancels a pending hide even on the early returns, so a cover from a previous resume is
        // not removed after the app goes to the background.
        mMainHandler.removeCallbacks(mHidePauseCoverTask);
        // Skipped while a splash or restart overlay is already covering the game, and when there
        // is no frame layout.
        if (mPauseCover != null || mSplashOverlay != null || mFrameLayout == null) return;
        FrameLayout cover = RestartOverlayViews.buildBackground(this);
        mFrameLayout.addView(cover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPauseCover = cover;
        Log.i(TAG, "暂停遮罩已显示");
    }

    /**
     * Removal goes through the GL thread's event queue and back to the main thread, then waits 500
     * ms, so the cover stays until the GL thread has worked through events queued before this
     * point.
     */
    private void hidePauseCover() {
        if (mPauseCover == null) return;
        mMainHandler.removeCallbacks(mHidePauseCoverTask);
        // Captures this call's generation; onPause or a later hidePauseCover makes it stale.
        final int seq = ++mPauseCoverSeq;
        final Runnable post = new Runnable() {
            public void run() {
                if (seq != mPauseCoverSeq || !mActivityResumed) return;
                mMainHandler.postDelayed(mHidePauseCoverTask, PAUSE_COVER_HIDE_DELAY_MS);
            }
        };
        if (getGLSurfaceView() != null) {
            // 先经 GL 线程排队，再回到主线程
            getGLSurfaceView().queueEvent(new Runnable() {
                public void run() { mMainHandler.post(post); }
            });
        } else {
            // Without a GL view there is no engine queue to wait on, so the delay is scheduled
            // directly.
            post.run();
        }
    }

    private void removePauseCover(boolean animate) {
        final View cover = mPauseCover;
        // Cleared before the fade, so showPauseCover may add a new cover while the old one is
        // still fading.
        mPauseCover = null;
        if (cover == null) return;
        Runnable remove = new Runnable() {
            public void run() {
                ViewParent parent = cover.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(cover);
                }
            }
        };
        if (animate) {
            cover.animate().alpha(0f).setDuration(PAUSE_COVER_FADE_MS)
                 .withEndAction(remove).start();
        } else {
            remove.run();
        }
        Log.i(TAG, "暂停遮罩已撤除");
    }

    // --- 重启遮罩 ---

    static boolean isRestartOverlayShowing() {
        return sRestartOverlayShowing;
    }

    private static final String RESTART_TIP = "正在加载";

    /**
     * 切到主线程显示重启遮罩；已有遮罩则不再叠加。
     */
    static void showRestart() {
        // Returns quietly when no activity is alive.
        final TZAppActivity activity = sInstance;
        if (activity == null) return;
        sRestartOverlayShowing = true;
        activity.mMainHandler.post(new Runnable() {
            public void run() {
                activity.showRestartOverlay();
            }
        });
    }

    private void showRestartOverlay() {
        String status;
        // An existing splash or restart overlay is kept as it is, and sRestartOverlayShowing stays
        // true until that overlay is hidden.
        if (mSplashOverlay != null) {
            status = "已有遮罩，重启不再叠加";
        } else {
            View overlay = RestartOverlayViews.buildOverlay(this, RESTART_TIP);
            if (mFrameLayout != null) {
                mFrameLayout.addView(overlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                addContentView(overlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mSplashOverlay = overlay;
            mOverlayIsRestart = true;
            // The restart overlay gets the same 10 s fallback removal as the splash.
            mMainHandler.postDelayed(mHideSplashTask, SPLASH_MAX_MS);
            status = "重启遮罩已显示";
        }
        Log.i(TAG, status);
    }

    /**
     * The JS side calls this when loading finishes; it hides whichever overlay mSplashOverlay
     * holds, and it may be deferred until onResume.
     */
    static void hideSplash() {
        final TZAppActivity activity = sInstance;
        if (activity == null) return;
        activity.mMainHandler.post(new Runnable() {
            public void run() {
                activity.hideSplashOverlay();
            }
        });
    }

    // ===================== 初始化重试 + 崩溃测试广播 =====================

    // 已成功则再回调一次成功结果；未成功且不在进行中则清零重试次数重新初始化
    static boolean requestInitRetry() {
        // Returns true once the request is posted; the outcome arrives later through
        // TZSDKBridge.onSdkInitResult.
        final TZAppActivity activity = sInstance;
        if (activity == null) return false;
        activity.mMainHandler.post(new Runnable() {
            public void run() {
                if (activity.mInitSucceeded) {
                    TZSDKBridge.onSdkInitResult(true, "");
                    return;
                }
                // An attempt is already pending, and its outcome will be reported anyway.
                if (activity.mInitInFlight) return;
                activity.mMainHandler.removeCallbacks(activity.mStartInitTask);
                // Gives a fresh budget of three retries.
                activity.mRetryCount = 0;
                activity.startInit();
            }
        });
        return true;
    }

    // 仅调试包注册：extra "type" 为 0 触发 native 崩溃，其余交给 testCppCrash
    private static final String ACTION_TEST_CRASH = "com.game.tz.hlxx.TEST_CRASH";

    private BroadcastReceiver mCrashTestReceiver;

    private void registerCrashTestReceiver() {
        // Registered only when CrashReporter reports a debug build.
        if (!CrashReporter.isDebug()) return;
        mCrashTestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to 1, which goes to testCppCrash(1).
                int type = intent.getIntExtra("type", 1);
                Log.w(TAG, "TEST_CRASH received, type=" + type);
                if (type == 0) {
                    CrashBridge.testNativeCrash();
                } else {
                    CrashBridge.testCppCrash(type);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_TEST_CRASH);
        registerReceiver(mCrashTestReceiver, filter);
        Log.w(TAG, "crash test receiver registered: " + ACTION_TEST_CRASH);
    }

    private void unregisterCrashTestReceiver() {
        // Returns when nothing was registered; unregister errors are swallowed so onDestroy
        // carries on.
        if (mCrashTestReceiver == null) return;
        try {
            unregisterReceiver(mCrashTestReceiver);
        } catch (Throwable ignored) {
        }
        mCrashTestReceiver = null;
    }
}
