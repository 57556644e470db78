/*
 * Forwards script exceptions to CrashReporter as script-type reports, dropping repeats of the same
 * location and message and capping accepted reports per process at MAX_REPORT_COUNT. Both checks
 * share static state guarded by the class lock, and any failure is caught and printed, so the
 * caller never sees it.
 */
package org.cocos2dx.javascript;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.javascript.service.crash.CrashReporter;
import org.cocos2dx.javascript.service.crash.ICrashReporter;

/**
 * JS 层异常上报桥：将 JS 层异常转交 CrashReporter 上报。
 *
 * 在本类内做客户端侧的两层限流：
 *   - 相同 (location + message) 仅发 1 次
 *   - 每个进程最多 20 条
 */

public class CrashReportJniBridge {

    private static final int MAX_REPORT_COUNT = 20;

    private static final Set<String> sReported  = new HashSet<String>();
    /**
     * Counts accepted reports, not attempts, and never decreases, so once it reaches the cap every
     * later report is dropped.
     */
    private static       int         sReportCount = 0;

    private static String buildStack(String location, String message) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(location)) sb.append("at ").append(location).append("\n");
        if (!TextUtils.isEmpty(message))  sb.append(message);
        return sb.toString();
    }

    public static void reportJsException(String location, String message, String stack) {
        try {
            if (TextUtils.isEmpty(message)) message = "unknown js exception";
            // A null location becomes the text "null" in the key, so "null|msg" is deduplicated
            // like any other key.
            String key = location + "|" + message;
            synchronized (CrashReportJniBridge.class) {
                if (sReportCount >= MAX_REPORT_COUNT) return;  // 进程内总量兜底
                if (sReported.contains(key)) return;
                sReported.add(key);
                sReportCount++;
            }
            Map<String, String> userData = new HashMap<String, String>();
            userData.put("js_location", location == null ? "" : location);
            CrashReporter.reportException(ICrashReporter.TYPE_SCRIPT,
                                          "JsUncaughtException",
                                          message,
                                          buildStack(location, stack),
                                          userData);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
