/*
 * Immutable holder for one parsed server reply, built by BaseHttpUtils.responseData; callers check
 * for code 0 before reading getData.
 */
package com.ralvenor.common.base.http;

/**
 * 服务器返回：code 为 0 表示成功，data 为返回中 data 字段的 JSON 文本，body 为原始返回
 */
public class ResponseData {

    private final int code;
    private final String msg;
    /**
     * Empty when the reply has no data field, the field is JSON null, or the body was not JSON.
     */
    private final String data;
    private final String body;

    public ResponseData(int code, String msg, String data, String body) {
        this.code = code;
        this.msg = msg;
        this.data = data;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public String getBody() {
        return body;
    }
}
