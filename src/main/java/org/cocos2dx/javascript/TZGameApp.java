/*
 * Application class that starts CrashReporter before the platform base class runs its own
 * onCreate.
 */
package org.cocos2dx.javascript;

import com.ralvenor.platform.TZGameApplication;

import org.cocos2dx.javascript.service.crash.CrashReporter;

public class TZGameApp extends TZGameApplication {

    public TZGameApp() {
    }

    public TZGameApp(int i) {
    }

    @Override
    public void onCreate() {
        CrashReporter.init(this);
        super.onCreate();
    }
}
