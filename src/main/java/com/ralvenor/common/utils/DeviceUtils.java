/*
 * Gives each install a stable random identifier, stored through SDKDataConfig and sent with every
 * platform request.
 */
package com.ralvenor.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralvenor.common.base.config.SDKDataConfig;

import java.util.UUID;

public class DeviceUtils {

    /**
     * 设备 UUID：已存则返回，否则生成一个随机 UUID 先存再返回
     */
    public static synchronized String getUUID(Context context) {
        // Synchronized so that two simultaneous first calls cannot save different UUIDs.
        String uuid = SDKDataConfig.getTzUUID(context);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SDKDataConfig.setTzUUID(context, uuid);
        }
        return uuid;
    }
}
