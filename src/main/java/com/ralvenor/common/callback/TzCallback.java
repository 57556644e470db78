/*
 * Success-or-failure callback, used for server replies and for the red-dot flag.
 */
package com.ralvenor.common.callback;

/**
 * 通用结果回调
 */
public interface TzCallback<T> {

    void onSuccess(T data);

    void onFail(int code, String msg);
}
