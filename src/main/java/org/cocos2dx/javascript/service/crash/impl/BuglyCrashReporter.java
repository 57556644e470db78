/*
 * Adapts the crash-reporting interface to Bugly's static CrashReport and BuglyLog calls. init must
 * run first: it stores the Context that every later user, device and channel setter hands to
 * CrashReport, and builds a UserStrategy from CrashConfig before starting Bugly. Log and report
 * calls forward directly. The int category in reportException is translated through toCategory
 * before posting.
 */
package org.cocos2dx.javascript.service.crash.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

import org.cocos2dx.javascript.service.crash.CrashConfig;
import org.cocos2dx.javascript.service.crash.ICrashReporter;

public class BuglyCrashReporter implements ICrashReporter {
    /**
     * Category codes handed to CrashReport.postException; toCategory returns only one of these
     * three.
     */
    private static final int CATEGORY_JAVA_CATCH = 1;
    private static final int CATEGORY_NATIVE = 2;
    private static final int CATEGORY_SCRIPT = 8;

    // 2 = script error, 3 = native error, anything else = caught Java exception
    private static int toCategory(int category) {
        // For example, TYPE_NATIVE becomes CATEGORY_NATIVE (2). An unrecognised value such as 0
        // falls to default and is posted as CATEGORY_JAVA_CATCH (1).
        switch (category) {
            case TYPE_SCRIPT: return CATEGORY_SCRIPT;
            case TYPE_NATIVE: return CATEGORY_NATIVE;
            default: return CATEGORY_JAVA_CATCH;
        }
    }

    /**
     * Set only by init, so setters called before init pass null to CrashReport.
     */
    private Context context;

    @Override
    public boolean init(Context context, CrashConfig config) {
        this.context = context;
        // Uses the same debug flag that is passed to initCrashReport below, so development-device
        // marking and debug mode stay in step.
        CrashReport.setIsDevelopmentDevice(context, config.isDebug());

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppPackageName(config.getPackageName());
        // A null or empty version or channel is skipped, leaving the strategy's own value rather
        // than overwriting it with a blank.
        if (!TextUtils.isEmpty(config.getAppVersion())) {
            strategy.setAppVersion(config.getAppVersion());
        }
        if (!TextUtils.isEmpty(config.getChannel())) {
            strategy.setAppChannel(config.getChannel());
        }
        // Upload from this process, native crash monitoring and ANR monitoring are switched on
        // regardless of config.
        strategy.setUploadProcess(true);
        strategy.setEnableNativeCrashMonitor(true);
        strategy.setEnableANRCrashMonitor(true);

        CrashReport.initCrashReport(context, config.getAppId(), config.isDebug(), strategy);
        // Always returns true; nothing here checks whether initCrashReport succeeded.
        return true;
    }

    @Override
    public void log(int level, String tag, String msg) {
        // Maps android.util.Log priorities onto BuglyLog. INFO and any other level, for example
        // Log.ASSERT, go to BuglyLog.i.
        switch (level) {
            case Log.VERBOSE: BuglyLog.v(tag, msg); break;
            case Log.DEBUG: BuglyLog.d(tag, msg); break;
            case Log.WARN: BuglyLog.w(tag, msg); break;
            case Log.ERROR: BuglyLog.e(tag, msg); break;
            case Log.INFO:
            default: BuglyLog.i(tag, msg); break;
        }
    }

    @Override
    public void setUserId(String id) {
        CrashReport.setUserId(context, id);
    }

    @Override
    public void putUserData(String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    @Override
    public void removeUserData(String key) {
        CrashReport.removeUserData(context, key);
    }

    @Override
    public void setDeviceId(String deviceId) {
        CrashReport.setDeviceId(context, deviceId);
    }

    @Override
    public void setDeviceModel(String model) {
        CrashReport.setDeviceModel(context, model);
    }

    @Override
    public void setChannel(String channel) {
        CrashReport.setAppChannel(context, channel);
    }

    @Override
    public void setSceneTag(int tag) {
        CrashReport.setUserSceneTag(context, tag);
    }

    @Override
    public void reportException(int category, String name, String reason, String stackTrace, Map<String, String> extras) {
        CrashReport.postException(toCategory(category), name, reason, stackTrace, extras);
    }

    @Override
    public void reportException(Throwable t) {
        // Posts a Throwable the app has already caught, so execution continues after reporting.
        CrashReport.postCatchedException(t);
    }

    @Override
    public void testCrash() {
        // Deliberately crashes the app through Bugly's test hook, so call it only when a crash is
        // wanted.
        CrashReport.testJavaCrash();
    }

    @Override
    public void testNativeCrash() {
        CrashReport.testNativeCrash();
    }
}
