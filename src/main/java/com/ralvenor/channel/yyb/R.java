package com.ralvenor.channel.yyb;

public final class R {
    private R() {
    }
    public static final class drawable {
        private drawable() {
        }
        public static int com_tencent_ysdk_icon_h5_close_button = 0x7f040101;
        public static int tz_sdk_ysdk_goods_icon = 0x7f0400d7;
    }
    public static final class id {
        private id() {
        }
        public static int btn_cfg = 0x7f050106;
        public static int btn_kfsd = 0x7f050107;
        public static int btn_log_out = 0x7f05002a;
        public static int btn_login = 0x7f05002b;
        public static int btn_pay = 0x7f05002d;
        public static int create_role_btn = 0x7f0501d3;
        public static int edit_text = 0x7f050035;
        public static int pop_window_close = 0x7f0501ec;
        public static int pop_window_webview = 0x7f0501ed;
        public static int role_upgrade_btn = 0x7f0501f0;
    }
    public static final class layout {
        private layout() {
        }
        public static int activity_main = 0x7f070000;
        public static int pop_window_web_layout = 0x7f070073;
    }
    public static final class string {
        private string() {
        }
        public static int tz_sdk_channel_ver = 0x7f090079;
    }
}
