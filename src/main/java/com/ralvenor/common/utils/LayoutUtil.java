/*
 * Looks up resources by name at runtime, such as popup view ids in tests; an unknown name gives 0.
 */
package com.ralvenor.common.utils;

import android.content.Context;

public class LayoutUtil {

    /**
     * 按名称取应用包内的资源 id；找不到时为 0
     */
    public static int getIdByName(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
