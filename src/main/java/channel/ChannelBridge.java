/*
 * Static entry points that accept a ChannelApi plus lifecycle, payment, role and permission hooks,
 * none of which uses the channel or its arguments. Getters return fixed defaults, most void hooks
 * do nothing, and only fetchUserInfo and checkRealName invoke their callback, at once and on the
 * calling thread. No state is held, so calls may come in any order or be repeated.
 */
package channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralvenor.common.api.ChannelApi;
import com.ralvenor.common.callback.TzCallback;

import org.json.JSONObject;

/**
 * 渠道桥梁（占位实现）。
 * 本类方法均为 no-op，只返回默认值或回调默认结果。
 */
public final class ChannelBridge {

    public static void init(ChannelApi channel, Application app, Context ctx) {}

    public static String getChannelInfo(ChannelApi channel, Activity activity) { return ""; }

    /**
     * Returns the text of an empty JSON array rather than an empty string, so callers that parse
     * the result as a list get zero products.
     */
    public static String getProductList(ChannelApi channel) { return "[]"; }

    public static void openPayPage(ChannelApi channel, Context ctx, String productId, String productName, String price, WebView webView, String orderId) {}

    public static void fetchUserInfo(ChannelApi channel, Context ctx, String method, String params, String callbackName, TzCallback callback) {
        // A null callback is skipped; otherwise onSuccess is called once with an empty string,
        // whatever method and params were passed.
        if (callback != null) callback.onSuccess("");
    }

    public static String getChannelName(ChannelApi channel) { return ""; }

    public static boolean isChannelSupported(ChannelApi channel) { return false; }

    public static void onConfigurationChangedWithContext(ChannelApi channel, Context ctx, Configuration newConfig) {}

    public static void onConfigurationChanged(ChannelApi channel, Configuration newConfig) {}

    public static void onAppStart(ChannelApi channel, Context ctx) {}

    public static void onCreate(ChannelApi channel, Bundle savedInstanceState) {}

    public static void onSaveInstanceState(ChannelApi channel, Bundle outState) {}

    public static void onDestroyApp(ChannelApi channel, Context ctx) {}

    public static void onLevelChanged(ChannelApi channel, Context ctx, int level) {}

    public static void submitRoleData(ChannelApi channel, Activity activity, JSONObject roleData, WebView webView, String callbackName) {}

    /**
     * The callback is not invoked here, unlike in fetchUserInfo and checkRealName.
     */
    public static void requestPermission(ChannelApi channel, Activity activity, int type, TzCallback callback) {}

    public static void onStart(ChannelApi channel, Activity activity) {}

    public static void checkRealName(ChannelApi channel, Context ctx, TzCallback callback) {
        // Reports Boolean.FALSE through onSuccess, so the result is a successful check whose value
        // is false.
        if (callback != null) callback.onSuccess(Boolean.FALSE);
    }

    public static void exitGame(ChannelApi channel) {}

    public static void onTrimMemory(ChannelApi channel, Context ctx, int level) {}

    public static void onPause(ChannelApi channel, Activity activity) {}

    public static void onRequestPermissionsResult(ChannelApi channel, Activity activity, int requestCode) {}

    public static void onStop(ChannelApi channel, Activity activity) {}

    public static void showExitDialog(ChannelApi channel, Activity activity, TzCallback callback) {}

    public static void setRoleInfo(ChannelApi channel, String roleInfo, String callbackName) {}
}
