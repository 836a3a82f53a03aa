package jp.co.mirezo.taptap;

public final class R {
    public static final class anim {
        public static final int activity_close_enter = 2130968576;
        public static final int activity_close_exit = 2130968577;
        public static final int activity_open_enter = 2130968578;
        public static final int activity_open_exit = 2130968579;
        public static final int dialog_enter = 2130968580;
        public static final int dialog_exit = 2130968581;
    }

    public static final class attr {}

    public static final class color {
        public static final int red = 2131296256;
    }

    public static final class drawable {
        public static final int dialog_close = 2130837504;
        public static final int dialog_close_over = 2130837505;
        public static final int dialog_close_select = 2130837506;
        public static final int dialog_close_selector = 2130837507;
        public static final int ic_menu_back = 2130837508;
        public static final int ic_menu_close_clear_cancel = 2130837509;
        public static final int ic_menu_home = 2130837510;
        public static final int ic_menu_refresh = 2130837511;
        public static final int icon = 2130837512;
        public static final int kb_logo = 2130837513;
        public static final int navi_app = 2130837514;
        public static final int navi_app_focused = 2130837515;
        public static final int navi_app_pressed = 2130837516;
        public static final int navi_app_selector = 2130837517;
        public static final int navi_background = 2130837518;
        public static final int navi_button_focused_background = 2130837519;
        public static final int navi_logo = 2130837520;
        public static final int navi_logo_focused = 2130837521;
        public static final int navi_logo_pressed = 2130837522;
        public static final int navi_logo_selector = 2130837523;
        public static final int navi_menu = 2130837524;
        public static final int navi_menu_focused = 2130837525;
        public static final int navi_menu_pressed = 2130837526;
        public static final int navi_menu_selector = 2130837527;
        public static final int navi_start = 2130837528;
        public static final int navi_start_focused = 2130837529;
        public static final int navi_start_pressed = 2130837530;
        public static final int navi_start_selector = 2130837531;
        public static final int panel_background = 2130837532;
        public static final int start_splash = 2130837533;
        public static final int status_capture = 2130837534;
        public static final int status_capture_over = 2130837535;
        public static final int status_capture_select = 2130837536;
        public static final int status_capture_selector = 2130837537;
        public static final int status_home = 2130837538;
        public static final int status_home_over = 2130837539;
        public static final int status_home_select = 2130837540;
        public static final int status_home_selector = 2130837541;
        public static final int status_logo = 2130837542;
    }

    public static final class id {
        public static final int adView = 2131427340;
        public static final int adlantisLayout = 2131427339;
        public static final int appButton = 2131427331;
        public static final int currentUrl = 2131427335;
        public static final int dialogDismissLayout = 2131427349;
        public static final int dialogHeaderLayout = 2131427346;
        public static final int dialogLayout = 2131427344;
        public static final int dialogLayoutOutside = 2131427345;
        public static final int dialogTitle = 2131427348;
        public static final int dialogTitleLayout = 2131427347;
        public static final int dialog_web = 2131427351;
        public static final int dismiss_dialog = 2131427350;
        public static final int dismiss_dialog_hidden = 2131427352;
        public static final int gameMainLayout = 2131427336;
        public static final int gameview = 2131427337;
        public static final int greeLogoButton = 2131427329;
        public static final int loadingIndicator = 2131427330;
        public static final int mainLayout = 2131427338;
        public static final int menu_back = 2131427353;
        public static final int menu_close = 2131427357;
        public static final int menu_home = 2131427354;
        public static final int menu_payment_abort = 2131427356;
        public static final int menu_reload = 2131427355;
        public static final int navigationBar = 2131427328;
        public static final int progressBar = 2131427333;
        public static final int subBrowserWeb = 2131427341;
        public static final int textDialogBody = 2131427342;
        public static final int topButton = 2131427332;
        public static final int urlopen_dialog_edittext = 2131427343;
        public static final int webView = 2131427334;
    }

    public static final class integer {
        public static final int max_image_edge = 2131099650;
        public static final int request_code_capture_image = 2131099649;
        public static final int request_code_get_image = 2131099648;
    }

    public static final class layout {
        public static final int browser_layout = 2130903040;
        public static final int game = 2130903041;
        public static final int main = 2130903042;
        public static final int splash_layout = 2130903043;
        public static final int sub_browser_layout = 2130903044;
        public static final int urlopen_dialog_layout = 2130903045;
        public static final int webview_dialog_layout = 2130903046;
    }

    public static final class menu {
        public static final int main_menu = 2131361792;
        public static final int payment_menu = 2131361793;
        public static final int sub_menu = 2131361794;
    }

    public static final class raw {
        public static final int greeapp_sso_check_en = 2131034112;
        public static final int greeapp_sso_check_jp = 2131034113;
        public static final int greeapp_sso_confirm_en = 2131034114;
        public static final int greeapp_sso_confirm_jp = 2131034115;
        public static final int greeapp_sso_new_en = 2131034116;
        public static final int greeapp_sso_new_jp = 2131034117;
        public static final int greeapp_sso_search_en = 2131034118;
        public static final int greeapp_sso_search_jp = 2131034119;
        public static final int greeapp_sso_update_en = 2131034120;
        public static final int greeapp_sso_update_jp = 2131034121;
        public static final int greesdk_about_en = 2131034122;
        public static final int greesdk_about_jp = 2131034123;
        public static final int greesdk_connectionfailed_en = 2131034124;
        public static final int greesdk_connectionfailed_ja = 2131034125;
        public static final int greesdk_legal_oauth_signpost_en = 2131034126;
        public static final int greesdk_legal_oauth_signpost_jp = 2131034127;
    }

    public static final class string {
        public static final int activity_animation_duration = 2131165227;
        public static final int android_market_url_with_query = 2131165192;
        public static final int app_activity_package_name = 2131165205;
        public static final int app_fullname = 2131165207;
        public static final int app_id = 2131165206;
        public static final int app_intent_url_format = 2131165189;
        public static final int app_name = 2131165184;
        public static final int app_sub_browser_start_message = 2131165199;
        public static final int browser_activity_class_name = 2131165191;
        public static final int button_no = 2131165232;
        public static final int button_ok = 2131165230;
        public static final int button_yes = 2131165231;
        public static final int confirm_androidmarket_open_message = 2131165223;
        public static final int confirm_androidmarket_open_title = 2131165222;
        public static final int dialog_progress_message = 2131165224;
        public static final int error_init_appauth_message = 2131165217;
        public static final int error_init_appauth_title = 2131165216;
        public static final int error_init_comm_message = 2131165219;
        public static final int error_init_comm_title = 2131165218;
        public static final int error_init_unknown_message = 2131165221;
        public static final int error_init_unknown_title = 2131165220;
        public static final int error_oauth_auth_message = 2131165211;
        public static final int error_oauth_auth_title = 2131165210;
        public static final int error_oauth_comm_message = 2131165215;
        public static final int error_oauth_comm_title = 2131165214;
        public static final int error_oauth_expect_message = 2131165213;
        public static final int error_oauth_expect_title = 2131165212;
        public static final int error_oauth_sign_message = 2131165209;
        public static final int error_oauth_sign_title = 2131165208;
        public static final int greeapp_pf_package_domain = 2131165238;
        public static final int greesso_allapp_notavailable_message = 2131165242;
        public static final int greesso_androidmarket_notavailable_message = 2131165236;
        public static final int greesso_androidmarket_notavailable_title = 2131165235;
        public static final int greesso_easylogin_title = 2131165237;
        public static final int greesso_recommend_app = 2131165234;
        public static final int greesso_recommend_newapp = 2131165233;
        public static final int greesso_searching = 2131165243;
        public static final int js_interface_name = 2131165185;
        public static final int legal_back = 2131165229;
        public static final int legal_close = 2131165228;
        public static final int log_polling_interval_header_name = 2131165188;
        public static final int menu_back = 2131165194;
        public static final int menu_back_to_sns = 2131165197;
        public static final int menu_home = 2131165195;
        public static final int menu_payment_abort = 2131165198;
        public static final int menu_reload = 2131165196;
        public static final int missing_sdcard_message = 2131165204;
        public static final int navi_app_button_label_resume = 2131165226;
        public static final int navi_app_button_label_start = 2131165225;
        public static final int oauth_callback_url = 2131165190;
        public static final int open_browser_dialog_button_cancel = 2131165241;
        public static final int open_browser_dialog_button_open = 2131165240;
        public static final int open_browser_dialog_title = 2131165239;
        public static final int thumbnail_progress_message = 2131165193;
        public static final int ua_type_cookie = 2131165186;
        public static final int uploader_camera = 2131165200;
        public static final int uploader_gallery = 2131165201;
        public static final int uploader_selection_dialog_title = 2131165203;
        public static final int uploader_unselect = 2131165202;
        public static final int url_scheme_cookie_format = 2131165187;
    }

    public static final class style {
        public static final int Animation = 2131230720;
        public static final int Animation_CustomDialog = 2131230722;
        public static final int Animation_MainActivity = 2131230721;
        public static final int CustomProgressDialog = 2131230726;
        public static final int MainActivityTheme = 2131230723;
        public static final int SplashActivityTheme = 2131230724;
        public static final int Theme_WebViewDialog = 2131230725;
        public static final int TransparentProgressDialog = 2131230727;
    }
}
