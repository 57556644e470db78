/*
 * Drives TZAppActivity through Robolectric's ActivityController against a TestServer that answers
 * the SDK HTTP endpoints. It checks SDK init scheduling (backoff retries, a timeout, waiting for
 * network), the splash, restart and pause overlays, the exit dialog, the debug-only crash
 * broadcast and the GL-thread problem reports. Virtual time moves only when advance idles the
 * paused main looper, so scheduled retries and overlay removals fire at exact points. HTTP answers
 * and JS callbacks arrive from other threads, so results are polled with AppTest.await instead of
 * being read at once.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvenor.common.base.http.api.TZApiUrl;
import com.ralvenor.common.juhesdk.module.Global;
import com.ralvenor.common.utils.DeviceUtils;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.cocos2dx.javascript.service.crash.CrashReporter;
import org.cocos2dx.lib.GLThreadStallWatchdog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import testsupport.AppTest;
import testsupport.RecordingCrashReporter;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class TZAppActivityTest {
    /**
     * The exact JS text evaluated on a successful init; tests check for it by equality among the
     * recorded JS calls.
     */
    private static final String INIT_OK_JS = "window.TZSDKCallback&&window.TZSDKCallback('onInitResult',0,'{}')";

    private TestServer server;
    private RecordingCrashReporter crash;
    private ActivityController<TZAppActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Default init answer carrying two agreement URLs; individual tests replace it with answer
        // or delay it with hold.
        server.ok(TZApiUrl.SDK_INIT, "{\"register_agreement_url\":\"http://localhost/reg\",\"privacy_agreement_url\":\"http://localhost/pri\"}");
        crash = RecordingCrashReporter.install();
        AppTest.resetJsBridge();
    }

    @After
    public void tearDown() throws Exception {
        // A test that destroys its own activity leaves the controller holding a destroyed one, so
        // tearing it down again is skipped.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
    }

    private TZAppActivity start() {
        // setup() runs the whole create, start and resume sequence, so the activity is in the
        // foreground when returned.
        controller = Robolectric.buildActivity(TZAppActivity.class).setup();
        return controller.get();
    }

    private static void advance(long ms) {
        // Moves the main looper's virtual clock forward and runs every task due within that span;
        // advance(0) runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean logged(String text) {
        return AppTest.logs("TZAppActivity").stream().anyMatch(m -> m.contains(text));
    }

    @Test
    public void sdkInitResultReachesJsAndDeviceInfoReachesCrashReporter() {
        TZAppActivity activity = start();
        TZSDKBridge.triggerInit();

        // The init request form must carry app_id=1001; the JS result, the stored privacy URL and
        // the crash-reporter device details follow from the server answer asynchronously.
        assertTrue(server.take(TZApiUrl.SDK_INIT).getBody().readUtf8().contains("app_id=1001"));
        AppTest.await(() -> AppTest.jsCalls().contains(INIT_OK_JS));
        assertEquals("http://localhost/pri", Global.getInstance().getPrivacy_agreement_url());
        assertTrue(crash.calls.contains("setChannel yyb"));
        assertTrue(crash.calls.contains("setDeviceId " + DeviceUtils.getUUID(activity)));
        assertTrue(crash.calls.contains("setDeviceModel " + Build.MODEL));
        assertTrue(TZAppActivity.requestInitRetry());
    }

    @Test
    public void failedInitRetriesAfter3And6And12SecondsThenTellsJs() {
        // Every init attempt is answered with a code 1 failure. The first answer is held until
        // after advance(0), so the failure arrives only after start-up tasks have run.
        server.answer(TZApiUrl.SDK_INIT, "{\"code\":1,\"msg\":\"closed\"}");
        CountDownLatch firstAnswer = server.hold(TZApiUrl.SDK_INIT);
        start();
        TZSDKBridge.triggerInit();
        advance(0);
        firstAnswer.countDown();
        // The delays double: a failure is retried after 3000, 6000, then 12000 ms. Each loop waits
        // for the retry announcement, advances to 100 ms short of the delay and checks that the
        // next attempt has not started, then advances the last 100 ms and checks that it has.
        long[] delays = {3000, 6000, 12000};
        for (int retry = 1; retry <= 3; retry++) {
            // A final copy is needed because the lambda cannot capture the changing loop variable.
            final int n = retry;
            AppTest.await(() -> logged(delays[n - 1] + "ms 后第 " + n + " 次重试"));
            advance(delays[retry - 1] - 100);
            assertFalse(logged("第 " + (retry + 1) + " 次"));
            advance(100);
            assertTrue(logged("发起 SDK 初始化，第 " + (retry + 1) + " 次"));
        }
        // After the fourth attempt fails there are no retries left, so JS gets -1 with the server
        // message; four requests in total.
        AppTest.await(() -> AppTest.jsCalls().contains("window.TZSDKCallback&&window.TZSDKCallback('onInitResult',-1,'closed')"));
        assertEquals(4, server.server.getRequestCount());
    }

    @Test
    public void unansweredInitTimesOutAfter15SecondsAndRetries() {
        // The first answer is held, so nothing answers the request. At 15000 ms the timeout fires,
        // and 3000 ms later a second request goes out. Releasing the first answer then must be
        // logged as a late callback that is ignored.
        CountDownLatch answer = server.hold(TZApiUrl.SDK_INIT);
        start();
        server.take(TZApiUrl.SDK_INIT);
        advance(15000);
        assertTrue(logged("SDK 初始化超时"));
        advance(3000);
        server.take(TZApiUrl.SDK_INIT);
        answer.countDown();
        AppTest.await(() -> logged("忽略迟到的初始化回调"));
    }

    @Test
    public void lateFailureOfATimedOutInitTakesNoRetry() {
        server.answer(TZApiUrl.SDK_INIT, "{\"code\":1,\"msg\":\"closed\"}");
        // Same timeout, but the late answer is a failure; it must not count as another failed
        // attempt.
        CountDownLatch answer = server.hold(TZApiUrl.SDK_INIT);
        start();
        server.take(TZApiUrl.SDK_INIT);
        advance(15000);
        answer.countDown();
        // Waiting for either log keeps the test from hanging if the late failure wrongly schedules
        // a retry; the next assertion tells the two outcomes apart.
        AppTest.await(() -> logged("忽略已超时那次的初始化失败回调") || logged("第 2 次重试"));
        assertFalse("the late failure is not counted again", logged("第 2 次重试"));
        // The retry scheduled by the timeout sends the second request, whose own failure is retry
        // 2 with the doubled 6000 ms delay.
        advance(3000);
        server.take(TZApiUrl.SDK_INIT);
        AppTest.await(() -> logged("6000ms 后第 2 次重试"));
    }

    @Test
    public void withoutNetworkInitWaitsAndStartsOnceNetworkIsBack() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the activity sends no request and re-probes every 5000 ms;
        // restoring the network and advancing one period makes the probe send init.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertTrue(logged("当前无网络，5000ms 后重探"));
        assertEquals(0, server.server.getRequestCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        advance(5000);
        server.take(TZApiUrl.SDK_INIT);
    }

    @Test
    public void splashAndRestartOverlaysLeaveOnHideSplashAfterResumeOrAfter10Seconds() {
        TZAppActivity activity = start();
        // Overlays are added beside the GL view in its parent, so two children means the GL view
        // plus one overlay at index 1.
        ViewGroup frame = (ViewGroup) activity.getGLSurfaceView().getParent();
        assertEquals(2, frame.getChildCount());
        assertTrue(frame.getChildAt(1) instanceof ImageView);

        // hideSplash while paused only takes effect after resume; the second check shows the
        // splash still there.
        controller.pause();
        TZAppActivity.hideSplash();
        advance(1000);
        assertEquals("hidden only once resumed", 2, frame.getChildCount());
        controller.resume();
        advance(1000);
        assertEquals(1, frame.getChildCount());

        // The restart overlay counts as showing at once but is attached on the next looper pass.
        // Without a hideSplash it is removed after 10000 ms.
        TZAppActivity.showRestart();
        assertTrue(TZAppActivity.isRestartOverlayShowing());
        advance(0);
        assertEquals(2, frame.getChildCount());
        advance(10000);
        assertEquals(1, frame.getChildCount());
        assertFalse(TZAppActivity.isRestartOverlayShowing());
    }

    @Test
    public void pauseCoverShowsOnStopAndLeavesAfterResume() {
        TZAppActivity activity = start();
        ViewGroup frame = (ViewGroup) activity.getGLSurfaceView().getParent();
        TZAppActivity.hideSplash();
        advance(1000);

        // Stopping adds a cover. After resume it leaves asynchronously, so each poll advances the
        // looper 100 ms.
        controller.pause().stop();
        assertEquals(2, frame.getChildCount());
        controller.restart().start().resume();
        AppTest.await(() -> {
            advance(100);
            return frame.getChildCount() == 1;
        });
    }

    @Test
    public void backKeyAsksBeforeLeavingTheGame() {
        TZAppActivity activity = start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出游戏吗？", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the exit prompt and leaves the activity running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void crashTestBroadcastWorksOnlyInDebug() {
        // The same broadcast is sent once with debug off and once with debug on; only the second
        // may reach testNativeCrash.
        Intent crashTest = new Intent("com.game.tz.hlxx.TEST_CRASH").putExtra("type", 0);
        AppTest.setStatic(CrashReporter.class, "sDebug", false);
        start();
        RuntimeEnvironment.getApplication().sendBroadcast(crashTest);
        advance(0);
        assertFalse(crash.calls.contains("testNativeCrash"));
        // The first activity is destroyed so the second run starts with a fresh activity; tearDown
        // then destroys the second.
        controller.pause().stop().destroy();

        AppTest.setStatic(CrashReporter.class, "sDebug", true);
        try {
            start();
            RuntimeEnvironment.getApplication().sendBroadcast(crashTest);
            advance(0);
            assertTrue(crash.calls.contains("testNativeCrash"));
        } finally {
            // Restored in finally so a failed assertion cannot leave debug on for later tests.
            AppTest.setStatic(CrashReporter.class, "sDebug", false);
        }
    }

    @Test
    public void secondGameActivityOnAnotherGLThreadIsReported() {
        start();
        // The second activity runs its GL work on a different GLThread, which must be reported as
        // EngineThreadMismatch; afterwards requestInitRetry returns false.
        ActivityController<TZAppActivity> second = Robolectric.buildActivity(TZAppActivity.class).setup();
        try {
            AppTest.await(() -> crash.calls.stream().anyMatch(c -> c.startsWith("reportThrowable EngineThreadMismatch: GL work on GLThread")));
        } finally {
            second.pause().stop().destroy();
        }
        assertFalse(TZAppActivity.requestInitRetry());
    }

    @Test
    public void mainThreadStalledOnGLThreadIsReportedWithItsStack() throws Exception {
        // The watchdog reports once per process through this flag, so it is cleared to let this
        // test see a report.
        AppTest.setStatic(GLThreadStallWatchdog.class, "sReported", false);
        TZAppActivity activity = start();
        CountDownLatch stuck = new CountDownLatch(1);
        // Blocks the GL thread on a latch, so onPause, which waits on the GL thread, cannot
        // finish.
        activity.getGLSurfaceView().queueEvent(() -> {
            try {
                stuck.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // Runs off the test thread because controller.pause blocks the test thread. After 200 ms
        // it moves the system clock 3100 ms so the stalled wait counts as that long, polls for up
        // to 10 s of real time for the report, then releases the GL thread; without the release,
        // pause would never return.
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
            long end = System.currentTimeMillis() + 10000;
            while (crash.throwables.isEmpty() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            stuck.countDown();
        });
        release.start();
        controller.pause();
        release.join();

        // The report names the waiting step (onPause) and the GL phase (queueEvent), and carries a
        // stack trace.
        Throwable stall = crash.throwables.get(0);
        assertTrue(stall.getMessage(), stall.getMessage().startsWith("GLThreadStall: wait=onPause"));
        assertTrue(stall.getMessage().contains("glPhase=queueEvent"));
        assertTrue(stall.getStackTrace().length > 0);
    }
}
