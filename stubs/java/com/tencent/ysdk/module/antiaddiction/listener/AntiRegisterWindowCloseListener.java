package com.tencent.ysdk.module.antiaddiction.listener;

/** Stand-in for Tencent YSDK's AntiRegisterWindowCloseListener (the sign-in and billing service cannot be had here): told when the real-name window closes. */
public interface AntiRegisterWindowCloseListener {
    void onWindowClose();
}
