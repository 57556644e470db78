/*
 * Sets a window's display cutout mode by writing the given mode into its layout params.
 */
package com.ralvenor.common.activity;

import android.view.WindowManager;

public final class DisplayCutoutUtils {

    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
