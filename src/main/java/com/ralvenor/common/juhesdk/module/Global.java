/*
 * Process-wide holder for the agreement links delivered in the platform init reply.
 * TZGamePlatform.init writes them, and the channel's login screen shows them.
 */
package com.ralvenor.common.juhesdk.module;

/**
 * 初始化配置中下发的全局数据
 */
public class Global {

    private static final Global INSTANCE = new Global();

    /**
     * Volatile because init writes these from the reply callback and login reads them later; both
     * start as "".
     */
    private volatile String register_agreement_url = "";
    private volatile String privacy_agreement_url = "";

    public static Global getInstance() {
        return INSTANCE;
    }

    public String getRegister_agreement_url() {
        return register_agreement_url;
    }

    public void setRegister_agreement_url(String register_agreement_url) {
        this.register_agreement_url = register_agreement_url;
    }

    public String getPrivacy_agreement_url() {
        return privacy_agreement_url;
    }

    public void setPrivacy_agreement_url(String privacy_agreement_url) {
        this.privacy_agreement_url = privacy_agreement_url;
    }
}
