/*
 * Static methods for script code that forward logs, user and role fields, game version, scene tags
 * and script exceptions to CrashReporter, converting inputs first where needed. A JSON user string
 * is split into a user id and selected role fields, and version strings lose leading non-digits.
 * The native test crash runs only in debug mode.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.cocos2dx.javascript.service.crash.CrashReporter;
import org.cocos2dx.javascript.service.crash.ICrashReporter;
import org.json.JSONObject;

/**
 * JS 侧调用的崩溃上报桥接。
 * 所有方法都是对 org.cocos2dx.javascript.service.crash.CrashReporter 的静态转发，方便 jsb 侧直接调用：
 *   - log(level, tag, msg)
 *   - setUserInfo(jsonStr)
 *   - setGameVersion(version)
 *   - setSceneTag(tag)
 *   - reportException(type, reason, stack)
 *   - putUserData(key, value)
 *   - testCrash() / testNativeCrash() / testCppCrash(crashType)
 */
public class CrashBridge {

    private static final String TAG = "CrashReporter";

    // 供 testCppCrash(int) 使用的 native 崩溃类型
    public static final int CRASH_TYPE_SEGV       = 1;
    public static final int CRASH_TYPE_CPP_THROW  = 2;
    public static final int CRASH_TYPE_ABORT      = 3;

    /**
     * Only these keys are copied from the setUserInfo JSON into user data; other keys are ignored.
     */
    private static final String[] ROLE_KEYS = {
            "uid", "role_id", "role_name", "role_level",
            "server_id", "server_name", "vip_level", "channel"
    };

    /**
     * @param cppType 取值见 {@link #CRASH_TYPE_SEGV} / {@link #CRASH_TYPE_CPP_THROW} / {@link #CRASH_TYPE_ABORT}
     *                native 库未加载时抛 UnsatisfiedLinkError。
     */
    public static native void nativeTriggerCrash(int cppType);

    public static void log(String level, String tag, String msg) {
        CrashReporter.log(toLevelInt(level), tag, msg);
    }

    public static void setUserInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // uid wins; when it is missing or empty, role_id is used, and if both are absent an
            // empty id is still set.
            String uid = obj.optString("uid", "");
            if (uid.length() == 0) {
                uid = obj.optString("role_id", "");
            }
            CrashReporter.setUserId(uid);
            for (String key : ROLE_KEYS) {
                // has() is checked so that absent keys are skipped rather than written as empty
                // strings.
                if (obj.has(key)) {
                    CrashReporter.putUserData(key, obj.optString(key, ""));
                }
            }
        } catch (Exception e) {
            // Input that fails to parse lands here, so neither the user id nor any role field is
            // set for that call.
            e.printStackTrace();
        }
    }

    public static void setGameVersion(String version) {
        if (version == null || version.length() == 0) return;
        // Strips leading non-digits, so "v1.2.3" becomes "1.2.3"; "beta" strips to empty, so the
        // original "beta" is stored instead.
        String purified = version.replaceFirst("^[^0-9]*", "");
        CrashReporter.putUserData("game_version", purified.length() == 0 ? version : purified);
    }

    public static void setSceneTag(int tag) {
        CrashReporter.setSceneTag(tag);
    }

    public static void reportException(String type, String reason, String stack) {
        CrashReporter.reportException(ICrashReporter.TYPE_SCRIPT, type, reason, stack);
    }

    public static void putUserData(String k, String v) {
        CrashReporter.putUserData(k, v);
    }

    public static void testCrash() {
        CrashReporter.testCrash();
    }

    public static void testNativeCrash() {
        CrashReporter.testNativeCrash();
    }

    public static void testCppCrash(int crashType) {
        // Deliberate native crashes are refused outside debug mode and only log a warning.
        if (!CrashReporter.isDebug()) {
            Log.w(TAG, "testCppCrash ignored: debug mode is off");
            return;
        }
        try {
            Log.w(TAG, "testCppCrash: triggering native crash, type=" + crashType);
            nativeTriggerCrash(crashType);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "testCppCrash failed: libcocos2djs.so not loaded yet", e);
        }
    }

    private static int toLevelInt(String level) {
        // Matches single letters case-insensitively; null, "i" and any longer name such as "warn"
        // fall back to INFO.
        if (level == null) return Log.INFO;
        if ("v".equalsIgnoreCase(level)) return Log.VERBOSE;
        if ("d".equalsIgnoreCase(level)) return Log.DEBUG;
        if ("w".equalsIgnoreCase(level)) return Log.WARN;
        if ("e".equalsIgnoreCase(level)) return Log.ERROR;
        return Log.INFO;
    }
}
