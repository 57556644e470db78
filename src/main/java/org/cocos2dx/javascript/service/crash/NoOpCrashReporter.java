/*
 * Implements every ICrashReporter call as a no-op that writes a debug log line prefixed "[NoOp]"
 * only when the config's debug flag is on. CrashReporter holds one as its initial instance and
 * installs a new one through fallback whenever setup fails. init always returns true and only
 * records the debug flag, so nothing is logged until init has run with a debug config.
 */
package org.cocos2dx.javascript.service.crash;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * 空实现（No-Op）。
 * <p>
 * 作为兜底与降级策略：
 * <ul>
 *   <li>init 永远返回 true</li>
 *   <li>所有上报动作只在 debug 模式下打印日志，非 debug 完全静默</li>
 * </ul>
 * </p>
 */
public class NoOpCrashReporter implements ICrashReporter
{
    private static final String TAG = "CrashReporter";
    /**
     * Stays false until init runs, and also stays false when init gets a null config.
     */
    private boolean debug = false;

    private void trace(String msg)
    {
        if (debug)
            Log.d(TAG, "[NoOp] " + msg);
    }

    @Override
    public boolean init(Context context, CrashConfig config)
    {
        this.debug = config != null && config.isDebug();
        return true;
    }

    @Override
    public void log(int level, String tag, String msg)
    {
        trace("log[" + level + "][" + tag + "] " + msg);
    }

    @Override
    public void putUserData(String key, String value)
    {
        trace("putUserData: " + key + " = " + value);
    }

    @Override
    public void removeUserData(String key)
    {
        trace("removeUserData: " + key);
    }

    @Override
    public void reportException(int type, String name, String reason, String stack, Map<String, String> extraInfo)
    {
        // The whole stack string goes into a single debug entry after the reason.
        trace("reportException[" + type + "] " + name + ": " + reason + "\n" + stack);
    }

    @Override
    public void reportException(Throwable t)
    {
        // Logs at warn level with the Throwable attached, so its stack trace is printed too, and
        // only in debug mode.
        if (debug)
            Log.w(TAG, "[NoOp] reportException", t);
    }

    @Override
    public void setChannel(String channel)
    {
        trace("setChannel: " + channel);
    }

    @Override
    public void setDeviceId(String deviceId)
    {
        trace("setDeviceId: " + deviceId);
    }

    @Override
    public void setDeviceModel(String model)
    {
        trace("setDeviceModel: " + model);
    }

    @Override
    public void setSceneTag(int tag)
    {
        trace("setSceneTag: " + tag);
    }

    @Override
    public void setUserId(String userId)
    {
        trace("setUserId: " + userId);
    }

    @Override
    public void testCrash()
    {
        trace("testCrash");
    }

    @Override
    public void testNativeCrash()
    {
        trace("testNativeCrash");
    }
}
