package com.ralvenor.common.plugin;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the maker's ad plugin (the ad service is not rebuilt here): only logs what it is told. */
public final class TzAdSdk {
    private static final TzAdSdk INSTANCE = new TzAdSdk();

    private TzAdSdk() {
    }

    public static TzAdSdk getInstance() {
        return INSTANCE;
    }

    public void onLauncherResume(Activity activity) {
        Log.i("TzAdSdk", "onLauncherResume " + activity.getClass().getSimpleName());
    }
}
