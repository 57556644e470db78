/*
 * Launch screen that asks the user for consent before handing off to the game's load activity.
 * onCreate makes the window full-screen and immersive, shows a blank white layout, and forwards at
 * once if consent was already stored in SDKDataConfig. Otherwise it requests a guide config using
 * app_id and channel_id. On success it shows UserGuideDialog: agreeing stores the flag and
 * forwards, and refusing exits the process. Any failure shows NetErrDialog, and dismissing it also
 * exits, unless consent has been stored by then.
 */
package com.ralvenor.common.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralvenor.common.base.config.SDKDataConfig;
import com.ralvenor.common.base.http.ResponseData;
import com.ralvenor.common.base.http.api.TZHttpManager;
import com.ralvenor.common.base.model.UserGuideConfigModel;
import com.ralvenor.common.callback.TzCallback;
import com.ralvenor.common.dialog.NetErrDialog;
import com.ralvenor.common.dialog.UserGuideDialog;
import com.ralvenor.common.plugin.TzAdSdk;
import com.ralvenor.common.utils.AppUtils;
import com.ralvenor.common.utils.LogUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGuideActivity extends Activity {

    // 全屏参数
    private final int visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 前修复 Android 8.0 屏幕方向崩溃
        AppUtils.fixAndroid8OrientationCrash(this);
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        getWindow().getDecorView().setSystemUiVisibility(visibility);//隐藏pad虚拟键
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The cutout mode field only exists from Android P (API 28), so older devices skip it. The
        // edited params take effect only once they are passed back through setAttributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutUtils.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(lp);
        }
        // An empty white, centred layout that serves as the backdrop while the config request and
        // its dialogs are pending.
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setBackgroundColor(Color.WHITE);
        linearLayout.setGravity(Gravity.CENTER);
        setContentView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // If consent is already stored, no network request is made and the activity forwards
        // straight to the game.
        if (SDKDataConfig.getIsAgrreeGuide(this)) {
            userGotoGameView();
            return;
        }
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("app_id", SDKDataConfig.getTzAppid(this));
        requestMap.put("channel_id", SDKDataConfig.getTzChannelid(this));
        new UserGuideConfigModel(requestMap, new TzCallback<ResponseData>() {
            @Override
            public void onSuccess(ResponseData response) {
                try {
                    // The response data must be a JSON object with an object under "config", e.g.
                    // {"config":{...}}. A missing config or unparsable data is routed to onFail,
                    // which shows the network error dialog.
                    JSONObject json = new JSONObject(response.getData());
                    JSONObject config = json.optJSONObject("config");
                    if (config == null) {
                        onFail(0, "config is null");
                        return;
                    }
                    String configMessage = config.toString();

                    // 使用 Handler 确保在主线程中显示对话框
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The request can complete after the activity has finished, so no
                            // dialog is built for a dead activity.
                            if (!isActivityAlive()) {
                                return;
                            }
                            UserGuideDialog dialog = new UserGuideDialog(UserGuideActivity.this, configMessage, new UserGuideDialog.onConsentListener() {
                                @Override
                                public void gotoGameView() {
                                    // The flag is saved before forwarding, so the next launch
                                    // takes the early-return path in onCreate.
                                    SDKDataConfig.setIsAgrreeGuide(UserGuideActivity.this, true);
                                    userGotoGameView();
                                }

                                @Override
                                public void exitGame() {
                                    userExitGame();
                                }
                            });
                            // If show throws, the method returns before the 979 log call, so that
                            // log is sent only for a dialog that was actually displayed.
                            try {
                                dialog.show();
                            } catch (Exception e) {
                                LogUtils.e("UserGuideDialog show error: " + e.getMessage());
                                return;
                            }
                            // 用户引导埋点
                            TZHttpManager.getInstance().sdkLog(UserGuideActivity.this, 979, response.getData());
                        }
                    });
                } catch (JSONException e) {
                    onFail(0, e.getMessage());
                }
            }

            @Override
            public void onFail(int errCode, final String errMsg) {
                // Checks the stored consent again, so a user who already agreed goes on to the
                // game instead of being shown the error and exit path.
                if (SDKDataConfig.getIsAgrreeGuide(UserGuideActivity.this)) {
                    userGotoGameView();
                    return;
                }
                //获取失败 直接展示网络异常并退出游戏
                //埋点 网络异常展示
                TZHttpManager.getInstance().sdkLog(UserGuideActivity.this, 985, errMsg);
                // Posted to the main looper because the dialog must be created on the UI thread,
                // and the failure may arrive from a background callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityAlive()) {
                            NetErrDialog netErrDialog = new NetErrDialog(UserGuideActivity.this);
                            //用dialog.setOnDismissListener 兜底dialog dismiss 后退出游戏。
                            netErrDialog.setOnDismissListener(dialog -> {
                                userExitGame();
                            });
                            // A failed show is only logged. No dismiss will then fire, so the
                            // activity stays on its blank screen.
                            try {
                                netErrDialog.show();
                            } catch (Exception e) {
                                LogUtils.e("NetErrDialog show error: " + e.getMessage());
                            }
                        }
                    }
                });

            }
        }).executeTask();
    }

    /**
     * Builds an explicit intent for the class named by AppUtils.getGameLoadActivity inside this
     * app's own package. It copies any data URI from the launching intent so the game still
     * receives it. It then finishes so this screen leaves the back stack.
     */
    private void userGotoGameView() {
        String packageName = getPackageName();
        LogUtils.d("packageName:" + packageName);
        String mainActivityClassName = AppUtils.getGameLoadActivity(this);
        LogUtils.d("main activity:" + mainActivityClassName);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, mainActivityClassName));
        if (getIntent() != null && getIntent().getData() != null) {
            intent.setData(getIntent().getData());
        }
        startActivity(intent);
        finish();
    }

    /**
     * True only while the activity is neither finishing nor destroyed. Both posted runnables check
     * it before touching any UI.
     */
    private boolean isActivityAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Finishes the activity and then ends the whole process with System.exit(0).
     */
    private void userExitGame() {
        finish();
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TzAdSdk.getInstance().onLauncherResume(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
