/*
 * Game-facing result callbacks; the platform reports its own failures with code 0.
 */
package com.ralvenor.common.callback;

/**
 * 游戏全局回调；code 为 1 表示成功
 */
public interface TZGameGlobalListener {

    void onInitResult(int code, String msg);

    void onLoginResult(int code, String msg);

    void onLogOut();

    void onPayResult(int code, String msg);

    void doExitGame();
}
