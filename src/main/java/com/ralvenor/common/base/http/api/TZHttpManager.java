/*
 * Builds and sends the platform server requests. Each public call starts from a fresh map of
 * common parameters, adds its own, and hands the full URL and a callback to TZHttpClient. The host
 * is shared by the whole process and is set at application start-up by TZGamePlatform. Until it is
 * set, URLs are only the bare API path.
 */
package com.ralvenor.common.base.http.api;

import android.content.Context;

import com.ralvenor.common.base.config.SDKDataConfig;
import com.ralvenor.common.base.http.ResponseData;
import com.ralvenor.common.base.http.client.TZHttpClient;
import com.ralvenor.common.utils.DeviceUtils;
import com.ralvenor.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台接口请求；服务器地址在应用启动时由 meta-data TZ_SDK_HOST 设置，完整地址为 host + TZApiUrl 路径
 */
public class TZHttpManager {

    private static final TZHttpManager INSTANCE = new TZHttpManager();

    /**
     * Volatile because it is written at start-up and read from whichever thread builds a request.
     */
    private volatile String host = "";

    private TZHttpManager() {
    }

    public static TZHttpManager getInstance() {
        return INSTANCE;
    }

    public void setHost(String host) {
        this.host = host == null ? "" : host;
    }

    public String getUrl(String path) {
        // Plain concatenation with no separator added, so the slash between host and path must
        // already be present on exactly one side.
        return host + path;
    }

    /**
     * 每个请求都带 app_id、channel_id、uuid
     */
    private HashMap<String, String> commonParams(Context context) {
        // A new map for each call, so a request can add or overwrite keys without affecting
        // another request.
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", SDKDataConfig.getTzAppid(context));
        params.put("channel_id", SDKDataConfig.getTzChannelid(context));
        params.put("uuid", DeviceUtils.getUUID(context));
        return params;
    }

    /**
     * 埋点上报，结果只记日志
     */
    public void sdkLog(Context context, int type, String data) {
        HashMap<String, String> params = commonParams(context);
        params.put("type", String.valueOf(type));
        params.put("data", data);
        TZHttpClient.getInstance().post(getUrl(TZApiUrl.SDK_LOG), params, null, new TZHttpClient.OpenCallBack() {
            @Override
            public void onSuccess(ResponseData responseData) {
                LogUtils.d("sdkLog " + type + " code=" + responseData.getCode());
            }

            @Override
            public void onFail(int code, String message) {
                LogUtils.w("sdkLog " + type + " fail: " + code + " " + message);
            }
        });
    }

    public void initConfig(Context context, TZHttpClient.OpenCallBack callback) {
        TZHttpClient.getInstance().post(getUrl(TZApiUrl.SDK_INIT), commonParams(context), null, callback);
    }

    public void login(Context context, String uid, String token, String ext, TZHttpClient.OpenCallBack callback) {
        HashMap<String, String> params = commonParams(context);
        params.put("uid", uid);
        params.put("token", token);
        params.put("ext", ext);
        TZHttpClient.getInstance().post(getUrl(TZApiUrl.SDK_LOGIN), params, null, callback);
    }

    public void pay(Context context, Map<String, String> order, TZHttpClient.OpenCallBack callback) {
        HashMap<String, String> params = commonParams(context);
        // Order entries are added after the common parameters, so an order key named app_id,
        // channel_id or uuid replaces the common value.
        params.putAll(order);
        TZHttpClient.getInstance().post(getUrl(TZApiUrl.SDK_PAY), params, null, callback);
    }

    public void ticketRedDot(Context context, TZHttpClient.OpenCallBack callback) {
        // Unlike the other calls, this one goes out as a GET through the context-taking get
        // method.
        TZHttpClient.getInstance().get(context, getUrl(TZApiUrl.SDK_TICKET_REDDOT), commonParams(context), callback);
    }
}
