/*
 * Application entry point that prepares the platform layer (server host and channel) before any
 * activity starts.
 */
package com.ralvenor.platform;

import android.app.Application;

public class TZGameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TZGamePlatform.getInstance().applicationOnCreate(this);
    }
}
