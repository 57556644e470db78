/*
 * Exercises crash reporting end to end under Robolectric: the app start that configures
 * CrashReporter from manifest meta-data, the fallback to a NoOpCrashReporter on bad config,
 * CrashBridge turning JS-side calls into facade calls, and CrashReportJniBridge filtering repeated
 * JS exceptions. A RecordingCrashReporter takes the place of the implementation and stores one
 * string per call, so most tests compare its whole call list in order. The facade and bridge keep
 * their state in static fields, so setUp resets them through reflection before each test, and
 * resetCrashReporter returns the facade to its uninitialised state for the tests that run init
 * again.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;

import org.cocos2dx.javascript.service.crash.CrashConfig;
import org.cocos2dx.javascript.service.crash.CrashReporter;
import org.cocos2dx.javascript.service.crash.NoOpCrashReporter;
import org.cocos2dx.javascript.service.crash.impl.BuglyCrashReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTest;
import testsupport.RecordingCrashReporter;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {
    /**
     * Installed fresh for every test; its calls list is compared whole, so any call not named in
     * an expectation fails the test.
     */
    private RecordingCrashReporter recorder;

    @Before
    public void setUp() throws Exception {
        // Installing the recorder first means every facade call the test makes, including ones
        // from setUp onward, lands in this test's list.
        recorder = RecordingCrashReporter.install();
        // Debug starts off, so the test-crash entry points stay inert unless a test turns it on.
        AppTest.setStatic(CrashReporter.class, "sDebug", false);
        ((Set<?>) getStatic(CrashReportJniBridge.class, "sReported")).clear();
        AppTest.setStatic(CrashReportJniBridge.class, "sReportCount", 0);
    }

    /** Other classes of the run start from debug off. */
    @After
    public void tearDown() {
        AppTest.setStatic(CrashReporter.class, "sDebug", false);
    }

    /**
     * Reads a private static field; passing null to get works only because the field is static.
     */
    private static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Puts the facade back to uninitialised, unavailable, debug off and a NoOpCrashReporter, so a
     * later init or onCreate configures it from scratch instead of keeping what an earlier test
     * set up.
     */
    private static void resetCrashReporter() {
        AppTest.setStatic(CrashReporter.class, "sInitialized", false);
        AppTest.setStatic(CrashReporter.class, "sAvailable", false);
        AppTest.setStatic(CrashReporter.class, "sDebug", false);
        AppTest.setStatic(CrashReporter.class, "sImpl", new NoOpCrashReporter());
    }

    @Test
    public void appStartInitialisesBuglyFromManifest() throws Exception {
        // Without this reset the facade could still be marked initialised, and onCreate would not
        // install a new implementation.
        resetCrashReporter();

        ((TZGameApp) RuntimeEnvironment.getApplication()).onCreate();

        assertTrue(CrashReporter.isAvailable());
        assertFalse(CrashReporter.isDebug());
        // The test app's manifest meta-data must be enough to select BuglyCrashReporter with debug
        // off.
        assertTrue(getStatic(CrashReporter.class, "sImpl") instanceof BuglyCrashReporter);
    }

    @Test
    public void invalidConfigFallsBackToNoOpAndDebugStillFollowsManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Edits the meta-data bundle that Robolectric serves for this package, so the init calls
        // below see these values as if they were in the manifest.
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putBoolean(CrashConfig.META_DEBUG, true);
        // Three bad configs: an empty app id with no implementation class, a class that exists but
        // is not a reporter, and a class name that does not resolve; each must make init return
        // false.
        String[][] appIdAndImpl = {{"", null}, {"42", "java.lang.String"}, {"42", "no.such.Reporter"}};
        for (String[] config : appIdAndImpl) {
            meta.putString(CrashConfig.META_APPID, config[0]);
            meta.putString(CrashConfig.META_IMPL, config[1]);
            resetCrashReporter();

            // The implementation name serves as the failure message, so a failing row can be
            // identified; it is null for the first row.
            assertFalse(config[1], CrashReporter.init(app));
            assertFalse(CrashReporter.isAvailable());
            assertTrue(getStatic(CrashReporter.class, "sImpl") instanceof NoOpCrashReporter);
            // Debug still comes from META_DEBUG, even though init failed and the NoOp
            // implementation stayed.
            assertTrue(CrashReporter.isDebug());
        }
    }

    @Test
    public void bridgeLogMapsLevelLetters() {
        // Letters are matched without regard to case and map to the android.util.Log levels: v
        // gives VERBOSE 2, D gives DEBUG 3, w gives WARN 5, E gives ERROR 6. The unknown "x" and
        // null both fall back to INFO 4.
        for (String level : new String[] {"v", "D", "w", "E", "x", null}) {
            CrashBridge.log(level, "JS", "m");
        }
        assertEquals(Arrays.asList("log 2 JS m", "log 3 JS m", "log 5 JS m", "log 6 JS m", "log 4 JS m",
                "log 4 JS m"), recorder.calls);
    }

    @Test
    public void bridgeUserInfoSetsIdAndCopiesOnlyRoleKeys() {
        // A uid sets the user id and is also copied as user data, along with role_name and
        // vip_level (the number 3 arrives as "3"). The token key is not copied. A role_id sets the
        // user id when there is no uid. Malformed JSON and null add no calls.
        CrashBridge.setUserInfo("{\"uid\":\"u1\",\"role_name\":\"Ann\",\"vip_level\":3,\"token\":\"t\"}");
        CrashBridge.setUserInfo("{\"role_id\":\"r7\",\"server_id\":\"s1\"}");
        CrashBridge.setUserInfo("{not json");
        CrashBridge.setUserInfo(null);

        assertEquals(Arrays.asList("setUserId u1", "putUserData uid=u1", "putUserData role_name=Ann",
                "putUserData vip_level=3", "setUserId r7", "putUserData role_id=r7", "putUserData server_id=s1"),
                recorder.calls);
    }

    @Test
    public void bridgeForwardsVersionSceneExceptionAndUserData() {
        // The "ver-" prefix is stripped, so "ver-1.2.3" becomes "1.2.3", "beta" passes as is, and
        // the empty version is dropped. Scene tags 0 and -3 are dropped and only 7 is forwarded.
        CrashBridge.setGameVersion("ver-1.2.3");
        CrashBridge.setGameVersion("beta");
        CrashBridge.setGameVersion("");
        CrashBridge.setSceneTag(0);
        CrashBridge.setSceneTag(-3);
        CrashBridge.setSceneTag(7);
        // A bridge exception is reported with type 2, and the recorder formats it as name, reason,
        // then stack and extras separated by " | ".
        CrashBridge.reportException("TypeError", "x is undefined", "at f()");
        CrashBridge.putUserData("level", "12");

        assertEquals(Arrays.asList("putUserData game_version=1.2.3", "putUserData game_version=beta",
                "setSceneTag 7", "reportException 2 TypeError x is undefined | at f() | {}",
                "putUserData level=12"), recorder.calls);
    }

    @Test
    public void bridgeTestCrashesRunOnlyInDebug() {
        // With debug off, none of the three test crashes reaches the implementation; only
        // testCppCrash leaves a log line saying it was ignored.
        CrashBridge.testCrash();
        CrashBridge.testNativeCrash();
        CrashBridge.testCppCrash(CrashBridge.CRASH_TYPE_SEGV);
        assertTrue(recorder.calls.isEmpty());
        assertTrue(AppTest.logs("CrashReporter").contains("testCppCrash ignored: debug mode is off"));

        // With debug on, the Java and native test crashes reach the recorder. The C++ one needs
        // the native library, which is not loaded in a JVM test, so it only logs a failure.
        AppTest.setStatic(CrashReporter.class, "sDebug", true);
        CrashBridge.testCrash();
        CrashBridge.testNativeCrash();
        CrashBridge.testCppCrash(CrashBridge.CRASH_TYPE_ABORT);

        assertEquals(Arrays.asList("testCrash", "testNativeCrash"), recorder.calls);
        assertTrue(AppTest.logs("CrashReporter").contains("testCppCrash failed: libcocos2djs.so not loaded yet"));
    }

    @Test
    public void jsExceptionReportedOncePerLocationAndMessage() {
        // Reports are unique per location and message: the second call differs only in its stack
        // and is dropped. A different location with the same message is reported, and its null
        // stack leaves an empty text after the newline. A null location and empty message still
        // report once, with "unknown js exception", an empty stack field and an empty js_location.
        CrashReportJniBridge.reportJsException("main.js:10", "TypeError: x", "f@main.js:10");
        CrashReportJniBridge.reportJsException("main.js:10", "TypeError: x", "other stack");
        CrashReportJniBridge.reportJsException("boot.js:2", "TypeError: x", null);
        CrashReportJniBridge.reportJsException(null, "", null);

        assertEquals(Arrays.asList(
                "reportException 2 JsUncaughtException TypeError: x | at main.js:10\nf@main.js:10"
                        + " | {js_location=main.js:10}",
                "reportException 2 JsUncaughtException TypeError: x | at boot.js:2\n | {js_location=boot.js:2}",
                "reportException 2 JsUncaughtException unknown js exception |  | {js_location=}"),
                recorder.calls);
    }

    @Test
    public void jsExceptionsStopAtTwentyPerProcess() {
        // Twenty-five distinct locations would all pass the dedupe, so only the per-process
        // counter can hold the reports to 20.
        for (int i = 0; i < 25; i++) {
            CrashReportJniBridge.reportJsException("main.js:" + i, "err", "");
        }
        assertEquals(20, recorder.calls.size());
    }
}
