/*
 * Process-wide holder of the current game activity; AppActivity sets it on create and clears it on
 * destroy.
 */
package org.cocos2dx.javascript;

import android.content.Context;

/**
 * 持有游戏 Activity，供 JS 桥接取上下文；Activity 销毁后为 null
 */
public class SDKWrapper {

    private static final SDKWrapper INSTANCE = new SDKWrapper();

    /**
     * Volatile so readers on other threads see the latest activity or null.
     */
    private volatile Context mContext;

    private SDKWrapper() {
    }

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * 仅当传入的仍是当前持有的 Activity 时才清空
     */
    void clear(Context context) {
        if (mContext == context) {
            mContext = null;
        }
    }
}
