/*
 * Bridges the game's JavaScript layer to the TZGamePlatform SDK. Static methods called from JS
 * forward role reports, login, logout, payment, ticket queries and web jumps to the SDK. Results
 * come back to JS as window.TZSDKCallback(method, code, json), evaluated on the GL thread. SDK UI
 * calls are posted to the UI thread of the Activity taken from SDKWrapper, and are dropped or
 * answered with a failure when that context is not an Activity. Three flags guarded by sInitLock
 * tie the init handshake together: triggerInit and login record that JS is waiting, while
 * onSdkInitResult settles the flags, reports onInitResult and replays a held login.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ralvenor.common.base.config.SDKDataConfig;
import com.ralvenor.common.callback.TzCallback;
import com.ralvenor.platform.TZGamePlatform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JS 与 SDK 之间的桥接层；结果经 window.TZSDKCallback 回送 JS。
 */
public class TZSDKBridge {
    private static final String TAG_DIAG = "TZSDKBridge";

    /**
     * Empty means not yet resolved; only a non-empty UUID is stored, so a failed lookup is retried
     * on the next call.
     */
    private static volatile String sCachedUUID = "";

    // 回送 onInitResult 的结果码
    private static final int JS_INIT_OK = 0;
    private static final int JS_INIT_FAIL = -1;
    // 回送 onLoginResult 的失败码
    private static final int JS_LOGIN_FAIL = 0;

    /** 保护下列初始化状态 */
    private static final Object sInitLock = new Object();
    private static volatile boolean sSdkReady;      // SDK 初始化成功 -> 后续 login 直接放行
    private static volatile boolean sPendingLogin;  // 初始化未完成时收到的 login 请求
    // JS 侧是否在等待初始化结果；未等待时不回送成功结果
    private static volatile boolean sJsWaitingInit;
    /** 参数为 JSON 字符串，转成 Map 后上报 */
    public static void createRole(final String jsonData) {
        // Invalid JSON makes jsonToMap throw, so neither the SDK nor CrashBridge is called and the
        // error is only logged.
        Log.w(TAG_DIAG, "createRole -> value=[" + jsonData + "]");
        try {
            Map<String, Object> map = jsonToMap(jsonData);
            TZGamePlatform.getInstance().createRole(map);
            // Reached only after the SDK report returns without throwing.
            CrashBridge.setUserInfo(jsonData);
        } catch (Exception e) {
            Log.e(TAG_DIAG, "createRole：上报失败", e);
        }
    }

    /** 参数为 JSON 字符串，转成 Map 后上报 */
    public static void enterGame(final String jsonData) {
        Log.w(TAG_DIAG, "enterGame -> value=[" + jsonData + "]");
        try {
            // Same flow as createRole: parse, report to the SDK, then record the raw JSON; any
            // failure is only logged.
            Map<String, Object> map = jsonToMap(jsonData);
            TZGamePlatform.getInstance().enterGame(map);
            CrashBridge.setUserInfo(jsonData);
        } catch (Exception e) {
            Log.e(TAG_DIAG, "enterGame：上报失败", e);
        }
    }

    private static Context getContextSafely() {
        Context ctx = SDKWrapper.getInstance().getContext();
        // Falls back to the Cocos activity context when SDKWrapper has none yet.
        if (ctx == null) ctx = Cocos2dxActivity.getContext();
        return ctx;
    }

    /** 返回渠道 ID；失败返回 ""，不抛异常 */
    public static String getChannelId() {
        try {
            Context ctx = getContextSafely();
            String channelid = SDKDataConfig.getTzChannelid(ctx);
            Log.i(TAG_DIAG, "getChannelId -> value=[" + channelid
                    + "], context=" + ctx
                    + ", sdkWrapperCtx=" + SDKWrapper.getInstance().getContext());
            // Null becomes "" so JS always receives a string.
            return channelid != null ? channelid : "";
        } catch (Exception e) {
            Log.e(TAG_DIAG, "getChannelId failed", e);
            return "";
        }
    }

    /** 返回设备 UUID；失败返回 ""，不抛异常 */
    public static String getDeviceUUID() {
        // A cached value skips both SDK lookups.
        if (sCachedUUID.length() > 0) return sCachedUUID;
        try {
            Context ctx = getContextSafely();
            // 优先走 SDK 配置存档里已有的 UUID
            String uuid = SDKDataConfig.getTzUUID(ctx);
            String from = "tzsdk_prefs";
            if (uuid == null || uuid.length() == 0) {
                // fallback：SDK getEquipment 返回 JSON，其中含 "uuid" 字段
                String json = getEquipment("");
                if (json != null && json.length() > 0) {
                    JSONObject obj = new JSONObject(json);
                    uuid = obj.optString("uuid", "");
                    from = "getEquipment";
                }
            }
            if (uuid != null && uuid.length() > 0) {
                sCachedUUID = uuid;
            }
            Log.i(TAG_DIAG, "getDeviceUUID -> value=[" + sCachedUUID + "], from=" + from);
            return sCachedUUID;
        } catch (Exception e) {
            Log.e(TAG_DIAG, "getDeviceUUID failed", e);
            // Unparseable equipment JSON also lands here, returning "" without caching anything.
            return "";
        }
    }

    /** 供 JS 侧直接读取 SDK 设备信息：返回设备信息 JSON；出错返回 "{}" */
    public static String getEquipment(String sdkParams) {
        try {
            return TZGamePlatform.getInstance().getEquipment(getActivity(), sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /** 供 JS 侧直接读取 SDK 的即时值：返回字符串；出错返回 "" */
    public static String getValue(String key) {
        try {
            return TZGamePlatform.getInstance().getValue(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** 供 JS 侧直接读取 SDK 的 YxCfg 配置：返回 JSON 字符串；出错返回 "{}" */
    public static String getYxCfg() {
        try {
            return TZGamePlatform.getInstance().getYxCfg();
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /** 参数未带 sdk_action 时按调用的 action 构造事件体。
     *  target_type 缺省为 defaultTargetType（openKeFu 为 2，openWJX 为 1） */
    private static String buildEvent(JSONObject params, String sdkAction, int defaultTargetType) throws JSONException {
        // sdk_params 内层
        JSONObject sdkParams = new JSONObject();
        // opt returns null for a missing target_id, and org.json's put with null removes the key,
        // so target_id is then omitted.
        sdkParams.put("target_id", params.opt("target_id"));
        sdkParams.put("target_type", params.optInt("target_type", defaultTargetType));
        sdkParams.put("target_args", params.optString("target_args", ""));

        // 外层 sdk_params 需为 JSON 字符串
        JSONObject event = new JSONObject();
        event.put("sdk_action", sdkAction);
        // Example for openKeFu with {"target_id":5}: sdk_params becomes the string
        // {"target_id":5,"target_type":2,"target_args":""}.
        event.put("sdk_params", sdkParams.toString());
        // ext is added only when role_id is present, and is itself serialized to a JSON string.
        if (params.has("role_id")) {
            JSONObject ext = new JSONObject();
            ext.put("role_id", params.opt("role_id"));
            event.put("ext", ext.toString());
        }
        return event.toString();
    }

    /** 把 SDK 结果回送到 JS：window.TZSDKCallback(method, code, json)。
     *  走 Cocos2dxHelper.runOnGLThread 切回 GL 线程再执行 JS */
    public static void callbackToJS(final String method, final int code, final String extraJson) {
        // 转义后放入单引号 JS 字符串字面量
        String safe = extraJson == null ? "" : extraJson
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
        // Backslashes are doubled before quotes and line breaks are escaped, so the added
        // backslashes are not doubled again; for example, {"m":"it's"} becomes {"m":"it\'s"}, and
        // null becomes "".
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The && guard turns the call into a no-op when the page has not defined
                // TZSDKCallback.
                String js = "window.TZSDKCallback&&window.TZSDKCallback('" + method + "',"
                        + code + ",'" + safe + "')";
                Log.d("callbackToJS:", js);
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }

    /** 登录；SDK 未就绪时挂起，初始化成功后补发 */
    public static void login() {
        // The ready check and the pending flag are set under the lock, so a concurrent
        // onSdkInitResult cannot run between them and miss the held login.
        synchronized (sInitLock) {
            if (!sSdkReady) {
                // 挂起请求：初始化成功后自动登录，失败则按初始化失败上报
                sPendingLogin = true;
                Log.w(TAG_DIAG, "login：SDK 尚未初始化完成，挂起，初始化成功后自动补发");
                // A false return is treated as no Activity: the held login is cleared and JS gets
                // an immediate failure instead of waiting.
                if (!TZAppActivity.requestInitRetry()) {
                    sPendingLogin = false;
                    Log.e(TAG_DIAG, "login：Activity 已销毁，直接回失败");
                    callbackToJS("onLoginResult", JS_LOGIN_FAIL, "activity unavailable");
                }
                return;
            }
        }
        // Runs outside the lock; the SDK was ready at the time of the check.
        doLogin();
    }

    /** 真实登录：在 SDK 已初始化后于 UI 线程调起 SDK 登录 */
    private static void doLogin() {
        final Activity activity = getActivity();
        // Both the direct and the replayed login end here, so a missing Activity is reported to JS
        // as a login failure.
        if (activity == null) {
            Log.e(TAG_DIAG, "login：Activity 已销毁，放弃登录");
            callbackToJS("onLoginResult", JS_LOGIN_FAIL, "activity unavailable");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This method sends no onLoginResult on success; the result is left to the SDK.
                TZGamePlatform.getInstance().login(activity);
            }
        });
    }

    /** 登出：在 UI 线程调起 SDK 登出 */
    public static void logout() {
        final Activity activity = getActivity();
        // Unlike login, no result is sent to JS when there is no Activity.
        if (activity == null) {
            Log.e(TAG_DIAG, "logout：Activity 已销毁，忽略");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TZGamePlatform.getInstance().logout(activity);
            }
        });
    }

    /** 支付：在 UI 线程调起 SDK 支付 */
    public static void pay(final String payParams) {
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG_DIAG, "pay：Activity 已销毁，忽略");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TZGamePlatform.getInstance().pay(activity, payParams);
            }
        });
    }

    /** 查询工单红点；结果经 window.TZSDKCallback('onTicketRedDot', ...) 回送 */
    public static void queryTicketRedDot() {
        // 初始化未就绪等同"无提示"
        if (!sSdkReady) {
            Log.w(TAG_DIAG, "queryTicketRedDot：SDK 尚未初始化完成，按不显示处理");
            notifyTicketRedDot(false);
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG_DIAG, "queryTicketRedDot：Activity 已销毁，按不显示处理");
            notifyTicketRedDot(false);
            return;
        }
        // SDK failure, a thrown exception and a missing Activity all report show=false.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TZGamePlatform.getInstance().queryTicketRedDot(activity, new TzCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean data) {
                            // A null Boolean counts as false.
                            notifyTicketRedDot(data != null && data);
                        }

                        @Override
                        public void onFail(int errorCode, String errorMsg) {
                            Log.w(TAG_DIAG, "queryTicketRedDot 失败 code=" + errorCode + " msg=" + errorMsg);
                            notifyTicketRedDot(false);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG_DIAG, "queryTicketRedDot 执行失败", e);
                    notifyTicketRedDot(false);
                }
            }
        });
    }

    /** 角色升级 */
    public static void roleUpGrade(final String jsonData) {
        Log.w(TAG_DIAG, "roleUpGrade -> value=[" + jsonData + "]");
        try {
            Map<String, Object> map = jsonToMap(jsonData);
            TZGamePlatform.getInstance().roleUpGrade(map);
            CrashBridge.setUserInfo(jsonData);
        } catch (Exception e) {
            Log.e(TAG_DIAG, "roleUpGrade：上报失败", e);
        }
    }

    /** 跳转问卷 */
    public static void openWJX(String json) { sendSdkEvent("openWJX", 1, json); }

    /** 跳转客服；接口与 openWJX 一致 */
    public static void openKeFu(String json) { sendSdkEvent("openKeFu", 2, json); }

    /** 把 [SDKWrapper.getContext] 转成 Activity；不是 Activity 时返回 null */
    private static Activity getActivity() {
        Context ctx = SDKWrapper.getInstance().getContext();
        return ctx instanceof Activity ? (Activity) ctx : null;
    }

    /** 解析参数并构造 {sdk_action, sdk_params, ext?} 事件体后派发给 SDK */
    private static void sendSdkEvent(String sdkAction, int defaultTargetType, String jsonParams) {
        Log.i(TAG_DIAG, sdkAction + " -> value=[" + jsonParams + "]");
        // 宽容解析：兼容标准 JSON 和多重编码的字符串
        JSONObject params = parseParams(jsonParams);
        if (params == null) {
            Log.e(TAG_DIAG, sdkAction + "：参数不是合法 JSON，忽略本次调用");
            return;
        }

        String eventJson;
        try {
            // Parameters that already carry sdk_action are normalized as a full event; otherwise
            // buildEvent wraps the flat target fields.
            eventJson = params.has("sdk_action") ? normalizeEvent(params, sdkAction) : buildEvent(params, sdkAction, defaultTargetType);
            dispatchToSdk(eventJson);
        } catch (Exception e) {
            Log.e(TAG_DIAG, sdkAction + "：构造事件体失败", e);
        }
    }

    /** 参数已带 sdk_action 时规范化事件体；以参数里的 sdk_action 为准 */
    private static String normalizeEvent(JSONObject params, String fallbackAction) throws JSONException {
        // The action in the parameters wins over the method called, so openWJX can dispatch a
        // different action.
        String sdkAction = params.optString("sdk_action", fallbackAction);
        if (!sdkAction.equals(fallbackAction)) {
            Log.w(TAG_DIAG, "调用的是 " + fallbackAction + "，但参数里的 sdk_action 是 " + sdkAction + "，以参数为准");
        }
        JSONObject event = new JSONObject();
        event.put("sdk_action", sdkAction);
        // sdk_params is always written, as "" when absent, while an empty ext is omitted.
        event.put("sdk_params", asJsonText(params.opt("sdk_params")));
        String ext = asJsonText(params.opt("ext"));
        if (ext.length() > 0) event.put("ext", ext);
        return event.toString();
    }

    /** 把事件体交给 SDK 的 tzEvent */
    private static void dispatchToSdk(final String eventJson) {
        // 在 UI 线程调用 SDK
        Log.i(TAG_DIAG, "tzEvent -> " + eventJson);
        // Resolved on the calling thread; the event is dropped when no Activity is available.
        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG_DIAG, "tzEvent：Activity 已销毁，忽略");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // SDK exceptions are caught here so they do not propagate out of the UI-thread
                    // runnable.
                    TZGamePlatform.getInstance().tzEvent(eventJson);
                } catch (Exception e) {
                    Log.e(TAG_DIAG, "tzEvent 执行失败", e);
                }
            }
        });
    }

    /**
     * 尝试把 JS 侧传进来的 String 解析成 JSONObject。
     * 解析结果是字符串时视作再编码过一层，继续解开，最多 3 层；
     * 解析失败、结果不是对象或字符串时返回 null。
     */
    private static JSONObject parseParams(String jsonParams) {
        if (jsonParams == null) return null;
        String cur = jsonParams.trim();
        // Example: for the JSON string literal "{\"a\":1}", the first pass yields the text {"a":1}
        // and the second pass returns it as an object.
        for (int i = 0; i < 3; i++) {
            if (cur.length() == 0) return null;
            Object v;
            try {
                v = new JSONTokener(cur).nextValue();
            } catch (JSONException e) {
                return null;
            }
            if (v instanceof JSONObject) return (JSONObject) v;
            if (v instanceof String) {
                String next = ((String) v).trim();
                if (next.equals(cur)) return null; // 自指，避免死循环
                cur = next;
                continue;
            }
            // Numbers, arrays, booleans and JSON null are rejected.
            return null;
        }
        return null;
    }

    /** 把 sdk_params / ext 字段的任意形态规范化成 JSON 字符串：
     *  - String     -> 原样（视作已序列化）
     *  - null       -> ""
     *  - 其他       -> toString()
     */
    private static String asJsonText(Object o) {
        // JSONObject.NULL marks an explicit JSON null and is treated like a missing field.
        if (o == null || o == JSONObject.NULL) return "";
        if (o instanceof String) return (String) o;
        // JSONObject and JSONArray values become compact JSON text.
        return o.toString();
    }

    /** 把 JSON 字符串转为 Map<String, Object> */
    private static Map<String, Object> jsonToMap(String jsonData) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonData);
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Values keep their org.json types: nested objects and arrays stay JSONObject or
            // JSONArray, and an explicit null stays JSONObject.NULL.
            map.put(key, jsonObject.get(key));
        }
        return map;
    }
    /**
     * JS 请求初始化结果：已就绪立即回成功，
     * 否则挂起等待并请求重试初始化；Activity 不可用时直接回失败。
     */
    public static void triggerInit() {
        synchronized (sInitLock) {
            // When the SDK is already ready, this answers at once and clears any stale waiting
            // flag.
            if (sSdkReady) {
                sJsWaitingInit = false;
                callbackToJS("onInitResult", JS_INIT_OK, "{}");
                return;
            }
            sJsWaitingInit = true;
            Log.i(TAG_DIAG, "triggerInit：SDK 尚未初始化完成，挂起等待结果");
            // Same no-Activity failure path as login.
            if (!TZAppActivity.requestInitRetry()) {
                sJsWaitingInit = false;
                Log.e(TAG_DIAG, "triggerInit：Activity 已销毁，直接回失败");
                callbackToJS("onInitResult", JS_INIT_FAIL, "activity unavailable");
            }
        }
    }

    /**
     * SDK 初始化有结果后调用。
     * 成功后补发挂起的 login；已就绪之后的失败只记录，不覆盖状态。
     */
    static void onSdkInitResult(boolean success, String message) {
        synchronized (sInitLock) {
            // A late failure after success must not set sSdkReady back to false, or later logins
            // would be held waiting for init.
            if (!success && sSdkReady) {
                Log.w(TAG_DIAG, "忽略已就绪之后的初始化失败：" + message);
                return;
            }
            sSdkReady = success;
            if (!success) {
                Log.e(TAG_DIAG, "SDK 初始化失败：" + message);
                // A held login is reported through onInitResult as an init failure, not through
                // onLoginResult.
                boolean notifyJs = sJsWaitingInit || sPendingLogin;
                sPendingLogin = false;
                sJsWaitingInit = false;
                if (notifyJs) callbackToJS("onInitResult", JS_INIT_FAIL, message == null ? "" : message);
                return;
            }
            // SDK 已就绪：空对象表示成功
            notifyInitToJS(JS_INIT_OK, "{}");
            if (!sPendingLogin) return;
            sPendingLogin = false;
            Log.i(TAG_DIAG, "SDK 初始化完成，补发挂起的 login");
        }
        // Called after leaving the lock, so the login dispatch does not run while holding
        // sInitLock.
        doLogin();
    }

    private static void notifyInitToJS(int initResult, String extraJson) {
        // 仅在 JS 等待初始化结果时回送
        if (!sJsWaitingInit) return;
        sJsWaitingInit = false;
        callbackToJS("onInitResult", initResult, extraJson);
    }

    private static void notifyTicketRedDot(boolean show) {
        // The code is always 0; the answer is carried in the JSON as {"show":true} or
        // {"show":false}.
        callbackToJS("onTicketRedDot", 0, "{\"show\":" + show + "}");
    }
}
