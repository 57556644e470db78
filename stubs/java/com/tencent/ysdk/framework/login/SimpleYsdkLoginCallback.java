package com.tencent.ysdk.framework.login;

import com.tencent.ysdk.module.user.UserLoginRet;

/** Stand-in for Tencent YSDK's SimpleYsdkLoginCallback (the sign-in and billing service cannot be had here): login callbacks, no-op by default. */
public abstract class SimpleYsdkLoginCallback {
    public void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController controller) {
    }

    public void onYsdkLoginKickOut(UserLoginRet ret) {
    }
}
