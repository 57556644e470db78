/*
 * Consent dialog that shows the content field of a JSON config and passes the player's choice to
 * an onConsentListener. Back presses and outside taps cannot close it, so one of its two buttons
 * must.
 */
package com.ralvenor.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.ralvenor.common.R;
import com.ralvenor.common.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户协议引导弹窗：展示配置里的 content，同意进入游戏，拒绝退出；不可取消
 */
public class UserGuideDialog extends Dialog {

    public interface onConsentListener {
        void gotoGameView();

        void exitGame();
    }

    public UserGuideDialog(Activity activity, String config, final onConsentListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tzcomm_user_protect_guide);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        String content = "";
        try {
            // Invalid JSON is only logged; the text stays empty and the dialog still shows both
            // buttons.
            content = new JSONObject(config).optString("content");
        } catch (JSONException e) {
            LogUtils.e("UserGuideDialog config error: " + e.getMessage());
        }
        ((TextView) findViewById(R.id.tx_tips)).setText(content);
        findViewById(R.id.tv_consent).setOnClickListener(v -> {
            // Dismissing before calling the listener means the dialog is already gone if the
            // listener opens another screen or finishes the activity.
            dismiss();
            listener.gotoGameView();
        });
        findViewById(R.id.tv_turn_down).setOnClickListener(v -> {
            dismiss();
            listener.exitGame();
        });
    }
}
