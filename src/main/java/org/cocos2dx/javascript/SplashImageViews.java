/*
 * Creates a black-backed splash image that fills its bounds and consumes touches.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.tencent.tmgp.gzxy.xyxyj.R;

final class SplashImageViews {
    static ImageView createSplashImage(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setImageResource(R.drawable.splash_image);
        // FIT_XY stretches the image to the view without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setClickable(true);
        return imageView;
    }
}
