/*
 * Turns parameter maps into query strings and raw server replies into ResponseData objects, the
 * request and reply format that the platform calls share.
 */
package com.ralvenor.common.base.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpUtils {

    /**
     * 拼成 k=v&k2=v2，值做 URL 编码；null 值按空串
     */
    public static String getRequestParamsToString(Map<String, String> params) {
        if (params == null) {
            return "";
        }
        // Only values are URL-encoded; keys are appended as given. Pairs follow the map's
        // iteration order, so {a: "x y"} gives a=x+y. A null or empty map gives "".
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 总是可用
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }

    /**
     * 解析 {"code":0,"msg":"...","data":{...}}；不是 JSON 时 code 为 -1
     */
    public static ResponseData responseData(String body) {
        try {
            JSONObject json = new JSONObject(body);
            Object data = json.opt("data");
            // An object or array becomes its JSON text, so {"show":true} stays as that text. A
            // missing code falls back to -1, the same value used for a body that is not JSON.
            String dataText = data == null || data == JSONObject.NULL ? "" : data.toString();
            return new ResponseData(json.optInt("code", -1), json.optString("msg"), dataText, body);
        } catch (JSONException e) {
            return new ResponseData(-1, "response is not json", "", body);
        }
    }
}
