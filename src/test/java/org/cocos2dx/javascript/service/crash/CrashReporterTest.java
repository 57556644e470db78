/*
 * Tests the CrashReporter facade directly: how it filters empty input and fills defaults, how it
 * contains exceptions thrown by the implementation, how a debug test crash still reaches its
 * caller, and the category mapping inside BuglyCrashReporter. A dynamic proxy stands in as an
 * implementation that fails on every call. Debug is a static flag, so tearDown switches it off
 * after every test.
 */
package org.cocos2dx.javascript.service.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.CrashBridge;
import org.cocos2dx.javascript.service.crash.impl.BuglyCrashReporter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppTest;
import testsupport.RecordingCrashReporter;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /** Other classes of the run start from debug off. */
    @After
    public void tearDown() {
        AppTest.setStatic(CrashReporter.class, "sDebug", false);
    }

    @Test
    public void facadeDropsEmptyInputsAndFillsDefaults() {
        // Only three calls survive. A WARN (5) log with an empty tag gets the tag "CrashReporter".
        // A null user-data value becomes empty. A type 1 exception with a null name becomes
        // "UnknownError" with empty parts. Empty messages, keys and ids, null channel and model,
        // and a null Throwable are all dropped.
        RecordingCrashReporter recorder = RecordingCrashReporter.install();

        CrashReporter.log(Log.INFO, "T", "");
        CrashReporter.log(Log.INFO, "T", null);
        CrashReporter.log(Log.WARN, "", "m");
        CrashReporter.putUserData("", "v");
        CrashReporter.putUserData(null, "v");
        CrashReporter.putUserData("k", null);
        CrashReporter.removeUserData("");
        CrashReporter.setUserId("");
        CrashReporter.setChannel(null);
        CrashReporter.setDeviceId("");
        CrashReporter.setDeviceModel(null);
        CrashReporter.reportException(ICrashReporter.TYPE_JAVA_CATCH, null, null, null, null);
        CrashReporter.reportException((Throwable) null);

        assertEquals(Arrays.asList("log 5 CrashReporter m", "putUserData k=",
                "reportException 1 UnknownError  |  | {}"), recorder.calls);
        assertTrue(recorder.throwables.isEmpty());
    }

    /** Debug on, and an implementation whose every call throws IllegalStateException(method name). */
    private static void installFailingReporterInDebug() {
        // Every interface method throws IllegalStateException carrying its own name, so a test can
        // tell which call escaped.
        ICrashReporter failing = (ICrashReporter) Proxy.newProxyInstance(ICrashReporter.class.getClassLoader(),
                new Class<?>[] {ICrashReporter.class}, (proxy, method, args) -> {
                    throw new IllegalStateException(method.getName());
                });
        AppTest.setStatic(CrashReporter.class, "sImpl", failing);
        AppTest.setStatic(CrashReporter.class, "sDebug", true);
    }

    @Test
    public void facadeContainsImplementationErrors() {
        installFailingReporterInDebug();

        CrashReporter.log(Log.INFO, "T", "m");
        CrashReporter.putUserData("k", "v");
        CrashReporter.removeUserData("k");
        CrashReporter.reportException(ICrashReporter.TYPE_SCRIPT, "n", "r", "s");
        CrashReporter.reportException(new RuntimeException("x"));
        CrashReporter.setChannel("c");
        CrashReporter.setDeviceId("d");
        CrashReporter.setDeviceModel("m");
        CrashReporter.setSceneTag(1);
        CrashReporter.setUserId("u");
        CrashReporter.testNativeCrash();

        // Each failure is logged as "<method> failed" in call order, and the test continues; both
        // reportException overloads log the same text.
        assertEquals(Arrays.asList("log failed", "putUserData failed", "removeUserData failed",
                "reportException failed", "reportException failed", "setChannel failed", "setDeviceId failed",
                "setDeviceModel failed", "setSceneTag failed", "setUserId failed", "testNativeCrash failed"),
                AppTest.logs("CrashReporter").stream().filter(m -> m.endsWith(" failed")).collect(Collectors.toList()));
    }

    @Test
    public void debugTestCrashLetsTheImplementationCrashReachTheJsCaller() {
        installFailingReporterInDebug();

        // Unlike testNativeCrash above, testCrash through CrashBridge is not contained, so the
        // implementation's exception reaches the caller with its method name.
        IllegalStateException crash = assertThrows(IllegalStateException.class, CrashBridge::testCrash);

        assertEquals("testCrash", crash.getMessage());
    }

    @Test
    public void buglyCategoryMapsScriptAndNativeAndDefaultsToJava() throws Exception {
        // toCategory is private and static, hence setAccessible and invoke with a null target.
        Method toCategory = BuglyCrashReporter.class.getDeclaredMethod("toCategory", int.class);
        toCategory.setAccessible(true);
        // Codes 2 and 3 map to 8 and 2; code 1, as well as 0 and 99 that are not handled, map to
        // 1.
        int[][] codeToCategory = {{2, 8}, {3, 2}, {1, 1}, {0, 1}, {99, 1}};
        for (int[] pair : codeToCategory) {
            assertEquals("code " + pair[0], pair[1], (int) toCategory.invoke(null, pair[0]));
        }
    }
}
