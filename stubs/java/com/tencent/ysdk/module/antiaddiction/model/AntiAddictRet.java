package com.tencent.ysdk.module.antiaddiction.model;

/** Stand-in for Tencent YSDK's AntiAddictRet (the sign-in and billing service cannot be had here): a play-time limit notice. */
public class AntiAddictRet {
    public int ret;
    public int type;
    public int modal;
    public String title;
    public String content;
    public String url;

    @Override
    public String toString() {
        return "AntiAddictRet{ret=" + ret + ", type=" + type + ", modal=" + modal + ", title=" + title
                + ", content=" + content + ", url=" + url + "}";
    }
}
