/*
 * Untitled dialog telling the player the network failed; its button only dismisses it.
 */
package com.ralvenor.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.ralvenor.common.R;

/**
 * 网络异常提示弹窗，点确定关闭
 */
public class NetErrDialog extends Dialog {

    public NetErrDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tzcomm_dialog_net_err);
        findViewById(R.id.net_err_btn).setOnClickListener(v -> dismiss());
    }
}
