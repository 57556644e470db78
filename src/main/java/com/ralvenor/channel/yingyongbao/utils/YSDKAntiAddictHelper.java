/*
 * Registers a YSDK anti-addiction listener and turns its login-limit and time-limit notices into
 * on-screen instructions. A notice is acted on only when its result code is 0 and a game listener
 * was passed in. The helper picks by ret.type: 1 shows a plain dialog, 2 shows a dialog that logs
 * the user out, and 3 loads ret.url in a popup web view. One static flag is shared by all three
 * branches, so only one notice shows at a time. Each branch sets the flag before showing and
 * reports the execution to YSDK right after showing; the button handlers clear the flag again.
 */
package com.ralvenor.channel.yingyongbao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.utils.LayoutUtil;
import com.ralvenor.common.utils.LogUtils;

public class YSDKAntiAddictHelper {
    /**
     * Static, so it is shared by every activity passed in. Its setters are the three branches of
     * executeInstruction, and changeExecuteState(false) in the button handlers clears it. While it
     * is true, new notices are dropped rather than queued.
     */
    private static boolean mAntiAddictExecuteState;

    /**
     * 设置防沉迷监听器
     */
    public static void setAntiAddictListener(Activity activity, TZGameGlobalListener tzGameGlobalListener) {
        // Both callbacks use the same filter: a notice with a non-zero ret, or one with no game
        // listener, is ignored with no log.
        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
            @Override
            public void onLoginLimitNotify(AntiAddictRet ret) {
                if (ret.ret == 0 && tzGameGlobalListener != null) {
                    executeInstruction(activity, ret, tzGameGlobalListener);
                }
            }

            @Override
            public void onTimeLimitNotify(AntiAddictRet msg) {
                if (msg.ret == 0 && tzGameGlobalListener != null) {
                    executeInstruction(activity, msg, tzGameGlobalListener);
                }
            }
        });
        // Closing the YSDK registration window only writes a warning log; the game is not told.
        YSDKApi.setAntiRegisterWindowCloseListener(() -> LogUtils.w("关闭窗口"));
    }


    /**
     * 执行防沉迷指令
     */
    private static void executeInstruction(Activity activity, AntiAddictRet ret,
                                           TZGameGlobalListener tzGameGlobalListener) {
        // Copied into a final local so the close-button handler can read it after this method has
        // returned.
        final int modal = ret.modal;
        final int type = ret.type;
        switch (type) {
            // 仅提示的对话框
            case 1:
                // A notice that arrives while another is on screen is discarded here. It is not
                // reported to YSDK either.
                if (mAntiAddictExecuteState) {
                    return;
                }
                mAntiAddictExecuteState = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(ret.title);
                builder.setMessage(ret.content);
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeExecuteState(false);
                    }
                });

                // Non-cancelable, so the back key or an outside tap cannot close the dialog. Only
                // the button closes it, and the button is the only place the flag gets reset.
                builder.setCancelable(false);
                builder.show();
                // The report is sent once the dialog is shown, before the user has tapped
                // anything.
                YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                break;
            // 提示框
            case 2:
                if (mAntiAddictExecuteState) {
                    return;
                }
                mAntiAddictExecuteState = true;
                // 弹框的情况，必须把用户踢下线
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle(ret.title);
                alertDialog.setMessage(ret.content);
                alertDialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The order is to leave YSDK first, then tell the game, and only then
                        // allow the next notice.
                        YSDKApi.logout();
                        if (tzGameGlobalListener != null) {
                            tzGameGlobalListener.onLogOut();
                        }
                        changeExecuteState(false);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
                YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                break;
            // 独立H5的情况
            case 3:
                if (mAntiAddictExecuteState) {
                    return;
                }
                mAntiAddictExecuteState = true;
                // The layout and view IDs are looked up by resource name at run time through
                // LayoutUtil, not through a generated R class.
                View contentView = View.inflate(activity, LayoutUtil.getIdByName("pop_window_web_layout", "layout", activity), null);
                WebView webView = contentView.findViewById(LayoutUtil.getIdByName("pop_window_webview", "id", activity));

                WebSettings settings = webView.getSettings();
                //如果访问的页面中要与Javascript交互，则WebView必须设置支持Javascript
                settings.setJavaScriptEnabled(true);
                // Setting a WebViewClient keeps link navigation inside this WebView rather than
                // handing URLs to an external browser.
                webView.setWebViewClient(new WebViewClient());
                //指定加载的网址
                webView.loadUrl(ret.url);
                // The size is fixed at 1000 by 1000 pixels whatever the screen density.
                final PopupWindow popupWindow = new PopupWindow(contentView, 1000, 1000);
                popupWindow.setTouchable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // 关闭按钮
                Button closeButton = contentView.findViewById(LayoutUtil.getIdByName("pop_window_close", "id", activity));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, with modal 1 a tap logs out of YSDK, notifies the game,
                        // then dismisses. With any other modal value the tap only dismisses and
                        // resets the flag.
                        if (modal == 1) {// 强制模式下先登出再关闭
                            YSDKApi.logout();
                            if (tzGameGlobalListener != null) {
                                tzGameGlobalListener.onLogOut();
                            }
                        }
                        popupWindow.dismiss();
                        changeExecuteState(false);
                    }
                });
                popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                break;
            default:
                break;
        }

    }

    /**
     * Called from the click handlers so that inner classes change the shared flag through one
     * place.
     */
    private static void changeExecuteState(boolean executeState) {
        mAntiAddictExecuteState = executeState;
    }
}
