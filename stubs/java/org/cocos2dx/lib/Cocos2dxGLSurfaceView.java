package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the Cocos2d-x engine's GL view (no renderer here): queued events run on the view's
 * own "GLThread"; onPause makes the main thread wait until the GL thread has paused, as the engine's
 * GLSurfaceView does.
 */
public class Cocos2dxGLSurfaceView extends SurfaceView {
    private static final String TAG = "Cocos2dxGLSurfaceView";

    private final HandlerThread mGLThread = new HandlerThread("GLThread");
    private final Handler mGLHandler;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        mGLThread.start();
        mGLHandler = new Handler(mGLThread.getLooper());
        runOnGL("onSurfaceCreated", () -> Log.i(TAG, "surface created on " + Thread.currentThread().getName()));
    }

    public void queueEvent(Runnable event) {
        runOnGL("queueEvent", event);
    }

    /**
     * Every job posted here, queued events included, first runs Cocos2dxHelper.checkEngineThread
     * under the stall watchdog; the engine's view extends GLSurfaceView and does no such check.
     */
    private boolean runOnGL(final String phase, final Runnable work) {
        return mGLHandler.post(() -> {
            GLThreadStallWatchdog.enter(phase);
            try {
                Cocos2dxHelper.checkEngineThread();
                work.run();
            } finally {
                GLThreadStallWatchdog.exit();
            }
        });
    }

    public void onResume() {
        runOnGL("onResume", () -> Log.i(TAG, "renderer resumed"));
    }

    /**
     * Called on the main thread, which waits for the GL thread under the stall watchdog.
     */
    public void onPause() {
        final CountDownLatch paused = new CountDownLatch(1);
        Runnable token = GLThreadStallWatchdog.arm("onPause");
        try {
            if (runOnGL("onPause", paused::countDown)) {
                paused.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            GLThreadStallWatchdog.disarm(token);
        }
    }

    void onDestroy() {
        mGLThread.quitSafely();
    }
}
