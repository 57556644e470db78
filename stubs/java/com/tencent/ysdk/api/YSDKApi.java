package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.SimpleYsdkLoginCallback;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Tencent YSDK's YSDKApi (the sign-in and billing service cannot be had here):
 * logs every call, signs in at once with the first configured platform, and answers purchases
 * as unpaid unless a test has set the next result.
 */
public final class YSDKApi {
    private static final String TAG = "YSDK";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The signed-in user's open id, made once per process. */
    private static final String OPEN_ID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);

    private static volatile AntiAddictListener antiAddictListener;
    private static PayRet nextPayResult;

    private YSDKApi() {
    }

    public static void init() {
        Log.i(TAG, "init");
    }

    public static void start() {
        Log.i(TAG, "start");
    }

    public static void loginWithUi(YsdkLoginConfig config, Activity activity, SimpleYsdkLoginCallback callback) {
        Log.i(TAG, "loginWithUi " + config);
        ePlatform[] platforms = config.getLoginPlatforms();
        if (platforms.length == 0) {
            Log.i(TAG, "loginWithUi: no login platform configured, nothing answered");
            return;
        }
        ePlatform platform = platforms[0];
        UserLoginRet ret = new UserLoginRet(platform.val(), OPEN_ID,
                "yyb-" + platform.name().toLowerCase(Locale.ROOT), randomHex(8), randomHex(16), randomHex(16));
        Log.i(TAG, "loginWithUi success " + ret);
        callback.onYsdkLoginSuccess(ret, new IYsdkLoginController() {
            @Override
            public void onGameLoginSuccess() {
                Log.i(TAG, "onGameLoginSuccess");
            }
        });
    }

    public static void logout() {
        Log.i(TAG, "logout");
    }

    public static void buyGoods(String zoneId, String remark, byte[] picData, String ysdkExt, PayListener listener) {
        Log.i(TAG, "buyGoods zoneId=" + zoneId + " remark=" + remark
                + " picBytes=" + (picData == null ? "null" : String.valueOf(picData.length))
                + " ysdkExt=" + ysdkExt);
        PayRet ret;
        synchronized (YSDKApi.class) {
            ret = nextPayResult;
            nextPayResult = null;
        }
        if (ret == null) {
            ret = payRet(0, 1, 0);
        }
        Log.i(TAG, "buyGoods answer " + ret);
        listener.OnPayNotify(ret);
    }

    /** For tests: the next buyGoods answers this result once, then purchases go back to unpaid. */
    public static void setNextPayResult(int ret, int payState, int flag) {
        PayRet next = payRet(ret, payState, flag);
        Log.i(TAG, "setNextPayResult " + next);
        synchronized (YSDKApi.class) {
            nextPayResult = next;
        }
    }

    public static void reportGameRoleInfo(String serverId, String serverName, String roleId, String roleName,
            long roleCreateTime, long level, long roleLevelUpTime, Map<String, String> ext) {
        Log.i(TAG, "reportGameRoleInfo serverId=" + serverId + " serverName=" + serverName
                + " roleId=" + roleId + " roleName=" + roleName + " roleCreateTime=" + roleCreateTime
                + " level=" + level + " roleLevelUpTime=" + roleLevelUpTime + " ext=" + ext);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode + " data=" + data);
    }

    public static void setNotchSupport(boolean support) {
        Log.i(TAG, "setNotchSupport " + support);
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        Log.i(TAG, "setAntiAddictListener " + (listener != null));
        antiAddictListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener l) {
        Log.i(TAG, "setAntiRegisterWindowCloseListener " + (l != null));
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long timestamp) {
        Log.i(TAG, "reportAntiAddictExecute " + ret + " at " + timestamp);
    }

    /** Delivers a play-time notice to the registered listener's onTimeLimitNotify, as the service would. */
    public static void notifyAntiAddict(AntiAddictRet ret) {
        AntiAddictListener listener = antiAddictListener;
        if (listener == null) {
            Log.i(TAG, "notifyAntiAddict " + ret + ": no listener registered");
            return;
        }
        Log.i(TAG, "notifyAntiAddict " + ret);
        listener.onTimeLimitNotify(ret);
    }

    private static PayRet payRet(int ret, int payState, int flag) {
        PayRet payRet = new PayRet();
        payRet.ret = ret;
        payRet.payState = payState;
        payRet.flag = flag;
        return payRet;
    }

    private static String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        RANDOM.nextBytes(buf);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte b : buf) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
