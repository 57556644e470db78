/*
 * Builds a full-screen restart overlay that blocks touches. It is a black root holding a
 * center-cropped background image, plus a rounded translucent panel placed 96dp above the bottom
 * edge. buildOverlay is the entry point: it takes the root from buildBackground and adds the
 * panel. The panel always holds a white spinner, and holds the message and an animated dots label
 * only when restartText is non-empty. The dots animate only while the view is attached to a
 * window, and all sizes go through dpToPx so they scale with screen density.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.tmgp.gzxy.xyxyj.R;

final class RestartOverlayViews {
    /**
     * Returns a new view tree on each call; the dots animation starts only once this tree is
     * attached to a window.
     */
    static View buildOverlay(Context context, String restartText) {
        FrameLayout root = buildBackground(context);
        root.addView(buildPanel(context, restartText), buildPanelLayoutParams(context));
        return root;
    }

    private static TextView buildAnimatedDots(Context context) {
        final TextView dots = new TextView(context);
        dots.setTextColor(Color.WHITE);
        dots.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dots.setIncludeFontPadding(false);
        dots.setGravity(Gravity.LEFT);
        // Measures the widest state, three dots, and pins it as the minimum width, so the label
        // keeps one width and the text before it does not shift as dots come and go.
        StringBuilder longest = new StringBuilder();
        for (int i = 0; i < 3; i++) longest.append('.');
        dots.setText(longest);
        dots.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        dots.setMinWidth(dots.getMeasuredWidth());

        // (空) -> . -> .. -> ... 循环，每 400ms 一步
        final Runnable tick = new Runnable() {
            // Starts at 3 so the first tick wraps to 0 and shows the empty state, giving the cycle
            // 0, 1, 2, 3 dots.
            private int n = 3;

            @Override
            public void run() {
                n = (n + 1) % 4;
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < n; i++) s.append('.');
                dots.setText(s);
                // Reschedules itself, so the loop keeps running until the detach listener removes
                // it.
                dots.postDelayed(this, 400);
            }
        };
        // Posting on attach and removing on detach ties the loop to the window, so a removed
        // overlay leaves no callback queued on the view.
        dots.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Until this first tick fires, the label keeps the three dots set during
                // measuring.
                v.postDelayed(tick, 400);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeCallbacks(tick);
            }
        });
        return dots;
    }

    private static TextView buildMessageText(Context context, String restartText) {
        TextView text = new TextView(context);
        text.setText(restartText);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setIncludeFontPadding(false);
        return text;
    }

    private static View buildPanel(Context context, String restartText) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setBackground(buildPanelBackground(context));
        panel.setPadding(dpToPx(context, 18), dpToPx(context, 10), dpToPx(context, 18), dpToPx(context, 10));

        panel.addView(buildSpinner(context), buildSpinnerLayoutParams(context));
        // Null or empty text gives a spinner-only panel, with no message and no dots.
        if (restartText != null && restartText.length() > 0) {
            panel.addView(buildMessageText(context, restartText), buildTextLayoutParams(context));
            // The dots get no margin, so they sit directly after the message text.
            panel.addView(buildAnimatedDots(context));
        }
        return panel;
    }

    private static GradientDrawable buildPanelBackground(Context context) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        // Black at alpha 0x99, about 60% opacity, so the background image shows through the panel.
        background.setColor(0x99000000);
        background.setCornerRadius(dpToPx(context, 18));
        return background;
    }

    private static FrameLayout.LayoutParams buildPanelLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Keeps the panel clear of the bottom edge at 96dp.
        params.bottomMargin = dpToPx(context, 96);
        return params;
    }

    static FrameLayout buildBackground(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        // Clickable so taps on the overlay are consumed here instead of reaching views underneath.
        root.setClickable(true);

        ImageView bg = new ImageView(context);
        bg.setImageResource(R.drawable.restart_bg);
        // CENTER_CROP fills the whole root and crops the overflow while keeping the image's aspect
        // ratio.
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private static ProgressBar buildSpinner(Context context) {
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        return spinner;
    }

    private static int dpToPx(Context context, int dp) {
        // The float result is truncated: for example, 18dp at density 2.75 gives 49.5, which is
        // returned as 49.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    private static LinearLayout.LayoutParams buildTextLayoutParams(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts a 10dp gap between the spinner and the message.
        params.leftMargin = dpToPx(context, 10);
        return params;
    }

    private static LinearLayout.LayoutParams buildSpinnerLayoutParams(Context context) {
        // A fixed 22dp square replaces the spinner's default size.
        int size = dpToPx(context, 22);
        return new LinearLayout.LayoutParams(size, size);
    }
}
