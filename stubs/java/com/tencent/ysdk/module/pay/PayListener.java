package com.tencent.ysdk.module.pay;

/** Stand-in for Tencent YSDK's PayListener (the sign-in and billing service cannot be had here): receives the outcome of a purchase. */
public interface PayListener {
    void OnPayNotify(PayRet ret);
}
