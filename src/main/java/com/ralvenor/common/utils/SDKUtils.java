package com.ralvenor.common.utils;

public class SDKUtils {

    /**
     * 把接口返回中的 unicode 转义（反斜杠 u 加四位十六进制）还原成字符，便于日志阅读
     */
    public static String encodingtoStr(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length()) {
            char c = str.charAt(i);
            if (c == '\\' && i + 5 < str.length() && str.charAt(i + 1) == 'u') {
                try {
                    sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // 不是合法转义，原样保留
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
