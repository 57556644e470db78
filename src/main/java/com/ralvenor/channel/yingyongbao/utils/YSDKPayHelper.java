/*
 * Starts a YSDK goods purchase with a zone ID that defaults to "1", pass-through parameters from
 * url_params, and a product icon taken from a drawable resolved by name and encoded as PNG bytes.
 * The pay callback maps each PayRet to a code and message, and onPayResult logs them and passes
 * them to the game listener. The code is 1 only when ret is 0 and payState is 0; every other
 * outcome gives 0. Flag 3100 also logs the user out of YSDK and calls onLogOut.
 */
package com.ralvenor.channel.yingyongbao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.utils.LayoutUtil;
import com.ralvenor.common.utils.LogUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class YSDKPayHelper {

    /**
     * 拉起腾讯应用宝支付
     */
    public static void startPay(Context context, JSONObject payInfoJson,
                                TZGameGlobalListener tzGameGlobalListener) {
        String zoneId = payInfoJson.optString("zoneId", "1"); //区服ID
        // With no default given, JSONObject.optString returns an empty string when the key is
        // absent.
        String remark = payInfoJson.optString("url_params"); //透传参数
        //商品图标以字节流传入
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), LayoutUtil.getIdByName("tz_sdk_ysdk_goods_icon", "drawable", context));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] picData = baos.toByteArray();
        YSDKApi.buyGoods(zoneId, remark, picData, "", new PayListener() {
            @Override
            public void OnPayNotify(PayRet ret) {
                LogUtils.d("ret: " + ret);
                // A ret of 0 means the pay flow ended; payState then says how. A non-zero ret
                // falls through to the flag codes below.
                if (ret.ret == 0) {
                    switch (ret.payState) {
                        // An unknown outcome is reported as code 0, the same as a failure, so the
                        // game never sees it as a success.
                        case -1:
                            // 支付结果未知
                            onPayResult(0, "支付完毕，支付结果未知", tzGameGlobalListener);
                            break;
                        case 0:
                            // 支付成功
                            onPayResult(1, "支付完毕", tzGameGlobalListener);
                            break;
                        case 1:
                            // 用户主动取消支付
                            onPayResult(0, "用户取消支付", tzGameGlobalListener);
                            break;
                        default:
                            // 支付异常
                            onPayResult(0, "支付异常", tzGameGlobalListener);
                            break;
                    }
                } else {
                    switch (ret.flag) {
                        case 4001:
                            onPayResult(0, "用户取消支付", tzGameGlobalListener);
                            break;
                        case 4002:
                            // The whole PayRet string is appended so that the log and the game
                            // message carry the raw fields.
                            onPayResult(0, "支付失败，参数错误: " + ret, tzGameGlobalListener);
                            break;
                        case 3100:
                            onPayResult(0, "登陆态过期，请重新登录: " + ret, tzGameGlobalListener);
                            // The game receives the failure result first, then the logout notice.
                            YSDKApi.logout();
                            tzGameGlobalListener.onLogOut();
                            break;
                        default:
                            onPayResult(0, "支付异常: " + ret, tzGameGlobalListener);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Success is logged at debug level and anything else at error level. The same code and message
     * then go to the game unchanged.
     */
    private static void onPayResult(int code, String message, TZGameGlobalListener tzGameGlobalListener) {
        if (code == 1) {
            LogUtils.d(message);
        } else {
            LogUtils.e(message);
        }
        tzGameGlobalListener.onPayResult(code, message);
    }
}
