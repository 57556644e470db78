/*
 * Sits between the game and the channel SDK. Start-up sets the server host, and init fetches the
 * platform config before starting the channel. Channel logins are checked by the platform server
 * before the game hears of them, and game orders are placed on the server before the channel takes
 * payment. Server-driven results are posted to the main thread, and everything else is forwarded
 * to the channel as is. Calls must run in the order applicationOnCreate, init, then login or pay,
 * because later steps use the context and listener that earlier ones store.
 */
package com.ralvenor.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralvenor.channel.yingyongbao.GameSdk;
import com.ralvenor.common.api.ChannelApi;
import com.ralvenor.common.base.http.ResponseData;
import com.ralvenor.common.base.http.api.TZHttpManager;
import com.ralvenor.common.base.http.client.TZHttpClient;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.callback.TzCallback;
import com.ralvenor.common.juhesdk.module.Global;
import com.ralvenor.common.utils.AppUtils;
import com.ralvenor.common.utils.DeviceUtils;
import com.ralvenor.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏与渠道之间的平台层：初始化、登录校验、下单走平台服务器，其余调用转给渠道
 */
public class TZGamePlatform {

    private static final TZGamePlatform INSTANCE = new TZGamePlatform();

    /**
     * Fixed to the GameSdk channel; every channel call and callback goes through this one
     * instance.
     */
    private final ChannelApi channel = new GameSdk();
    /**
     * Used to post results from HTTP callbacks, so that the game listener and channel init/pay run
     * on the main thread whatever thread the reply arrives on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Application context saved by applicationOnCreate and used by verifyLogin, whose reply may
     * arrive after the calling activity is gone.
     */
    private Context appContext;
    /**
     * Set by init and read by every result path, including the channel callbacks below.
     */
    private TZGameGlobalListener gameListener;

    private TZGamePlatform() {
    }

    public static TZGamePlatform getInstance() {
        return INSTANCE;
    }

    public void applicationOnCreate(Context context) {
        appContext = context.getApplicationContext();
        // If the TZ_SDK_HOST meta-data is absent, the host is "", so later URLs are only the API
        // path.
        TZHttpManager.getInstance().setHost(AppUtils.getMetaInfo(context, "TZ_SDK_HOST"));
        channel.applicationOnCreate(context);
    }

    /**
     * 先拉平台初始化配置，成功后在主线程初始化渠道
     */
    public void init(final Activity activity, final HashMap<String, Object> extension, TZGameGlobalListener listener) {
        gameListener = listener;
        TZHttpManager.getInstance().initConfig(activity, new TZHttpClient.OpenCallBack() {
            @Override
            public void onSuccess(ResponseData responseData) {
                // A reply with a non-zero code goes through this callback's own onFail, so every
                // init failure ends in onInitResult(0, msg).
                if (responseData.getCode() != 0) {
                    onFail(responseData.getCode(), responseData.getMsg());
                    return;
                }
                try {
                    // getData is "" when the reply had no data, and JSONObject rejects that, so a
                    // missing data field also fails init with code -1.
                    JSONObject data = new JSONObject(responseData.getData());
                    Global.getInstance().setRegister_agreement_url(data.optString("register_agreement_url"));
                    Global.getInstance().setPrivacy_agreement_url(data.optString("privacy_agreement_url"));
                } catch (JSONException e) {
                    onFail(-1, "init config error: " + e.getMessage());
                    return;
                }
                // The channel starts only after the agreement URLs are stored, so its login screen
                // can show them; channelListener receives its results.
                mainHandler.post(() -> channel.init(activity, extension, channelListener));
            }

            @Override
            public void onFail(int code, String message) {
                LogUtils.e("init fail: " + code + " " + message);
                mainHandler.post(() -> gameListener.onInitResult(0, message));
            }
        });
    }

    /**
     * 渠道回调：登录结果先经平台服务器校验再交给游戏，其余直接转给游戏
     */
    private final TZGameGlobalListener channelListener = new TZGameGlobalListener() {
        @Override
        public void onInitResult(int code, String msg) {
            // Channel init results go straight to the game, on whatever thread the channel calls
            // back.
            gameListener.onInitResult(code, msg);
        }

        @Override
        public void onLoginResult(int code, String msg) {
            // Only code 1 counts as a channel login success; any other code passes through
            // unchanged.
            if (code != 1) {
                gameListener.onLoginResult(code, msg);
                return;
            }
            try {
                // On success, the channel's msg is JSON with uid, token and ext. These go to the
                // platform server instead of straight to the game.
                JSONObject channelUser = new JSONObject(msg);
                verifyLogin(channelUser.optString("uid"), channelUser.optString("token"), channelUser.optString("ext"));
            } catch (JSONException e) {
                gameListener.onLoginResult(0, e.getMessage());
            }
        }

        @Override
        public void onLogOut() {
            gameListener.onLogOut();
        }

        @Override
        public void onPayResult(int code, String msg) {
            gameListener.onPayResult(code, msg);
        }

        @Override
        public void doExitGame() {
            gameListener.doExitGame();
        }
    };

    /**
     * Posts the channel credentials to the platform login API. On code 0 the game gets
     * onLoginResult(1, data) with the server's data text; otherwise it gets onLoginResult(0, msg).
     * Both results are delivered on the main thread.
     */
    private void verifyLogin(String uid, String token, String ext) {
        TZHttpManager.getInstance().login(appContext, uid, token, ext, new TZHttpClient.OpenCallBack() {
            @Override
            public void onSuccess(ResponseData responseData) {
                if (responseData.getCode() == 0) {
                    mainHandler.post(() -> gameListener.onLoginResult(1, responseData.getData()));
                } else {
                    onFail(responseData.getCode(), responseData.getMsg());
                }
            }

            @Override
            public void onFail(int code, String message) {
                mainHandler.post(() -> gameListener.onLoginResult(0, message));
            }
        });
    }

    public void login(Activity activity) {
        channel.login(activity);
    }

    public void logout(Activity activity) {
        channel.logout(activity);
    }

    /**
     * 游戏订单先到平台服务器下单，返回的订单（含 pay_param）在主线程交给渠道支付
     */
    public void pay(final Activity activity, String orderJson) {
        // Every top-level value is flattened to a string. For example,
        // {"order_id":"o-1","pay_param":{"zoneId":"7"}} gives order_id=o-1 and
        // pay_param={"zoneId":"7"} as JSON text.
        Map<String, String> order = new HashMap<>();
        try {
            JSONObject orderObj = new JSONObject(orderJson);
            Iterator<String> keys = orderObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                order.put(key, orderObj.optString(key));
            }
        } catch (JSONException e) {
            // A malformed order fails at once on the caller's thread, before any request is sent.
            gameListener.onPayResult(0, "order error: " + e.getMessage());
            return;
        }
        TZHttpManager.getInstance().pay(activity, order, new TZHttpClient.OpenCallBack() {
            @Override
            public void onSuccess(ResponseData responseData) {
                if (responseData.getCode() == 0) {
                    // The channel pays with the server's data text, not the game's original order.
                    mainHandler.post(() -> channel.pay(activity, responseData.getData()));
                } else {
                    onFail(responseData.getCode(), responseData.getMsg());
                }
            }

            @Override
            public void onFail(int code, String message) {
                LogUtils.e("pay fail: " + code + " " + message);
                mainHandler.post(() -> gameListener.onPayResult(0, message));
            }
        });
    }

    /**
     * 工单红点：服务器返回 data.show
     */
    public void queryTicketRedDot(Context context, final TzCallback<Boolean> callback) {
        TZHttpManager.getInstance().ticketRedDot(context, new TZHttpClient.OpenCallBack() {
            @Override
            public void onSuccess(ResponseData responseData) {
                // Neither branch is posted to the main thread; the callback runs wherever the HTTP
                // reply is delivered.
                if (responseData.getCode() != 0) {
                    callback.onFail(responseData.getCode(), responseData.getMsg());
                    return;
                }
                try {
                    // getBoolean throws when show is missing or not a boolean (the strings "true"
                    // and "false" are accepted), and that is reported as onFail(-1).
                    callback.onSuccess(new JSONObject(responseData.getData()).getBoolean("show"));
                } catch (JSONException e) {
                    callback.onFail(-1, e.getMessage());
                }
            }

            @Override
            public void onFail(int code, String message) {
                callback.onFail(code, message);
            }
        });
    }

    /**
     * 设备信息 JSON：uuid、phone_model
     */
    public String getEquipment(Context context, String params) {
        JSONObject equipment = new JSONObject();
        try {
            // The same stored UUID that every platform request carries as uuid.
            equipment.put("uuid", DeviceUtils.getUUID(context));
            equipment.put("phone_model", Build.MODEL);
        } catch (JSONException e) {
            LogUtils.e("getEquipment error: " + e.getMessage());
        }
        return equipment.toString();
    }

    public void createRole(Map<String, Object> roleMap) {
        // Role and event calls are forwarded to the channel unchanged; tzEvent logs its payload
        // first.
        channel.createRole(roleMap);
    }

    public void roleUpGrade(Map<String, Object> roleMap) {
        channel.roleUpGrade(roleMap);
    }

    public void enterGame(Map<String, Object> roleMap) {
        channel.enterGame(roleMap);
    }

    public void tzEvent(String eventData) {
        LogUtils.d("tzEvent: " + eventData);
        channel.tzEvent(eventData);
    }

    /**
     * These queries return the channel's own answers; for example, GameSdk's getYxCfg gives "".
     */
    public String getValue(String type) {
        return channel.getValue(type);
    }

    public String getYxCfg() {
        return channel.getYxCfg();
    }

    public boolean hasExitGameDialog() {
        return channel.hasExitGameDialog();
    }

    public void showExitGameDialog(Activity activity) {
        channel.showExitGameDialog(activity);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // Activity lifecycle and system callbacks pass to the channel unchanged. The game activity
        // must call each one from its matching method, or the channel never sees it.
        channel.onCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activity) {
        channel.onStart(activity);
    }

    public void onRestart(Activity activity) {
        channel.onRestart(activity);
    }

    public void onResume(Activity activity) {
        channel.onResume(activity);
    }

    public void onPause(Activity activity) {
        channel.onPause(activity);
    }

    public void onStop(Activity activity) {
        channel.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        channel.onDestroy(activity);
    }

    public void onNewIntent(Intent intent) {
        channel.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        channel.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Context context, Configuration newConfig) {
        channel.onConfigurationChanged(context, newConfig);
    }
}
