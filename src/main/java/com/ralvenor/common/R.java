package com.ralvenor.common;

public final class R {
    private R() {
    }
    public static final class style {
        private style() {
        }
        public static int CenterButton = 0x7f0a0000;
        public static int Edt_style = 0x7f0a0001;
        public static int MiddleView_real_name = 0x7f0a0004;
        public static int tz_left_icon = 0x7f0a000d;
        public static int tz_platform_CenterButton = 0x7f0a000e;
    }
    public static final class string {
        private string() {
        }
        public static int is_debug = 0x7f090003;
        public static int is_privacy_title = 0x7f090004;
        public static int new_err_tips = 0x7f090005;
        public static int show_splash = 0x7f090009;
        public static int tips_ok = 0x7f09000b;
        public static int tz_app_id = 0x7f09000c;
        public static int tz_app_online = 0x7f09000d;
        public static int tz_channel_id = 0x7f09000e;
        public static int tz_init_fail_tips = 0x7f09000f;
        public static int tz_is_overseas = 0x7f090010;
        public static int tz_no_network_tips = 0x7f090011;
        public static int tz_platform_debug = 0x7f090012;
        public static int tz_wx_app_id = 0x7f090014;
    }
    public static final class layout {
        private layout() {
        }
        public static int activity_main = 0x7f070000;
        public static int tzcomm_dialog_net_err = 0x7f070008;
        public static int tzcomm_full_webview_layout = 0x7f070009;
        public static int tzcomm_loading_dailog = 0x7f07000a;
        public static int tzcomm_login_adapter_view = 0x7f07000b;
        public static int tzcomm_login_select_view = 0x7f07000c;
        public static int tzcomm_popup_container = 0x7f07000d;
        public static int tzcomm_real_name_authentication_view = 0x7f07000e;
        public static int tzcomm_test_login_layout = 0x7f07000f;
        public static int tzcomm_test_pay_layout = 0x7f070010;
        public static int tzcomm_test_register_layout = 0x7f070011;
        public static int tzcomm_toast_bg = 0x7f070012;
        public static int tzcomm_user_protect_guide = 0x7f070013;
    }
    public static final class id {
        private id() {
        }
        public static int account_login = 0x7f050021;
        public static int bt_ly = 0x7f050029;
        public static int btn_log_out = 0x7f05002a;
        public static int btn_login = 0x7f05002b;
        public static int btn_next = 0x7f05002c;
        public static int btn_pay = 0x7f05002d;
        public static int edit_account = 0x7f050031;
        public static int edit_id_num = 0x7f050032;
        public static int edit_name = 0x7f050033;
        public static int edit_pwd = 0x7f050034;
        public static int edit_text = 0x7f050035;
        public static int iv_clear = 0x7f05003b;
        public static int iv_delete_icon = 0x7f05003d;
        public static int iv_delete_icon_layout = 0x7f05003e;
        public static int iv_pull_down = 0x7f05003f;
        public static int iv_type_icon = 0x7f050040;
        public static int li_account = 0x7f050041;
        public static int li_first_data = 0x7f050042;
        public static int li_pop = 0x7f050043;
        public static int li_pwd = 0x7f050044;
        public static int li_quanxian = 0x7f050045;
        public static int li_remind = 0x7f050046;
        public static int li_switch = 0x7f050047;
        public static int li_xieyi = 0x7f050048;
        public static int list_drop = 0x7f05004b;
        public static int loading = 0x7f05004c;
        public static int login_bt = 0x7f05004d;
        public static int ly_guide = 0x7f05004f;
        public static int ly_tips = 0x7f050050;
        public static int ly_username_register = 0x7f050051;
        public static int net_err_btn = 0x7f050052;
        public static int parent = 0x7f050057;
        public static int pay_webview = 0x7f050058;
        public static int progress = 0x7f050059;
        public static int pwd_hide = 0x7f05005f;
        public static int reg_bt = 0x7f050060;
        public static int tv_consent = 0x7f050075;
        public static int tv_cy = 0x7f050076;
        public static int tv_exit = 0x7f050077;
        public static int tv_login_other = 0x7f050078;
        public static int tv_quanxian_title = 0x7f050079;
        public static int tv_real_name_content = 0x7f05007a;
        public static int tv_rollback = 0x7f05007b;
        public static int tv_time = 0x7f05007c;
        public static int tv_turn_down = 0x7f05007d;
        public static int tv_username = 0x7f05007e;
        public static int tv_username_register = 0x7f05007f;
        public static int tx_img = 0x7f050080;
        public static int tx_tips = 0x7f050081;
        public static int tx_tips_next = 0x7f050082;
        public static int tx_tv = 0x7f050083;
        public static int tz_load_fail_ly = 0x7f050084;
        public static int tz_notice_back_img = 0x7f050085;
        public static int tz_notice_back_ly = 0x7f050086;
        public static int tz_refresh_btn = 0x7f050087;
        public static int tz_wifi_ero_tx = 0x7f05008a;
        public static int tz_wifi_img = 0x7f05008b;
        public static int webview = 0x7f050092;
    }
    public static final class drawable {
        private drawable() {
        }
        public static int tzcomm_account_login_title = 0x7f04000f;
        public static int tzcomm_account_register_title = 0x7f040010;
        public static int tzcomm_bg_progress_load = 0x7f040011;
        public static int tzcomm_bg_sprint_agreen_commit = 0x7f040012;
        public static int tzcomm_bg_sprint_border = 0x7f040013;
        public static int tzcomm_close_icon = 0x7f040014;
        public static int tzcomm_down_img = 0x7f040015;
        public static int tzcomm_edt_idcard_icon = 0x7f040016;
        public static int tzcomm_edt_lock_icon = 0x7f040017;
        public static int tzcomm_edt_name_icon = 0x7f040018;
        public static int tzcomm_edt_user_icon = 0x7f040019;
        public static int tzcomm_error_icon = 0x7f04001a;
        public static int tzcomm_goback_icon = 0x7f04001b;
        public static int tzcomm_gray_btn_style = 0x7f04001c;
        public static int tzcomm_image_login_log = 0x7f04001d;
        public static int tzcomm_image_mutually = 0x7f04001e;
        public static int tzcomm_layout_bg = 0x7f04001f;
        public static int tzcomm_login_clock_img = 0x7f040020;
        public static int tzcomm_login_m_edit_bg = 0x7f040021;
        public static int tzcomm_login_m_edit_bg_no_border = 0x7f040022;
        public static int tzcomm_login_m_edit_select = 0x7f040023;
        public static int tzcomm_login_m_edit_sl = 0x7f040024;
        public static int tzcomm_login_pwd_hide = 0x7f040025;
        public static int tzcomm_login_pwd_show = 0x7f040026;
        public static int tzcomm_main_view_bg = 0x7f040027;
        public static int tzcomm_orange_btn_style = 0x7f040028;
        public static int tzcomm_orange_semicircle_bg = 0x7f040029;
        public static int tzcomm_phone_icon_img = 0x7f04002a;
        public static int tzcomm_protect_guide_title = 0x7f04002b;
        public static int tzcomm_real_authentication_title = 0x7f04002c;
        public static int tzcomm_remind_title = 0x7f04002d;
        public static int tzcomm_right_icon = 0x7f04002e;
        public static int tzcomm_text_underline = 0x7f04002f;
        public static int tzcomm_user_icon_img = 0x7f040030;
        public static int tzcomm_web_loading_white = 0x7f040031;
        public static int tzcomm_web_net_error = 0x7f040032;
        public static int tzcomm_web_progress_logo = 0x7f040033;
    }
    public static final class color {
        private color() {
        }
        public static int black = 0x7f020002;
        public static int black_text = 0x7f020003;
        public static int ralvenor_black = 0x7f020006;
        public static int ralvenor_btn_orange = 0x7f020007;
        public static int ralvenor_btn_orange2 = 0x7f020008;
        public static int ralvenor_context_grey = 0x7f020009;
        public static int ralvenor_gray_939 = 0x7f02000a;
        public static int ralvenor_record_txt_color = 0x7f02000c;
        public static int ralvenor_transparent = 0x7f02000d;
        public static int ralvenor_white = 0x7f02000e;
        public static int white = 0x7f02000f;
    }
}
