package com.tencent.ysdk.framework.login;

import com.tencent.ysdk.framework.common.ePlatform;

import java.util.Arrays;
import java.util.Map;

/** Stand-in for Tencent YSDK's YsdkLoginConfig (the sign-in and billing service cannot be had here): holds the login UI settings. */
public class YsdkLoginConfig {

    public enum YsdkLoginUiOrientation { LANDSCAPE, PORTRAIT }

    private String couponViewActivity;
    private boolean autoLogin;
    private boolean skipAntiAddiction;
    private boolean antiAddictionDialog;
    private Map<String, String> privacyInfo;
    private boolean showCloseButton;
    private boolean showLoginFailToast;
    private ePlatform[] platforms = new ePlatform[0];
    private YsdkLoginUiOrientation orientation;

    private YsdkLoginConfig() {
    }

    /** The configured platforms, in the order given. */
    public ePlatform[] getLoginPlatforms() {
        return platforms;
    }

    @Override
    public String toString() {
        return "YsdkLoginConfig{couponViewActivity=" + couponViewActivity
                + ", autoLogin=" + autoLogin
                + ", skipAntiAddiction=" + skipAntiAddiction
                + ", antiAddictionDialog=" + antiAddictionDialog
                + ", privacyInfo=" + privacyInfo
                + ", showCloseButton=" + showCloseButton
                + ", showLoginFailToast=" + showLoginFailToast
                + ", platforms=" + Arrays.toString(platforms)
                + ", orientation=" + orientation + "}";
    }

    public static class Builder {
        private final YsdkLoginConfig config = new YsdkLoginConfig();

        public Builder configCouponViewShownInActivityClassName(String className) {
            config.couponViewActivity = className;
            return this;
        }

        public Builder configYsdkAutoLogin(boolean autoLogin) {
            config.autoLogin = autoLogin;
            return this;
        }

        public Builder configSkipYsdkAntiAddiction(boolean skip) {
            config.skipAntiAddiction = skip;
            return this;
        }

        public Builder configYsdkAntiAddictionDialog(boolean show) {
            config.antiAddictionDialog = show;
            return this;
        }

        public Builder configPrivacyInfo(Map<String, String> privacyInfo) {
            config.privacyInfo = privacyInfo;
            return this;
        }

        public Builder configShowCloseButton(boolean show) {
            config.showCloseButton = show;
            return this;
        }

        public Builder configShowLoginFailToast(boolean show) {
            config.showLoginFailToast = show;
            return this;
        }

        public Builder configLoginPlatform(ePlatform... platforms) {
            config.platforms = platforms;
            return this;
        }

        public Builder configLoginUiOrientation(YsdkLoginUiOrientation orientation) {
            config.orientation = orientation;
            return this;
        }

        public YsdkLoginConfig create() {
            return config;
        }
    }
}
