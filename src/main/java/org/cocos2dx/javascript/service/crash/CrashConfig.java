/*
 * Reads crash-reporting settings from the app's manifest meta-data and package info into a value
 * object whose fields are set only inside fromManifest. fromManifest starts from defaults, records
 * the package name, then fills appId, channel, the debug flag and the implementation class name
 * from meta-data, and finally the version name. Each lookup sits in its own catch, so a failure
 * leaves that part at its default instead of throwing. CrashReporter.init then uses isValid to
 * decide whether to load the class named by getImplClassName.
 */
package org.cocos2dx.javascript.service.crash;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 崩溃埋点配置对象。
 * <p>
 * 各字段均从 AndroidManifest.xml 的 meta-data 读取。
 * 读取失败时仍返回可用的空对象（字段为默认值），调用方据此决定是否继续初始化。
 * </p>
 *
 * <pre>
 * &lt;meta-data android:name="CRASH_REPORT_APPID" android:value="xxxx"/&gt;
 * &lt;meta-data android:name="CRASH_REPORT_CHANNEL" android:value="google"/&gt;
 * &lt;meta-data android:name="CRASH_REPORT_DEBUG" android:value="true"/&gt;
 * &lt;!--
 *   CRASH_REPORT_IMPL 控制使用哪个上报实现类（FQCN），默认 BuglyCrashReporter。
 * --&gt;
 * &lt;meta-data android:name="CRASH_REPORT_IMPL"
 *            android:value="org.cocos2dx.javascript.service.crash.impl.BuglyCrashReporter"/&gt;
 * </pre>
 */
public final class CrashConfig
{
    /**
     * Meta-data keys looked up by fromManifest; CrashReporter.init also quotes META_APPID in its
     * error log when the app id is missing.
     */
    public static final String META_APPID = "CRASH_REPORT_APPID";

    public static final String META_CHANNEL = "CRASH_REPORT_CHANNEL";

    public static final String META_DEBUG = "CRASH_REPORT_DEBUG";

    public static final String META_IMPL = "CRASH_REPORT_IMPL";

    /** 未配置 CRASH_REPORT_IMPL 时的默认实现（Bugly）。 */
    public static final String DEFAULT_IMPL = "org.cocos2dx.javascript.service.crash.impl.BuglyCrashReporter";

    /**
     * Defaults are empty strings and false, so the getters never return null even when nothing
     * could be read.
     */
    private String appId = "";
    private String channel = "";
    private String appVersion = "";
    private String packageName = "";
    private boolean debug = false;
    /** 真正要实例化的上报实现类全名。默认 Bugly 实现，可通过 CRASH_REPORT_IMPL 覆盖。 */
    private String implClassName = DEFAULT_IMPL;

    /**
     * Meta-data values can arrive as a Boolean or as other types. A Boolean is returned as is;
     * anything else is trimmed and compared to "true" ignoring case, so " TRUE " gives true, while
     * null, "1" or "yes" give false.
     */
    private static boolean parseBoolean(Object value)
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        return value != null && "true".equalsIgnoreCase(String.valueOf(value).trim());
    }

    public String getAppId()
    {
        return appId;
    }

    public String getAppVersion()
    {
        return appVersion;
    }

    public String getChannel()
    {
        return channel;
    }

    public String getImplClassName()
    {
        return implClassName;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Only appId is checked; channel, version and implementation class may be empty or default and
     * the config still counts as valid.
     */
    public boolean isValid()
    {
        return !TextUtils.isEmpty(appId);
    }

    @Override
    public String toString()
    {
        return "CrashConfig{appId='" + appId + "', channel='" + channel
                + "', appVersion='" + appVersion + "', debug=" + debug
                + ", impl='" + implClassName + "'}";
    }

    /**
     * 从 AndroidManifest.xml 读取配置。
     */
    @SuppressWarnings("deprecation")
    public static CrashConfig fromManifest(Context context)
    {
        // A default instance is returned even for a null context, so callers always get an object
        // and isValid reports false.
        CrashConfig config = new CrashConfig();
        if (context == null)
            return config;

        PackageManager pm = context.getPackageManager();
        config.packageName = context.getPackageName();

        try
        {
            // Without GET_META_DATA, metaData would not be filled, and every setting would stay at
            // its default.
            ApplicationInfo info = pm.getApplicationInfo(config.packageName,
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null)
            {
                // trimToEmpty turns non-string values into text, so a numeric id stored as an
                // Integer 12345 becomes "12345".
                config.appId = trimToEmpty(meta.get(META_APPID));
                config.channel = trimToEmpty(meta.get(META_CHANNEL));
                config.debug = parseBoolean(meta.get(META_DEBUG));

                String implName = trimToEmpty(meta.get(META_IMPL));
                // A missing or blank CRASH_REPORT_IMPL keeps DEFAULT_IMPL rather than clearing it.
                if (!TextUtils.isEmpty(implName))
                    config.implClassName = implName;
            }
        }
        catch (Throwable ignored)
        {
            // ignore
        }

        // The version lookup has its own try, so a failed meta-data read still lets the version be
        // filled, and the reverse.
        try
        {
            PackageInfo packageInfo = pm.getPackageInfo(config.packageName, 0);
            config.appVersion = packageInfo.versionName == null ? "" : packageInfo.versionName;
        }
        catch (Throwable ignored)
        {
            // ignore
        }

        return config;
    }

    /**
     * Null becomes "" and anything else becomes its trimmed String.valueOf text.
     */
    private static String trimToEmpty(Object value)
    {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
