/*
 * Reads the process exits that Android 11+ records for this package on a low-priority background
 * thread, drops normal exits, and turns each abnormal one into a CrashReporter.reportException
 * call with a text body and a map of extra fields. A timestamp kept in SharedPreferences marks the
 * newest exit already seen, so an exit is not reported again on later launches. reportLastExit is
 * the entry point, and CrashReporter.init calls it only after the real implementation is
 * installed, so these reports reach that implementation rather than the no-op one.
 */
package org.cocos2dx.javascript.service.crash;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 读取系统记录的历史进程退出原因（Android 11+），把异常退出通过 {@link CrashReporter} 上报。
 */
public final class ExitInfoReporter
{

    /**
     * Stores the largest exit timestamp processed so far, in the milliseconds used by
     * ApplicationExitInfo.getTimestamp.
     */
    private static final String KEY_LAST_TS = "last_reported_timestamp";
    /**
     * Upper bound on the records requested from the system per scan.
     */
    private static final int MAX_FETCH = 10;
    /**
     * Caps how many exits one scan reports, even if more are new and abnormal.
     */
    private static final int MAX_REPORT_PER_LAUNCH = 5;
    /**
     * Longest system trace, in bytes, that is appended to a report.
     */
    private static final int MAX_TRACE_BYTES = 4096;
    private static final String PREF_NAME = "crash_exit_info";
    private static final String TAG = "CrashReporter";

    private ExitInfoReporter()
    {
    }

    /**
     * Signal, low-memory and native-crash exits are tagged TYPE_NATIVE; every other reason,
     * including CRASH and ANR, is tagged TYPE_JAVA_CATCH.
     */
    private static int exceptionType(int reason)
    {
        switch (reason)
        {
            case ApplicationExitInfo.REASON_SIGNALED:
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return ICrashReporter.TYPE_NATIVE;
            default:
                return ICrashReporter.TYPE_JAVA_CATCH;
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void collectAndReport(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return;
        String pkg = context.getPackageName();
        // A pid of 0 asks for exits of every process of the package, limited to MAX_FETCH records.
        List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(pkg, 0, MAX_FETCH);
        if (list == null || list.isEmpty())
            return;

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastReported = sp.getLong(KEY_LAST_TS, 0L);
        // A stored 0 means no scan has recorded a timestamp yet.
        boolean firstLaunch = lastReported == 0L;

        int reported = 0;
        // maxTs starts at the stored value, so the saved mark never moves backwards.
        long maxTs = lastReported;

        for (ApplicationExitInfo info : list)
        {
            // The mark advances before the filters, so old and normal exits also move it forward.
            // Because the loop can break early, it covers only the records visited before the
            // break.
            long ts = info.getTimestamp();
            if (ts > maxTs)
                maxTs = ts;

            // Exits at or before the saved mark were handled by an earlier scan.
            if (ts <= lastReported)
                continue;
            if (!isAbnormal(info.getReason()))
                continue;

            report(info);

            // The counter is increased before the comparison, so the fifth report ends the loop.
            if (++reported >= MAX_REPORT_PER_LAUNCH)
                break;

            // 尚无上报记录时只上报一条
            if (firstLaunch)
                break;
        }

        if (maxTs > lastReported)
        {
            // apply writes asynchronously, so the mark is saved even though this runs off the main
            // thread and nothing waits for it.
            sp.edit().putLong(KEY_LAST_TS, maxTs).apply();
        }

        if (reported > 0)
        {
            Log.i(TAG, "ExitInfoReporter: reported " + reported + " abnormal exit(s)");
        }
    }

    /**
     * Formats in the default time zone, with Locale.US to keep the digits ASCII. If formatting
     * throws, the raw milliseconds are returned instead.
     */
    private static String formatTime(long ts)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return sdf.format(new Date(ts));
        }
        catch (Throwable ignored)
        {
            return String.valueOf(ts);
        }
    }

    /**
     * Eight reasons count as abnormal. Others, such as EXIT_SELF, USER_REQUESTED or
     * PERMISSION_CHANGE, are skipped and only advance the timestamp mark.
     */
    private static boolean isAbnormal(int reason)
    {
        switch (reason)
        {
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
            case ApplicationExitInfo.REASON_SIGNALED:
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return true;
            default:
                return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static String readTrace(ApplicationExitInfo info)
    {
        // Returns null when there is no trace stream, when nothing was read, or when any read
        // fails.
        InputStream is = null;
        try
        {
            is = info.getTraceInputStream();
            if (is == null)
                return null;
            byte[] buf = new byte[MAX_TRACE_BYTES];
            int read = 0;
            // read can return fewer bytes than asked, so the loop keeps filling the buffer until
            // it holds 4096 bytes or the stream ends.
            while (read < MAX_TRACE_BYTES)
            {
                int n = is.read(buf, read, buf.length - read);
                if (n <= 0)
                    break;
                read += n;
            }
            // Because of the byte cut, the last multi-byte UTF-8 character may be split.
            return read > 0 ? new String(buf, 0, read, "UTF-8") : null;
        }
        catch (Throwable t)
        {
            return null;
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Throwable ignored)
            {
                // ignore
            }
        }
    }

    /**
     * Maps a reason code to a label. Codes not listed become "REASON_" plus the number, so 99
     * gives "REASON_99".
     */
    private static String reasonName(int reason)
    {
        switch (reason)
        {
            case ApplicationExitInfo.REASON_UNKNOWN:
                return "UNKNOWN";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "EXIT_SELF";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "SIGNALED";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_CRASH:
                return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_ANR:
                return "ANR";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_USER_REQUESTED:
                return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED:
                return "USER_STOPPED";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_OTHER:
                return "OTHER";
            case ApplicationExitInfo.REASON_FREEZER:
                return "FREEZER";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                return "PACKAGE_STATE_CHANGE";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                return "PACKAGE_UPDATED";
            default:
                return "REASON_" + reason;
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    private static void report(ApplicationExitInfo info)
    {
        int reason = info.getReason();
        String reasonName = reasonName(reason);

        Map<String, String> extra = new HashMap<String, String>();
        extra.put("exit_reason", reasonName);
        extra.put("exit_status", String.valueOf(info.getStatus()));
        extra.put("exit_importance", String.valueOf(info.getImportance()));
        // getPss and getRss are in kB, and integer division gives whole MB, so 153600 kB becomes
        // "150".
        extra.put("exit_pss_mb", String.valueOf(info.getPss() / 1024L));
        extra.put("exit_rss_mb", String.valueOf(info.getRss() / 1024L));
        extra.put("exit_time", formatTime(info.getTimestamp()));
        // String.valueOf turns a null process name into the text "null" rather than leaving the
        // map value null.
        extra.put("exit_process", String.valueOf(info.getProcessName()));

        String desc = info.getDescription();
        StringBuilder sb = new StringBuilder();
        sb.append("Process exited abnormally: ").append(reasonName).append('\n');
        sb.append("  description : ").append(desc == null ? "(none)" : desc).append('\n');
        sb.append("  process     : ").append(info.getProcessName()).append('\n');
        sb.append("  time        : ").append(formatTime(info.getTimestamp())).append('\n');
        sb.append("  pss / rss   : ").append(info.getPss() / 1024L).append("MB / ")
                .append(info.getRss() / 1024L).append("MB\n");
        sb.append("  importance  : ").append(info.getImportance()).append('\n');

        // The trace goes last in the text body, after the summary lines, and is omitted when
        // readTrace returns null.
        String trace = readTrace(info);
        if (trace != null)
        {
            sb.append("---- system trace (truncated) ----\n").append(trace);
        }

        // For example, an ANR with no description is sent with name "ProcessExit:ANR", reason
        // "ANR" and type TYPE_JAVA_CATCH.
        CrashReporter.reportException(
                exceptionType(reason),
                "ProcessExit:" + reasonName,
                desc != null ? desc : reasonName,
                sb.toString(),
                extra);
    }

    // ==================== 对外入口 ====================

    /**
     * 扫描并上报历史进程退出原因，过滤后只上报异常退出（ANR / 崩溃 / 低内存等）。
     * <p>须在 {@link CrashReporter#init(Context)} 成功后调用，确保
     * {@link CrashReporter#reportException(int, String, String, String, Map)}
     * 可用。内部使用独立线程采集，不阻塞调用方。</p>
     */
    public static void reportLastExit(final Context context)
    {
        // getHistoricalProcessExitReasons exists only from API 30 (R), so older devices do
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || context == null)
        {
            return;
        }
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Any failure, including a null ActivityManager result path or a preferences
                    // error, is caught here, so it only produces a log line and the thread ends
                    // quietly.
                    collectAndReport(context.getApplicationContext());
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "reportLastExit failed", e);
                }
            }
        }, "ExitInfoReporter");
        // Minimum priority keeps the scan and the trace reads from competing with startup work.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
