package com.tencent.ysdk.module.pay;

/** Stand-in for Tencent YSDK's PayRet (the sign-in and billing service cannot be had here): the outcome of a purchase. */
public class PayRet {
    public int ret;
    public int payState;
    public int flag;

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", payState=" + payState + ", flag=" + flag + "}";
    }
}
