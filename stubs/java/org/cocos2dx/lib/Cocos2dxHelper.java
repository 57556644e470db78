package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: runs work on the current game view's GL
 * thread and tells the listener when GL work runs on a GL thread other than the running engine's.
 */
public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";

    /**
     * The engine's Cocos2dxHelper has no such listener or thread check; here it is told when GL
     * work runs on a GL thread other than the first one still alive.
     */
    public interface OnEngineThreadMismatchListener {
        void onEngineThreadMismatch(String msg);
    }

    private static volatile OnEngineThreadMismatchListener sMismatchListener;
    private static volatile Cocos2dxGLSurfaceView sGLSurfaceView;
    private static volatile Thread sEngineThread;

    public static void setOnEngineThreadMismatchListener(OnEngineThreadMismatchListener listener) {
        sMismatchListener = listener;
    }

    static void setGLSurfaceView(Cocos2dxGLSurfaceView view) {
        sGLSurfaceView = view;
    }

    public static void runOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView view = sGLSurfaceView;
        if (view == null) {
            Log.w(TAG, "runOnGLThread: no GL view, dropped");
            return;
        }
        view.queueEvent(runnable);
    }

    /**
     * Runs on a GL thread: the first live GL thread is the engine's; GL work on another one while it
     * still runs is a mismatch.
     */
    static synchronized void checkEngineThread() {
        Thread current = Thread.currentThread();
        Thread engine = sEngineThread;
        if (engine == null || !engine.isAlive()) {
            sEngineThread = current;
            return;
        }
        OnEngineThreadMismatchListener listener = sMismatchListener;
        if (engine != current && listener != null) {
            listener.onEngineThreadMismatch("GL work on " + current.getName() + "#" + current.getId()
                    + " while engine thread " + engine.getName() + "#" + engine.getId() + " still runs");
        }
    }
}
