package org.cocos2dx.javascript.service.crash;

import static android.app.ApplicationExitInfo.REASON_ANR;
import static android.app.ApplicationExitInfo.REASON_CRASH;
import static android.app.ApplicationExitInfo.REASON_CRASH_NATIVE;
import static android.app.ApplicationExitInfo.REASON_EXIT_SELF;
import static android.app.ApplicationExitInfo.REASON_LOW_MEMORY;
import static android.app.ApplicationExitInfo.REASON_USER_REQUESTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import testsupport.AppTest;
import testsupport.RecordingCrashReporter;

@RunWith(RobolectricTestRunner.class)
public class ExitInfoReporterTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        awaitScans(); // the app's own start may still be scanning
        prefs = app.getSharedPreferences("crash_exit_info", Context.MODE_PRIVATE);
    }

    private static void awaitScans() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("ExitInfoReporter".equals(thread.getName())) {
                thread.join(5000);
            }
        }
    }

    private ApplicationExitInfoBuilder exit(int reason, long timestamp) {
        return ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
                .setReason(reason).setTimestamp(timestamp);
    }

    /** The system lists the newest exit first: each added record goes in front. */
    private void add(ApplicationExitInfoBuilder builder) {
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(builder.build());
    }

    private long mark() {
        return prefs.getLong("last_reported_timestamp", 0L);
    }

    /** "type name" of each report. */
    private static List<String> reports(RecordingCrashReporter recorder) {
        return recorder.calls.stream().map(c -> c.split(" ")[1] + " " + c.split(" ")[2]).collect(Collectors.toList());
    }

    @Test
    public void initReportsLastAbnormalExitThroughConfiguredReporter() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(CrashConfig.META_IMPL, RecordingCrashReporter.class.getName());
        add(exit(REASON_ANR, 1000L).setDescription("Input dispatching timed out").setPss(204800L)
                .setTraceInputStream(new ByteArrayInputStream("\"main\" prio=5".getBytes(StandardCharsets.UTF_8))));
        AppTest.setStatic(CrashReporter.class, "sInitialized", false);

        assertTrue(CrashReporter.init(app));
        awaitScans();

        Field impl = CrashReporter.class.getDeclaredField("sImpl");
        impl.setAccessible(true);
        List<String> calls = ((RecordingCrashReporter) impl.get(null)).calls;
        assertEquals(1, calls.size());
        String call = calls.get(0);
        assertTrue(call, call.startsWith("reportException 1 ProcessExit:ANR Input dispatching timed out"
                + " | Process exited abnormally: ANR\n"));
        assertTrue(call, call.contains("---- system trace (truncated) ----\n\"main\" prio=5 | "));
        assertTrue(call, call.contains("exit_reason=ANR") && call.contains("exit_pss_mb=200"));
        assertEquals(1000L, mark());
    }

    @Test
    public void onlyNewAbnormalExitsAreReportedAndOnlyOneOnFirstScan() throws Exception {
        RecordingCrashReporter recorder = RecordingCrashReporter.install();
        add(exit(REASON_LOW_MEMORY, 200L));
        add(exit(REASON_CRASH, 300L));
        add(exit(REASON_EXIT_SELF, 400L));
        add(exit(REASON_USER_REQUESTED, 500L));

        ExitInfoReporter.reportLastExit(app);
        awaitScans();

        assertEquals(Arrays.asList("1 ProcessExit:CRASH"), reports(recorder));
        assertEquals(500L, mark());

        recorder.calls.clear();
        add(exit(REASON_LOW_MEMORY, 600L));
        add(exit(REASON_EXIT_SELF, 650L));
        add(exit(REASON_ANR, 680L));
        add(exit(REASON_CRASH_NATIVE, 700L));

        ExitInfoReporter.reportLastExit(app);
        awaitScans();

        assertEquals(Arrays.asList("3 ProcessExit:CRASH_NATIVE", "1 ProcessExit:ANR", "3 ProcessExit:LOW_MEMORY"),
                reports(recorder));
        assertEquals(700L, mark());
    }
}
