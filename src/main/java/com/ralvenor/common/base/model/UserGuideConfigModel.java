/*
 * Fetches the user-guide configuration from the platform server using caller-supplied parameters.
 * It turns each reply into a success or failure on the caller's TzCallback. It keeps no
 * per-request state, so executeTask can be called more than once.
 */
package com.ralvenor.common.base.model;

import com.ralvenor.common.base.http.ResponseData;
import com.ralvenor.common.base.http.api.TZApiUrl;
import com.ralvenor.common.base.http.api.TZHttpManager;
import com.ralvenor.common.base.http.client.TZHttpClient;
import com.ralvenor.common.callback.TzCallback;

import java.util.HashMap;

/**
 * 拉取用户引导配置（SDK_CONFIG2）；code 为 0 时成功，回调在网络线程
 */
public class UserGuideConfigModel {

    private final HashMap<String, String> params;
    private final TzCallback<ResponseData> callback;

    public UserGuideConfigModel(HashMap<String, String> params, TzCallback<ResponseData> callback) {
        this.params = params;
        this.callback = callback;
    }

    public void executeTask() {
        TZHttpClient.getInstance().post(TZHttpManager.getInstance().getUrl(TZApiUrl.SDK_CONFIG2), params, null,
                new TZHttpClient.OpenCallBack() {
                    @Override
                    public void onSuccess(ResponseData responseData) {
                        // A reply that arrives with a non-zero code is reported as a failure with
                        // the server's code and msg, so onSuccess only ever sees code 0.
                        if (responseData.getCode() == 0) {
                            callback.onSuccess(responseData);
                        } else {
                            callback.onFail(responseData.getCode(), responseData.getMsg());
                        }
                    }

                    @Override
                    public void onFail(int code, String message) {
                        callback.onFail(code, message);
                    }
                });
    }
}
