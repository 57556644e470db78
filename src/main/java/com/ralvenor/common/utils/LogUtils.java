/*
 * Thin wrapper over android.util.Log that sends every message under one tag. It also pretty-prints
 * JSON replies together with their URL.
 */
package com.ralvenor.common.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 日志，统一一个 TAG
 */
public class LogUtils {

    private static final String TAG = "TZSDK";

    public static void d(String msg) {
        // String.valueOf turns a null message into "null" instead of failing.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * 缩进打印 JSON；不是 JSON 时原样打印
     */
    public static void printJson(String json, String url) {
        String text = json;
        try {
            // A null body skips parsing and prints as "null"; only text starting with { or [ is
            // re-indented, using four spaces.
            String trimmed = json == null ? "" : json.trim();
            if (trimmed.startsWith("{")) {
                text = new JSONObject(trimmed).toString(4);
            } else if (trimmed.startsWith("[")) {
                text = new JSONArray(trimmed).toString(4);
            }
        } catch (JSONException e) {
            // 不是合法 JSON：原样打印
        }
        d(url + "\n" + text);
    }
}
