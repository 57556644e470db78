/*
 * Contract that each channel SDK adapter implements so the common layer can drive login, payment,
 * role reporting, logout and exit. It also forwards Activity and Application lifecycle callbacks
 * to the adapter. Required methods cover the core flow. Optional features have default bodies that
 * do nothing or return neutral values, so an adapter overrides only what its channel supports.
 */
package com.ralvenor.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.ralvenor.common.callback.TZGameGlobalListener;
import com.ralvenor.common.callback.TzCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 渠道SDK接口封装，支持渠道SDK自定义扩展
 */
public interface ChannelApi {

    void init(Activity activity, HashMap<String, Object> hashMap, TZGameGlobalListener listener);

    default void attachBaseContext(Application application, Context base) {}

    void login(Activity activity);

    void logout(Activity activity);

    boolean hasExitGameDialog();

    /**
     * Defaults to false; an adapter returns true when it handles the logout itself.
     */
    default boolean interceptsLogout() {
        return false;
    }

    void showExitGameDialog(Activity activity);

    void pay(Activity activity, String payInfo);

    /**
     * The default returns an empty string, meaning the adapter creates no order.
     */
    default String createOrder(Activity activity) {
        return "";
    }

    void openCustomerService(String extPhone);

    void createRole(Map<String, Object> roleMap);

    void roleUpGrade(Map<String, Object> roleMap);

    void enterGame(Map<String, Object> roleMap);

    void reportLoginResult(String jsonStr);

    String getValue(String type);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onRestart(Activity activity);

    void onStart(Activity activity);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onCreate(Activity activity, Bundle intent);

    default void onSaveInstanceState(Bundle savedInstance) {}

    default void onRestoreInstanceState(Bundle savedInstance) {}

    void applicationOnCreate(Context context);

    default void onConfigurationChanged(Configuration newConfig) {}

    default void onConfigurationChanged(Context context, Configuration newConfig) {}

    default void onLowMemory(Context context) {}

    default void onTerminate(Context context) {}

    default void onTrimMemory(Context context, int level) {}

    default void getTransferInfo(Context context, String app_id, String uuid, String token, WebView webView, String size) { }

    /**
     * With no channel support, the callback still fires synchronously with an empty string, so
     * callers waiting on it are not left hanging.
     */
    default void getTransferInfo(Context context, String app_id, String uuid, String token, TzCallback<String> callback) {
        if(callback != null){
            callback.onSuccess("");
        }
    }

    default void openGMStore(Activity context, int type, TzCallback<String> callback){

    }

    default void showTpp(Activity context, TzCallback<String> callback){

    }

    default void realNameSuccess() {

    }

    default void setGameLoadMode(Context context, int mode) {

    }

    default void showPopupDialog(Activity context, int eventType) {

    }

    default void openUserCenter(Activity context) {

    }

    default void showCustomerService(Activity context) {

    }

    void tzEvent(String eventData);

    default void showRefundPage(Activity context) {

    }

    /**
     * The default is an empty JSON array string, so callers can parse it without a special case.
     */
    default String getAllProductsInfo(){
        return "[]";
    }
    /**
     * By default it reports no red dot (false) synchronously on the calling thread, and skips a
     * null callback.
     */
    default void queryTicketRedDot(Context context, TzCallback<Boolean> callback){
        if (callback != null){
            callback.onSuccess(false);
        }
    }

    default void openAlbumAndUpload(Activity activity, JSONObject jsonObject, WebView webView, String callBack){

    }

    default String getYxCfg() {
        return "";
    }

    default void trackEvent(String event, String data){

    }

}
