package com.tencent.ysdk.framework.login;

/** Stand-in for Tencent YSDK's IYsdkLoginController (the sign-in and billing service cannot be had here): lets the game confirm its own login. */
public interface IYsdkLoginController {
    void onGameLoginSuccess();
}
