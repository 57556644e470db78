/*
 * Puts an Activity window into sticky immersive fullscreen: it hides the status and navigation
 * bars and lays content out beneath them. From Android 9 it also lets content extend into
 * short-edge display cutouts, and it paints both bars black.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.ralvenor.common.activity.DisplayCutoutUtils;

final class WindowStyler {
    static void applyImmersiveMode(Activity activity) {
        int fullscreenFlags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        activity.getWindow().getDecorView().setSystemUiVisibility(fullscreenFlags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            DisplayCutoutUtils.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            // The changed attributes are written back so the cutout mode takes effect.
            activity.getWindow().setAttributes(params);
        }

        // Black bars stay consistent when the system bars are briefly revealed by a swipe.
        activity.getWindow().setNavigationBarColor(Color.BLACK);
        activity.getWindow().setStatusBarColor(Color.BLACK);
    }
}
