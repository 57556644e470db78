/*
 * Keeps the SDK's local settings. The app and channel ids come from string resources. The device
 * UUID and the guide-consent flag live in one private SharedPreferences file, which every accessor
 * reopens through prefs.
 */
package com.ralvenor.common.base.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvenor.common.R;

/**
 * SDK 本地配置：appid / channelid 来自字符串资源，其余存于 SharedPreferences(tzsdk_prefs)
 */
public class SDKDataConfig {

    private static final String PREFS_NAME = "tzsdk_prefs";
    private static final String KEY_UUID = "tz_uuid";
    private static final String KEY_AGREE_GUIDE = "is_agree_guide";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getTzAppid(Context context) {
        return context.getString(R.string.tz_app_id);
    }

    public static String getTzChannelid(Context context) {
        return context.getString(R.string.tz_channel_id);
    }

    /**
     * Returns "" until a UUID has been saved, and DeviceUtils.getUUID treats that empty value as
     * missing.
     */
    public static String getTzUUID(Context context) {
        return prefs(context).getString(KEY_UUID, "");
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so a
     * following getTzUUID already sees the new value.
     */
    public static void setTzUUID(Context context, String uuid) {
        prefs(context).edit().putString(KEY_UUID, uuid).apply();
    }

    public static boolean getIsAgrreeGuide(Context context) {
        return prefs(context).getBoolean(KEY_AGREE_GUIDE, false);
    }

    public static void setIsAgrreeGuide(Context context, boolean agree) {
        prefs(context).edit().putBoolean(KEY_AGREE_GUIDE, agree).apply();
    }
}
