/*
 * Singleton wrapper around OkHttp that sends GET, form POST, JSON POST and multipart upload
 * requests and turns responses into ResponseData. Every asynchronous method enqueues the call and
 * reports through OpenCallBack on an OkHttp worker thread. Transport errors and empty bodies
 * become onFail, while any non-empty body is handed to BaseHttpUtils.responseData. Uploads use a
 * second client limited to HTTP/1.1. syncPost is the only blocking method, and it returns failures
 * as ResponseData values instead of calling a callback.
 */
package com.ralvenor.common.base.http.client;

import android.content.Context;
import android.text.TextUtils;

import com.ralvenor.common.base.config.SDKDataConfig;
import com.ralvenor.common.base.http.BaseHttpUtils;
import com.ralvenor.common.base.http.ResponseData;
import com.ralvenor.common.utils.DeviceUtils;
import com.ralvenor.common.utils.LogUtils;
import com.ralvenor.common.utils.SDKUtils;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 网络客户端访问类
 *
 */

public class TZHttpClient {
	
    /**
     * Static, but assigned only in the private constructor, so it is set once getInstance() has
     * first loaded LazyHolder.
     */
    private static OkHttpClient client;

    private static OkHttpClient uploadClient;

    /**
     * The JVM initialises this holder class only on the first getInstance() call, and does so once
     * even under concurrent calls. That provides lazy, thread-safe creation without locking.
     */
    private static class LazyHolder {

        private static final TZHttpClient INSTANCE = new TZHttpClient();

    }

    private TZHttpClient(){

        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        // newBuilder keeps the 10-second timeouts and shares the connection pool and dispatcher.
        // It only restricts the protocol to HTTP/1.1 for multipart uploads.
        uploadClient = client.newBuilder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

    public static TZHttpClient getInstance(){
        return LazyHolder.INSTANCE;
    }

    /**
     * 接口回调
     */
    public interface OpenCallBack{
        public void onSuccess(ResponseData responseData);

        public void onFail(int code, String message);
    }

    /**
     * Get请求服务器
     * @param context
     * @param url
     * @param params
     * @param callback
     */
    public void get(final Context context, final String url, Map<String, String> params, final OpenCallBack callback){
        String getRequestParamsString = BaseHttpUtils.getRequestParamsToString(params);
        final String str = url+"?"+getRequestParamsString;

        LogUtils.w("[Get request]: > " + str);

        // Every GET carries the device uuid, app_id and channel_id as headers, read fresh from the
        // context on each call.
        Request request = new Request.Builder()
                .url(str)
                .addHeader("uuid", DeviceUtils.getUUID(context))
                .addHeader("app_id", SDKDataConfig.getTzAppid(context))
                .addHeader("channel_id", SDKDataConfig.getTzChannelid(context))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.w("[Get response]: > " + e.getMessage());
                if(callback != null){
                    // All transport failures collapse into code 40000 with a fixed message; the
                    // exception text appears only in the log.
                    callback.onFail(40000, "Server request failed");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData;
                // An IOException while reading the body is handed to onFailure, so the caller sees
                // the same 40000 failure.
                try {
                    responseData = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                LogUtils.w("[Get response]: > "+url+"\n   "+SDKUtils.encodingtoStr(responseData));
                // The HTTP status is not checked, so any non-empty body, whatever its status, is
                // passed to BaseHttpUtils.responseData.
                if(TextUtils.isEmpty(responseData)){
                    if(callback != null){
                        callback.onFail(40000, "Server request failed");
                    }
                }else{
                    if(callback != null) {
                        callback.onSuccess(BaseHttpUtils.responseData(responseData));
                    }
                }
            }
        });

    }

    /**
     * Post请求服务器
     * @param url
     * @param params
     * @param callback
     */
    public void post(String url, Map<String, String> params, Map<String, String> headerParams, final OpenCallBack callback){
        // params must be non-null because it is iterated directly. A null value is sent as an
        // empty field, so {a=1, b=null} posts a=1 and b= with no value.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            } else {
                builder.add(entry.getKey(), "");
            }
        }

        String getRequestParamsString = BaseHttpUtils.getRequestParamsToString(params);
        // This string is only for the log; the request itself goes to the plain url with the
        // values in the form body.
        final String str = url+"?\n    "+getRequestParamsString;

        LogUtils.w("[Post request]: > "+str);

        FormBody requestBody = builder.build();
        Request.Builder post_builder = new Request.Builder()
                .url(url)
                .post(requestBody);
        // Headers are optional; a null map sends the request with only OkHttp's own headers.
        if(headerParams != null){
            for(Map.Entry<String, String> entry : headerParams.entrySet()){
                post_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = post_builder.build();
        Call call=client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.w("[Post response]: > " + e.getMessage());
                // Unlike get, the callback is used without a null check here, so callers of post
                // must pass one.
                callback.onFail(40000, "Server request failed");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseData;
                try {
                    responseData = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                LogUtils.w("[Post response]: > " + url + "\n   " + SDKUtils.encodingtoStr(responseData));
                // The response is logged a second time, formatted as JSON and tagged with the url.
                LogUtils.printJson(SDKUtils.encodingtoStr(responseData), url);
                if (TextUtils.isEmpty(responseData)) {
                    callback.onFail(40000, "Server request failed");
                } else {
                    callback.onSuccess(BaseHttpUtils.responseData(responseData));
                }
            }
        });

    }

    /**
     * Post JSON 请求（Content-Type: application/json）
     */
    public void postJson(String url, String jsonBody, Map<String, String> headerParams, final OpenCallBack callback) {
        LogUtils.w("[PostJson request]: > " + url + "?\n    " + jsonBody);

        // The charset in the media type makes OkHttp encode jsonBody as UTF-8.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSON, jsonBody);
        Request.Builder post_builder = new Request.Builder()
                .url(url)
                .post(requestBody);
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                post_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = post_builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.w("[PostJson response]: > " + e.getMessage());
                if (callback != null) {
                    callback.onFail(40000, "Server request failed");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The callback calls sit inside this try, so an exception thrown from onSuccess is
                // caught and followed by an onFail call.
                try {
                    ResponseBody body = response.body();
                    // A missing body is read as an empty string, which then leads to the 40000
                    // failure below.
                    String responseData = body == null ? "" : body.string();
                    LogUtils.w("[PostJson response]: > " + url + "\n   " + SDKUtils.encodingtoStr(responseData));
                    if (callback == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(responseData)) {
                        callback.onFail(40000, "Server request failed");
                    } else {
                        callback.onSuccess(BaseHttpUtils.responseData(responseData));
                    }
                } catch (Exception e) {
                    LogUtils.w("[PostJson response] parse error: > " + e.getMessage());
                    if (callback != null) {
                        callback.onFail(40000, "Server request failed");
                    }
                }
            }
        });
    }

    /**
     * Runs the request on the calling thread and blocks until it finishes, so it must not be
     * called on Android's main thread. It builds the form and headers exactly like post.
     */
    public  ResponseData syncPost(String url, Map<String, String> params, Map<String, String> headerParams) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            } else {
                builder.add(entry.getKey(), "");
            }
        }

        String getRequestParamsString = BaseHttpUtils.getRequestParamsToString(params);
        final String str = url+"?\n    "+getRequestParamsString;

        LogUtils.w("[Post request]: > "+str);

        FormBody requestBody = builder.build();
        Request.Builder post_builder = new Request.Builder()
                .url(url)
                .post(requestBody);
        if(headerParams != null){
            for(Map.Entry<String, String> entry : headerParams.entrySet()){
                post_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = post_builder.build();
        Call call=client.newCall(request);
        try {
            Response response = call.execute();
            String responseData = response.body().string();
            LogUtils.w("[Post response]: > " + url + "\n   " + SDKUtils.encodingtoStr(responseData));
            LogUtils.printJson(SDKUtils.encodingtoStr(responseData), url);
            if (TextUtils.isEmpty(responseData)) {
                // An empty body and an IOException are both returned as ResponseData with code -1
                // and empty remaining fields, so callers test the code instead of catching
                // exceptions.
                return new ResponseData(-1, "Server request failed", "" ,"");
            } else {
                return BaseHttpUtils.responseData(responseData);
            }
        } catch (IOException e) {
            LogUtils.e(e.getMessage());
            return new ResponseData(-1,"request fail", "" ,"");
        }

    }

    /**
     * Sends a multipart form in which the text fields in params come first, followed by one file
     * part named fileField. fileBytes must be non-null, because its length is logged before the
     * request is sent.
     */
    public void uploadFile(String url, String fileField, String fileName, String mediaType, byte[] fileBytes, Map<String, String> params, Map<String, String> headerParams, final OpenCallBack callback) {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        // An empty or null mediaType falls back to application/octet-stream.
        MediaType media = MediaType.parse(TextUtils.isEmpty(mediaType) ? "application/octet-stream" : mediaType);
        multipartBuilder.addFormDataPart(fileField, fileName, RequestBody.create(media, fileBytes));

        LogUtils.w("[Upload request]: > " + url + ", fileName=" + fileName + ", size=" + fileBytes.length);

        Request.Builder upload_builder = new Request.Builder()
                .url(url)
                .post(multipartBuilder.build());
        if (headerParams != null) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                upload_builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = upload_builder.build();
        // Sent through uploadClient, so the upload uses HTTP/1.1 with the same timeouts as the
        // other requests.
        uploadClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e("[Upload response]: > " + e.getMessage());
                // Unlike the other methods, upload failures report code 0 and pass the exception
                // message on, using the fixed text only when that message is empty.
                String msg = TextUtils.isEmpty(e.getMessage()) ? "Server request failed" : e.getMessage();
                callback.onFail(0, msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status is reported with its own HTTP code, e.g. a 413 response
                    // becomes onFail(413, its status message).
                    if (!response.isSuccessful()) {
                        LogUtils.w("[Upload response]: > http code = " + response.code());
                        // Closing releases the connection before the callback runs. code() and
                        // message() come from the status line, so they remain readable after
                        // close.
                        response.close();
                        String msg = TextUtils.isEmpty(response.message()) ? "Server request failed" : response.message();
                        callback.onFail(response.code(), msg);
                        return;
                    }
                    String responseData = response.body() == null ? "" : response.body().string();
                    LogUtils.w("[Upload response]: > " + url + "\n   " + SDKUtils.encodingtoStr(responseData));
                    LogUtils.printJson(SDKUtils.encodingtoStr(responseData), url);
                    if (TextUtils.isEmpty(responseData)) {
                        callback.onFail(0, "Server request failed");
                    } else {
                        callback.onSuccess(BaseHttpUtils.responseData(responseData));
                    }
                } catch (Exception e) {
                    LogUtils.e("[Upload response] parse error: > " + e.getMessage());
                    callback.onFail(0, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "Server request failed");
                }
            }
        });
    }
}
