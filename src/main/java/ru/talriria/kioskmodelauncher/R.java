package ru.talriria.kioskmodelauncher;

public final class R {
    public static final class array {
        public static final int rotate_options = 2131099648;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837504;
    }
    public static final class id {
        public static final int confirmPassword = 2131230722;
        public static final int newPassword = 2131230721;
        public static final int oldPassword = 2131230720;
        public static final int password = 2131230723;
        public static final int progressBar = 2131230724;
        public static final int waitText = 2131230725;
    }
    public static final class layout {
        public static final int dialog_change_password = 2130903040;
        public static final int dialog_enter_password = 2130903041;
        public static final int only_once = 2130903042;
        public static final int please_wait = 2130903043;
    }
    public static final class string {
        public static final int adb_disabled = 2131034166;
        public static final int adb_enable = 2131034164;
        public static final int adb_enabled = 2131034165;
        public static final int already_default_launcher = 2131034149;
        public static final int app_name = 2131034115;
        public static final int ask_reboot_on_switch = 2131034145;
        public static final int background = 2131034113;
        public static final int boost = 2131034159;
        public static final int boosted = 2131034160;
        public static final int calibrate = 2131034134;
        public static final int can_reboot = 2131034129;
        public static final int cancel = 2131034148;
        public static final int change_password = 2131034121;
        public static final int changed = 2131034152;
        public static final int check_notification = 2131034114;
        public static final int confirm_password = 2131034125;
        public static final int confirm_reboot = 2131034144;
        public static final int dont_log_sysinfo = 2131034171;
        public static final int empty_string = 2131034116;
        public static final int enable_auto_update = 2131034163;
        public static final int fake_battery = 2131034162;
        public static final int hidden = 2131034147;
        public static final int hide = 2131034112;
        public static final int hide_all_ui = 2131034178;
        public static final int highlander = 2131034137;
        public static final int in_kiosk_mode = 2131034140;
        public static final int in_normal_mode = 2131034139;
        public static final int keep_screen_off = 2131034174;
        public static final int keep_ui_elements = 2131034177;
        public static final int kiosk_mode = 2131034142;
        public static final int log_sysinfo = 2131034169;
        public static final int log_sysinfo_on_boot = 2131034170;
        public static final int login = 2131034120;
        public static final int need_to_reboot = 2131034143;
        public static final int new_password = 2131034124;
        public static final int new_password_mismatch = 2131034153;
        public static final int no_calibration = 2131034158;
        public static final int no_setup_hotspot = 2131034168;
        public static final int normal_mode = 2131034141;
        public static final int not_boosted = 2131034161;
        public static final int not_rooted = 2131034157;
        public static final int not_selected = 2131034156;
        public static final int old_password = 2131034123;
        public static final int only_one = 2131034138;
        public static final int package_to_launch = 2131034136;
        public static final int password = 2131034118;
        public static final int password_too_long = 2131034151;
        public static final int password_too_short = 2131034150;
        public static final int please_wait = 2131034117;
        public static final int power_button_off = 2131034172;
        public static final int reboot = 2131034130;
        public static final int screen_rotation = 2131034135;
        public static final int select_launcher = 2131034131;
        public static final int service_running = 2131034175;
        public static final int set_new_password = 2131034122;
        public static final int settings = 2131034119;
        public static final int setup_hotspot = 2131034133;
        public static final int setup_hotspot_desc = 2131034167;
        public static final int setup_kiosk_mode = 2131034126;
        public static final int setup_wifi = 2131034132;
        public static final int to_keep_clock_ui = 2131034176;
        public static final int to_kiosk_mode = 2131034127;
        public static final int to_normal_mode = 2131034128;
        public static final int visible = 2131034146;
        public static final int wake_screen_off = 2131034173;
        public static final int wrong_old_password = 2131034154;
        public static final int wrong_password = 2131034155;
    }
    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int ProgressBarTheme = 2131165186;
        public static final int SettingsTheme = 2131165185;
    }
    public static final class xml {
        public static final int settings = 2130968576;
    }
}
