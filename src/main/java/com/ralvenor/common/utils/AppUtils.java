/*
 * Helpers for the host app. They read manifest meta-data values, such as the server host and the
 * game activity name, and patch the orientation of translucent activities on Android 8.0.
 */
package com.ralvenor.common.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;

public class AppUtils {

    /**
     * 读取 application 的 meta-data，未配置时返回 ""
     */
    public static String getMetaInfo(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null && meta.get(key) != null) {
                // String.valueOf returns numeric or boolean meta-data as text, so 5 becomes "5";
                // missing keys and lookup errors both give "".
                return String.valueOf(meta.get(key));
            }
        } catch (Exception e) {
            LogUtils.e("getMetaInfo " + key + " error: " + e.getMessage());
        }
        return "";
    }

    /**
     * 同意引导后要打开的游戏 Activity（meta-data TZ_GAME_LOAD_ACTIVITY）
     */
    public static String getGameLoadActivity(Context context) {
        return getMetaInfo(context, "TZ_GAME_LOAD_ACTIVITY");
    }

    /**
     * Android 8.0 上透明 Activity 固定方向会崩溃，此时把方向改为不指定
     */
    public static void fixAndroid8OrientationCrash(Activity activity) {
        // Matches API 26 exactly; 8.1 (O_MR1) and every other version return at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            TypedArray ta = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
            boolean translucent = ta.getBoolean(0, false);
            // Recycled right after reading, since TypedArray instances are pooled.
            ta.recycle();
            if (translucent) {
                // 8.0 上此时调用 setRequestedOrientation 本身也会抛异常，只能直接改 ActivityInfo
                Field field = Activity.class.getDeclaredField("mActivityInfo");
                field.setAccessible(true);
                ActivityInfo info = (ActivityInfo) field.get(activity);
                info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        } catch (Exception e) {
            LogUtils.e("fixAndroid8OrientationCrash error: " + e.getMessage());
        }
    }
}
