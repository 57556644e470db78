/*
 * Cocos game activity that registers itself with SDKWrapper for as long as it lives.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Cocos 模板 Activity：引擎启动后把自己交给 SDKWrapper
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKWrapper.getInstance().init(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear only drops the reference if it still points to this activity, so a newer instance
        // that has already registered is kept.
        SDKWrapper.getInstance().clear(this);
    }
}
