/*
 * Connects the shared channel interface to the YSDK library. init starts YSDK and installs the
 * anti-addiction hook. login shows YSDK's login UI and turns a successful login into a JSON result
 * for the game. pay parses the order and hands its pay_param object to the pay helper, and
 * enterGame reports the role. Every outcome goes back through one static listener stored by init,
 * so init must run before login, pay or logout can report anything. The first activity seen by
 * init or onCreate is kept and used for payment, and onActivityResult is the only lifecycle hook
 * forwarded to YSDK.
 */
package com.ralvenor.channel.yingyongbao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.SimpleYsdkLoginCallback;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.ralvenor.channel.yingyongbao.utils.YSDKAntiAddictHelper;
import com.ralvenor.channel.yingyongbao.utils.YSDKPayHelper;
import com.ralvenor.common.api.ChannelApi;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.juhesdk.module.Global;
import com.ralvenor.common.utils.AppUtils;
import com.ralvenor.common.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdk implements ChannelApi {
    /**
     * This is set only while it is still null, so it keeps the first activity passed to init or
     * onCreate, and later activities never replace it. pay uses this activity rather than its own
     * argument.
     */
    private Activity mActivity;
    /**
     * This field is static, so every instance shares one listener and each init call overwrites
     * it. Every callback site checks it for null, so results produced before init are dropped
     * without notice.
     */
    private static TZGameGlobalListener tzGameGlobalListener;


    @Override
    public void applicationOnCreate(Context application) {
    }

    @Override
    public void init(Activity activity, HashMap<String, Object> extension, TZGameGlobalListener listener) {
        tzGameGlobalListener = listener;
        if (mActivity == null) {
            mActivity = activity;
        }

        try {
            // init and start run in this order inside the try. An exception from either of them,
            // or from the anti-addiction hook, skips the success callback and reports code 0 with
            // the exception message instead.
            YSDKApi.init();
            YSDKApi.start();
            YSDKAntiAddictHelper.setAntiAddictListener(activity, tzGameGlobalListener);
            if (null != tzGameGlobalListener) {
                tzGameGlobalListener.onInitResult(1, "init success");
            }
        }catch (Exception exception){
            if (null != tzGameGlobalListener) {
                tzGameGlobalListener.onInitResult(0, exception.getMessage());
            }
        }

    }

    @Override
    public void login(Activity activity) {
        // Maps a label to a URL for the privacy consent dialog. A URL that is null or empty is
        // left out, so when neither is configured the dialog gets an empty map.
        Map<String,String> privacyAgreement = new HashMap<>();
        String servicesAgreementUrl = Global.getInstance().getRegister_agreement_url();
        if (!TextUtils.isEmpty(servicesAgreementUrl)) {
            privacyAgreement.put("《用户注册服务协议》", servicesAgreementUrl);
        }
        String privacyAgreementUrl = Global.getInstance().getPrivacy_agreement_url();
        if (!TextUtils.isEmpty(privacyAgreementUrl)) {
            privacyAgreement.put("《隐私政策协议》", privacyAgreementUrl);
        }
        // Only the meta-data value "landscape" under TZ_SCREEN_ORIENTATION gives a landscape login
        // UI. A missing value, or any other text, falls back to portrait. A successful login
        // continues in loginVerify, and a kick-out is reported as a logout.
        YSDKApi.loginWithUi(
                new YsdkLoginConfig.Builder()
                        // activity in which the coupon view is shown.
                        .configCouponViewShownInActivityClassName(activity.getClass().getName())
                        // configuration for YSDK's automatic login.
                        .configYsdkAutoLogin(true)
                        // configuration for skipping YSDK anti-addiction.
                        .configSkipYsdkAntiAddiction(false)
                        // configuration for YSDK anti-addiction dialog display.
                        .configYsdkAntiAddictionDialog(true)
                        // configuration for YSDK privacy consent inquiry dialog.
                        .configPrivacyInfo(privacyAgreement)
                        // configuration for whether to display the close button in regular login mode.
                        .configShowCloseButton(false)
                        // configuration for YSDK login error information prompt.
                        .configShowLoginFailToast(true)
                        // configuration for YSDK login methods.
                        .configLoginPlatform(ePlatform.QQ, ePlatform.WX)
                        // configuration for YSDK login UI orientation.
                        .configLoginUiOrientation("landscape".equals(AppUtils.getMetaInfo(activity.getApplicationContext(), "TZ_SCREEN_ORIENTATION")) ? YsdkLoginConfig.YsdkLoginUiOrientation.LANDSCAPE : YsdkLoginConfig.YsdkLoginUiOrientation.PORTRAIT)
                        .create(),
                activity,
                new SimpleYsdkLoginCallback() {

                    @Override
                    public void onYsdkLoginSuccess(UserLoginRet userLoginRet, IYsdkLoginController loginController) {
                        LogUtils.d("onYsdkLoginSuccess: " + userLoginRet.toString());
                        //登录验证封装
                        loginVerify(userLoginRet, loginController);
                    }

                    @Override
                    public void onYsdkLoginKickOut(UserLoginRet ret) {
                        // A kick-out reaches the game as the same onLogOut callback that logout
                        // sends, so the game cannot tell the two apart.
                        LogUtils.d("onYsdkLoginKickOut");
                        if (null != tzGameGlobalListener) {
                            tzGameGlobalListener.onLogOut();
                        }
                    }
                }
        );
    }

    /**
     * Platform code 1 takes the pay token, while codes 2 and 9 take the access token. Any other
     * code leaves both pf and the token empty. The ext string joins the platform, pf, pf_key and
     * token with "|". For example, platform 2 with pf "a", pf_key "b" and access token "t" gives
     * "wx|a|b|t", and an unknown platform with the same data gives "|a|b|".
     */
    private void loginVerify(UserLoginRet userLoginRet, IYsdkLoginController loginController) {
        // 判断登录渠道（1：QQ，2：微信，9：手机）
        String pf = "";
        String currentToken = "";
        switch (userLoginRet.platform) {
            case 1:
                pf = "qq";
                currentToken = userLoginRet.getPayToken();
                break;
            case 2:
                pf = "wx";
                currentToken = userLoginRet.getAccessToken();
                break;
            case 9:
                pf = "phone";
                currentToken = userLoginRet.getAccessToken();
                break;
            default:
                break;
        }
        /**
         * 格式：平台|pf参数|pf_key参数|token
         */
        String gameInfoStr = pf + "|" + userLoginRet.pf + "|" + userLoginRet.pf_key + "|" + currentToken;
        //游戏回调
        loginController.onGameLoginSuccess();

        // onGameLoginSuccess has already been called above. A failure while building this JSON
        // therefore reports code 0 to the game without undoing that call.
        JSONObject params = new JSONObject();
        try {
            params.put("uid", userLoginRet.open_id);
            // token is always the access token, even for platform 1, whose pay token only travels
            // inside ext.
            params.put("token", userLoginRet.getAccessToken());
            params.put("ext", gameInfoStr);
            if (null != tzGameGlobalListener) {
                // On success msg is a JSON object with the keys uid, token and ext.
                tzGameGlobalListener.onLoginResult(1, params.toString());
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage());
            if (null != tzGameGlobalListener) {
                tzGameGlobalListener.onLoginResult(0, e.getMessage());
            }
        }
    }

    @Override
    public void logout(Activity activity) {
        // Logs out of YSDK first and then tells the game. MainActivity answers onLogOut by calling
        // login again, so a logout leads straight back to the login UI.
        YSDKApi.logout();
        if (null != tzGameGlobalListener) {
            tzGameGlobalListener.onLogOut();
        }
    }

    @Override
    public void pay(Activity activity, String order) {
        try {
            JSONObject orderObj = null;
            JSONObject payParamObj = null;
            try {
                // An order string that is not JSON, or that has no pay_param object, is logged
                // here and leaves a variable null. The check below turns that into code 0 with a
                // parameter error message.
                orderObj = new JSONObject(order);
                payParamObj = orderObj.getJSONObject("pay_param");
            } catch (JSONException e) {
                LogUtils.e(e.getMessage());
            }
            if (null != orderObj && null != payParamObj) {
                if (null != tzGameGlobalListener) {
                    // Payment starts only when a listener is set; with no listener nothing happens
                    // and no result is reported. The stored mActivity is passed, not the activity
                    // argument.
                    YSDKPayHelper.startPay(mActivity, payParamObj, tzGameGlobalListener);
                }
            } else {
                LogUtils.e("payDataObj or payParam is null");
                if (null != tzGameGlobalListener) {
                    tzGameGlobalListener.onPayResult(0, "支付失败，参数错误");
                }
            }

        }catch (Exception e){
            // This catches anything the pay helper throws and reports it to the game as a generic
            // order failure with code 0.
            LogUtils.d("下单异常");
            if (null != tzGameGlobalListener) {
                tzGameGlobalListener.onPayResult(0, "下单异常");
            }
        }
    }

    /**
     * Role creation and level-ups are not sent to YSDK; enterGame is the only method that reports
     * role info.
     */
    @Override
    public void createRole(Map<String, Object> extension) {
    }

    @Override
    public void roleUpGrade(Map<String, Object> extension) {
    }

    @Override
    public void enterGame(Map<String, Object> extension) {
        try {
            // role_level stays 0 when the key is missing or its text is empty, and the string "3"
            // gives 3. Text that is not a whole number throws, which skips the report and only
            // logs an error.
            long role_level = 0;
            if(extension.get("role_level") != null && !TextUtils.isEmpty(String.valueOf(extension.get("role_level")))){
                role_level = Long.parseLong(String.valueOf(extension.get("role_level")));
            }
            // server_id goes through String.valueOf, so an Integer 310 becomes "310" and a missing
            // key becomes "null". The other three values are cast and throw if they are not
            // Strings, which is caught below and skips the report. The two 0L values and the
            // trailing null are always passed as constants.
            YSDKApi.reportGameRoleInfo(
                    String.valueOf(extension.get("server_id")),
                    (String) extension.get("server_name"),
                    (String) extension.get("role_id"),
                    (String) extension.get("role_name"),
                    0L,
                    role_level,
                    0L,
                    null);
        }catch (Exception exception){
            LogUtils.e("reportGameRoleInfo err");
        }
    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Every activity result goes to YSDK. Any exception it throws is logged and not passed
            // on.
            YSDKApi.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
            LogUtils.e("onActivityResult error: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (mActivity == null) {
            mActivity = activity;
        }
    }

    @Override
    public boolean hasExitGameDialog() {
        // Returning false makes MainActivity show its own exit confirmation instead of calling
        // showExitGameDialog.
        return false;
    }

    @Override
    public void showExitGameDialog(Activity activity) {

    }

    @Override
    public void reportLoginResult(String result) {
    }

    @Override
    public void tzEvent(String extension) {
    }

    @Override
    public String getValue(String param) {
        // Every parameter yields an empty string.
        return "";
    }

    @Override
    public void openCustomerService(String type) {

    }

    //适配Android 9.0的刘海屏
    private void fitNotch(Activity activity) {
        //读取应用是否声明支持刘海屏
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                boolean notchSupport = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA).metaData.
                        getBoolean("android.notch_support");

                YSDKApi.setNotchSupport(notchSupport);

                if (notchSupport) {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    activity.getWindow().setAttributes(lp);
                    //添加全屏标志
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        } catch (Exception e) {
            LogUtils.e("fitNotch error: " + e.getMessage());
        }
    }
}
