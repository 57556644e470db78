/*
 * Holds one sign-in result: four public account fields, two tokens read only through getters, and
 * a toString that prints all six values.
 */
package com.tencent.ysdk.module.user;

/** Stand-in for Tencent YSDK's UserLoginRet (the sign-in and billing service cannot be had here): the result of a sign-in. */
public class UserLoginRet {
    public int platform;
    public String open_id;
    public String pf;
    public String pf_key;

    private String accessToken;
    private String payToken;

    public UserLoginRet() {
    }

    public UserLoginRet(int platform, String openId, String pf, String pfKey, String accessToken, String payToken) {
        this.platform = platform;
        this.open_id = openId;
        this.pf = pf;
        this.pf_key = pfKey;
        this.accessToken = accessToken;
        this.payToken = payToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPayToken() {
        return payToken;
    }

    @Override
    public String toString() {
        return "UserLoginRet{platform=" + platform + ", open_id=" + open_id + ", pf=" + pf
                + ", pf_key=" + pf_key + ", accessToken=" + accessToken + ", payToken=" + payToken + "}";
    }
}
