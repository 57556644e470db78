/*
 * Holds the relative endpoint paths for the SDK's server calls; each is a static, non-final string
 * that callers combine with a host before passing it to TZHttpClient.
 */
package com.ralvenor.common.base.http.api;

/**
 * 接口地址
 */
public class TZApiUrl {

    /*************************************** sdk接口 ***************************************/

    public static String SDK_CONFIG2 = "/api/config2";

    //初始化或者更新配置
    public static String SDK_INIT = "/api/config";

    //通用历史订单补发
    public static String SDK_REORDER = "/sdk/repairorder";

    //充值创建订单账号信息校验
    public static String SDK_CHECK_ORDER = "/api/order/check";

    //登陆&创建账号
    public static String SDK_LOGIN = "/sdk/login";

    //支付信息数据上报
    public static String SDK_PAY = "/sdk/pay";

    //统计日志数据上传
    public static String SDK_LOG = "/log/button/click";

    //实名认证接口
    public static String SDK_REAL_AUTH = "/api/user/real_auth";

    // 游戏授权回调
    public static String SDK_GAME_AUTH_CALLBACK = "/third_api/zijie/game_auth_callback";


    // 获取用户信息
    public static String SDK_USER_INFO = "/api/user/info";

    //检查图片是否允许上传
    public static String SDK_CHECK_IMG_UPLOAD = "/policy_center/check_img_upload";

    //上报日志接口
    public static String SDK_LOG_TT = "/log/tt";

    //行为上报
    public static String SDK_REPORT_ACTION = "/log/client/report_action";

    //渠道自定义
    //邀请返利用户信息获取
    public static String SDK_GET_TRANSFER_INFO = "/redbag/user/gettransferinfo";

    //OAID 证书获取
    public static String SDK_GET_CERT = "/api/oaid/getCert";

    //强制更新
    public static String SDK_FORCE_UPDATE = "/api/android/vr/force_check";

    /**
     * Checks whether a hotfix is available, alongside the force-update path above.
     */
    public static String SDK_HOTFIX_CHECK = "/api/android/vr/check";

    /**
     * Queries the ticket red-dot state.
     */
    public static String SDK_TICKET_REDDOT = "/ticket/reddot";
}
