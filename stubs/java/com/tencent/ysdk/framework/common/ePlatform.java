package com.tencent.ysdk.framework.common;

/** Stand-in for Tencent YSDK's ePlatform (the sign-in and billing service cannot be had here): the sign-in platforms and their numeric codes. */
public enum ePlatform {
    None(0), QQ(1), WX(2), Guest(3);

    private final int value;

    ePlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
