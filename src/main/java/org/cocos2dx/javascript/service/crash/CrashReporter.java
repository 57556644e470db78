package org.cocos2dx.javascript.service.crash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 崩溃 / 异常统一上报入口（门面）。
 *
 * <p>本类自身【不直接依赖】任何具体的三方 SDK（Bugly 等）。
 * 所有公开方法只是把调用转发给一个 {@link ICrashReporter} 实例，
 * 该实例的具体实现类由 AndroidManifest.xml 的 {@code CRASH_REPORT_IMPL}
 * meta-data 在运行时反射创建。未配置时默认使用内置的 Bugly 实现：
 * <pre>
 * &lt;meta-data android:name="CRASH_REPORT_IMPL"
 *            android:value="org.cocos2dx.javascript.service.crash.impl.BuglyCrashReporter"/&gt;
 * </pre>
 * </p>
 *
 * <h3>初始化</h3>
 * <pre>
 *   // 调用一次即可，init 内部使用 sInitialized 守护，重复调用无副作用。
 *   CrashReporter.init(context);
 * </pre>
 *
 * <h3>异常类型常量（传给 {@link #reportException(int, String, String, String)} 的 type 参数）</h3>
 * <ul>
 *   <li>{@link ICrashReporter#TYPE_JAVA_CATCH} —— Java 层 catch 的异常</li>
 *   <li>{@link ICrashReporter#TYPE_SCRIPT}     —— 脚本 / 前端报错</li>
 *   <li>{@link ICrashReporter#TYPE_NATIVE}     —— Native (JNI) 引起的异常</li>
 * </ul>
 */
public final class CrashReporter
{
    /**
     * The state fields below are written only inside synchronized init() and fallback(), and the
     * public methods read them without a lock.
     */
    private static final String TAG = "CrashReporter";
    /** 当前持有的单例服务实现，未初始化或不可用时为 NoOp。 */
    private static volatile ICrashReporter sImpl = new NoOpCrashReporter();

    /** init() 是否已被调用过（即使失败也会置 true，避免重复初始化）。 */
    private static volatile boolean sInitialized = false;
    /** 当前单例是否可正常使用（已成功初始化且未降级为 NoOp）。 */
    private static volatile boolean sAvailable = false;
    /** 调试模式总开关（来自 Manifest 的 CRASH_REPORT_DEBUG）。 */
    private static volatile boolean sDebug = false;

    private CrashReporter()
    {
    }

    // ==================== 内部工具方法 ====================
    private static String currentProcessName()
    {
        BufferedReader reader = null;
        try
        {
            // cmdline holds the NUL-terminated process name. trim() strips the trailing NUL bytes
            // because they are below U+0020, so "pkg\0" compares equal to "pkg".
            reader = new BufferedReader(new FileReader("/proc/" + android.os.Process.myPid() + "/cmdline"));
            String line = reader.readLine();
            return line == null ? null : line.trim();
        }
        catch (Throwable ignored)
        {
            // A null here makes isMainProcess treat the process as the main one.
            return null;
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Throwable ignored)
            {
                // ignore
            }
        }
    }

    /**
     * 兜底降级：用 NoOp 实现完成初始化，保证后续调用不会 NPE。
     */
    private static void fallback(Context context, CrashConfig config)
    {
        // Called only from init(). The NoOp still receives the config, so its debug logging
        // follows CRASH_REPORT_DEBUG.
        NoOpCrashReporter noOp = new NoOpCrashReporter();
        noOp.init(context, config);
        sImpl = noOp;
        sAvailable = false;
    }

    // ==================== 初始化 ====================

    /**
     * 初始化崩溃上报服务。
     * <p>
     * 步骤：
     *  <ol>
     *    <li>读取 AndroidManifest 的 CRASH_REPORT_* meta-data</li>
     *    <li>过滤非主进程（非主进程降级为 NoOp）</li>
     *    <li>按 CRASH_REPORT_IMPL 反射创建真正的上报实现类</li>
     *    <li>调用 {@link ICrashReporter#init(Context, CrashConfig)}</li>
     *  </ol>
     * </p>
     * @param context 内部会优先改用其 ApplicationContext
     * @return true 表示真正的上报服务已就绪；false 表示已降级为 NoOp，业务可继续运行
     */
    public static synchronized boolean init(Context context)
    {
        // The flag is set before any check, so a failed or skipped first call is never retried.
        // Later calls only return the stored availability.
        if (sInitialized)
            return sAvailable;
        sInitialized = true;

        // This path keeps the initial NoOp in sImpl. That NoOp was never given a config, so its
        // debug logging stays off.
        if (context == null)
        {
            Log.e(TAG, "init skipped: context is null");
            return false;
        }
        // The config and the implementation both get the application context when one exists.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        CrashConfig config = CrashConfig.fromManifest(app);
        // Set before the process and appId checks, so the test-crash gates follow the manifest
        // even after a fallback to NoOp.
        sDebug = config.isDebug();

        // A process whose name differs from the package never loads the implementation class.
        if (!isMainProcess(app))
        {
            Log.i(TAG, "init skipped: not main process");
            fallback(app, config);
            return false;
        }

        if (!config.isValid())
        {
            Log.e(TAG, "init skipped: APPID is empty, please check meta-data "
                    + CrashConfig.META_APPID + " in AndroidManifest");
            fallback(app, config);
            return false;
        }

        // 反射实例化真正的上报实现类。任何失败（类缺失、SDK 未集成、包路径被混淆等）
        // 都不会影响主流程，统一降级为 NoOp。
        try
        {
            // The class needs a public no-argument constructor. A missing class, a newInstance()
            // failure and any exception from impl.init() all end in the catch below.
            Class<?> implCls = Class.forName(config.getImplClassName());
            Object instance = implCls.newInstance();
            if (!(instance instanceof ICrashReporter))
            {
                Log.e(TAG, "init failed: " + config.getImplClassName() + " is not an ICrashReporter");
                fallback(app, config);
                return false;
            }
            ICrashReporter impl = (ICrashReporter) instance;
            if (!impl.init(app, config))
            {
                Log.e(TAG, "init failed: impl returned false, " + config);
                fallback(app, config);
                return false;
            }
            // sImpl must be set before reportLastExit runs, because its reports go through
            // reportException and would otherwise reach the NoOp.
            sImpl = impl;
            sAvailable = true;
            Log.i(TAG, "init success: " + config);

            // SDK 就绪后再扫描上次进程退出原因
            ExitInfoReporter.reportLastExit(app);
            return true;
        }
        catch (Throwable e)
        {
            Log.e(TAG, "init failed: " + config, e);
            fallback(app, config);
            return false;
        }
    }

    // ==================== 状态查询 ====================

    /**
     * 真正的上报服务是否已初始化并可用。
     */
    public static boolean isAvailable()
    {
        return sAvailable;
    }

    /**
     * 是否是调试模式（CRASH_REPORT_DEBUG）。
     */
    public static boolean isDebug()
    {
        return sDebug;
    }

    /**
     * An unreadable process name counts as the main process, so init still proceeds when /proc
     * cannot be read.
     */
    private static boolean isMainProcess(Context context)
    {
        String process = currentProcessName();
        return TextUtils.isEmpty(process) || process.equals(context.getPackageName());
    }

    // ==================== 日志记录 ====================

    /**
     * 记录一条自定义日志。
     *
     * @param level {@link ICrashReporter#LOG_VERBOSE} / {@code LOG_DEBUG} /
     *              {@code LOG_INFO} / {@code LOG_WARN} / {@code LOG_ERROR}
     */
    public static void log(int level, String tag, String msg)
    {
        // Null or empty messages are dropped, and an empty tag is replaced by TAG.
        if (TextUtils.isEmpty(msg))
            return;
        try
        {
            sImpl.log(level, TextUtils.isEmpty(tag) ? TAG : tag, msg);
        }
        catch (Throwable e)
        {
            logError("log", e);
        }
    }

    // ==================== 统一日志 ====================
    private static void logError(String action, Throwable e)
    {
        Log.e(TAG, action + " failed", e);
    }

    /**
     * 添加自定义键值对。value 为 null 时按空串处理。
     */
    public static void putUserData(String key, String value)
    {
        // Empty keys are dropped here, so implementations never see a null or empty key.
        if (TextUtils.isEmpty(key))
            return;
        try
        {
            sImpl.putUserData(key, value == null ? "" : value);
        }
        catch (Throwable e)
        {
            logError("putUserData", e);
        }
    }

    /**
     * 批量添加自定义键值对（循环调用单个版本）。
     */
    public static void putUserData(Map<String, String> map)
    {
        // Each entry goes through the single-key version, so an entry with an empty key is skipped
        // and a null value is sent as "".
        if (map == null || map.isEmpty())
            return;
        for (Map.Entry<String, String> entry : map.entrySet())
            putUserData(entry.getKey(), entry.getValue());
    }

    /**
     * 删除一条自定义键值对。
     */
    public static void removeUserData(String key)
    {
        if (TextUtils.isEmpty(key))
            return;
        try
        {
            sImpl.removeUserData(key);
        }
        catch (Throwable e)
        {
            logError("removeUserData", e);
        }
    }

    // ==================== 业务方法 ====================

    /**
     * 上报一条已捕获的异常。
     * <p>便捷重载：省略 extraInfo。</p>
     *
     * @param type   异常类型，取值见 {@link ICrashReporter#TYPE_JAVA_CATCH} / {@link ICrashReporter#TYPE_SCRIPT} / {@link ICrashReporter#TYPE_NATIVE}
     * @param name   异常名称，便于分类检索
     * @param reason 人类可读的异常描述
     * @param stack  堆栈字符串
     */
    public static void reportException(int type, String name, String reason, String stack)
    {
        reportException(type, name, reason, stack, null);
    }

    /**
     * 上报一条已捕获的异常。
     * <p>
     * null 参数会被替换为默认值（name 为 "UnknownError"，其余为空串 / 空 map）。
     * </p>
     *
     * @param type      异常类型，取值见 {@link ICrashReporter#TYPE_JAVA_CATCH} / {@link ICrashReporter#TYPE_SCRIPT} / {@link ICrashReporter#TYPE_NATIVE}
     * @param name      异常名称，便于分类检索
     * @param reason    人类可读的异常描述
     * @param stack     堆栈字符串
     * @param extraInfo 附加的自定义键值对，随本次上报一起提交
     */
    public static void reportException(int type,
                                       String name,
                                       String reason,
                                       String stack,
                                       Map<String, String> extraInfo)
    {
        try
        {
            // A non-null extraInfo is passed on as the same map instance. Only null is replaced.
            sImpl.reportException(type,
                    name == null ? "UnknownError" : name,
                    reason == null ? "" : reason,
                    stack == null ? "" : stack,
                    extraInfo == null ? new HashMap<String, String>() : extraInfo);
        }
        catch (Throwable e)
        {
            logError("reportException", e);
        }
    }

    /**
     * 上报 Java 层捕获到的 Throwable。
     */
    public static void reportException(Throwable t)
    {
        // A null Throwable is ignored rather than forwarded.
        if (t == null)
            return;
        try
        {
            sImpl.reportException(t);
        }
        catch (Throwable e)
        {
            logError("reportException", e);
        }
    }

    /**
     * 设置渠道。
     */
    public static void setChannel(String channel)
    {
        if (TextUtils.isEmpty(channel))
            return;
        try
        {
            sImpl.setChannel(channel);
        }
        catch (Throwable e)
        {
            logError("setChannel", e);
        }
    }

    // ==================== 设备 / 场景 ====================

    /**
     * 更新上报 SDK 的设备标识。
     */
    public static void setDeviceId(String deviceId)
    {
        if (TextUtils.isEmpty(deviceId))
            return;
        try
        {
            sImpl.setDeviceId(deviceId);
        }
        catch (Throwable e)
        {
            logError("setDeviceId", e);
        }
    }

    /**
     * 覆写设备型号。
     */
    public static void setDeviceModel(String model)
    {
        if (TextUtils.isEmpty(model))
            return;
        try
        {
            sImpl.setDeviceModel(model);
        }
        catch (Throwable e)
        {
            logError("setDeviceModel", e);
        }
    }

    /**
     * 设置场景标记（标识出现崩溃时用户所处的业务场景），仅接受正数。
     */
    public static void setSceneTag(int tag)
    {
        // Zero and negative tags are ignored without a log.
        if (tag <= 0)
            return;
        try
        {
            sImpl.setSceneTag(tag);
        }
        catch (Throwable e)
        {
            logError("setSceneTag", e);
        }
    }

    /**
     * 设置用户 ID，方便根据 ID 搜索某个用户的异常。
     */
    public static void setUserId(String userId)
    {
        if (TextUtils.isEmpty(userId))
            return;
        try
        {
            sImpl.setUserId(userId);
        }
        catch (Throwable e)
        {
            logError("setUserId", e);
        }
    }

    // ==================== 测试方法（仅 debug 模式生效）====================

    /**
     * Java 层模拟崩溃（仅 CRASH_REPORT_DEBUG=true 时生效）。
     */
    public static void testCrash()
    {
        // sDebug is set even when init falls back to NoOp. In that case this call only writes a
        // debug log.
        if (!sDebug)
        {
            Log.w(TAG, "testCrash ignored: debug mode is off");
            return;
        }
        sImpl.testCrash();
    }

    /**
     * Native 层模拟崩溃（仅 CRASH_REPORT_DEBUG=true 时生效）。
     */
    public static void testNativeCrash()
    {
        if (!sDebug)
        {
            Log.w(TAG, "testNativeCrash ignored: debug mode is off");
            return;
        }
        try
        {
            sImpl.testNativeCrash();
        }
        catch (Throwable e)
        {
            logError("testNativeCrash", e);
        }
    }
}
