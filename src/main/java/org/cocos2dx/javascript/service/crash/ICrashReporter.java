package org.cocos2dx.javascript.service.crash;

import android.content.Context;

import java.util.Map;

/**
 * 崩溃 / 异常上报的 SDK 抽象接口。
 *
 * <p>{@link CrashReporter} 是统一门面，它本身【不直接依赖】任何特定 SDK（例如 Bugly）。
 * 真正的上报服务由本接口的实现类承担，具体实现在运行时按 AndroidManifest 的
 * {@code CRASH_REPORT_IMPL} meta-data 反射加载，未配置时默认使用
 * {@code org.cocos2dx.javascript.service.crash.impl.BuglyCrashReporter}。</p>
 *
 * <p><b>约定</b>：实现类必须提供一个 public 的无参构造函数，便于反射实例化。</p>
 */
public interface ICrashReporter
{
    /** DEBUG 级别日志。 */
    int LOG_DEBUG = 3;

    /** ERROR 级别日志。 */
    int LOG_ERROR = 6;

    /** INFO 级别日志。 */
    int LOG_INFO = 4;

    /** VERBOSE 级别日志。 */
    int LOG_VERBOSE = 2;

    /** WARN 级别日志。 */
    int LOG_WARN = 5;

    /** 异常类型：Java 层捕获的异常 */
    int TYPE_JAVA_CATCH = 1;

    /** 异常类型：脚本 / 前端异常 */
    int TYPE_SCRIPT = 2;

    /** 异常类型：Native / JNI 异常 */
    int TYPE_NATIVE = 3;

    // ==================== 生命周期 ====================

    /**
     * 服务初始化。
     *
     * @param context 应用的 ApplicationContext
     * @param config  从 AndroidManifest 读取到的配置（CrashConfig 是 SDK 无关的数据对象）
     * @return true 表示初始化完成且服务可用
     */
    boolean init(Context context, CrashConfig config);

    // ==================== 日志记录 ====================

    /**
     * 记录一条自定义日志。
     */
    void log(int level, String tag, String msg);

    /**
     * The facade calls this only with a non-empty key and a non-null value, which may be "".
     */
    void putUserData(String key, String value);

    /**
     * 删除一条自定义键值对。
     */
    void removeUserData(String key);

    // ==================== 业务能力 ====================

    /**
     * 上报一条已捕获的异常。
     *
     * @param type      见 {@link #TYPE_JAVA_CATCH} / {@link #TYPE_SCRIPT} / {@link #TYPE_NATIVE}
     * @param name      异常类型名，便于分类检索
     * @param reason    人类可读的描述
     * @param stack     堆栈字符串
     * @param extraInfo 自定义键值对（可能为空 map，不为 null）
     */
    void reportException(int type, String name, String reason, String stack, Map<String, String> extraInfo);

    /**
     * 上报一个 Throwable。
     */
    void reportException(Throwable t);

    /**
     * The facade calls this, setDeviceId, setDeviceModel and setUserId only with non-empty
     * strings, and it catches and logs any exception thrown here.
     */
    void setChannel(String channel);

    void setDeviceId(String deviceId);

    void setDeviceModel(String model);

    /**
     * The facade forwards only positive tags.
     */
    void setSceneTag(int tag);

    void setUserId(String userId);

    /**
     * 模拟 Java 崩溃。
     */
    void testCrash();

    /**
     * 模拟 Native 崩溃。
     */
    void testNativeCrash();
}
