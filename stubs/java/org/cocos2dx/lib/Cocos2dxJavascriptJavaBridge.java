package org.cocos2dx.lib;

import android.util.Log;

/**
 * Stand-in for the Cocos2d-x JS engine's bridge: there is no JS engine here, so evalString logs the
 * script it was given.
 */
public class Cocos2dxJavascriptJavaBridge {

    /**
     * Only logs the script and returns 0, unlike the engine's native evalString, which runs it in
     * the JavaScript engine.
     */
    public static int evalString(String value) {
        Log.i("Cocos2dxJsBridge", value);
        return 0;
    }
}
