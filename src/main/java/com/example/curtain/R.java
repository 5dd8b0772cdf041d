package com.example.curtain;

/** Application resource IDs. */
public final class R {
    private R() {}

    /** Color resources. */
    public static final class color {
        public static int brand_container = 0x7f050021;
        public static int brand_on_container = 0x7f050022;
        public static int brand_on_primary = 0x7f050023;
        public static int brand_primary = 0x7f050024;
        public static int overlay_chip = 0x7f0502f3;
        public static int overlay_chip_border = 0x7f0502f4;
        public static int overlay_ripple = 0x7f0502f5;
        public static int overlay_text = 0x7f0502f6;
        public static int overlay_text_dim = 0x7f0502f7;
        public static int perm_missing = 0x7f0502f8;
        public static int state_muted = 0x7f050307;
        public static int state_ok = 0x7f050308;
        public static int state_warn = 0x7f050309;

        private color() {}
    }

    /** Dimension resources. */
    public static final class dimen {
        public static int overlay_bottom_padding = 0x7f06031b;
        public static int overlay_side_padding = 0x7f06031c;
        public static int overlay_top_padding = 0x7f06031d;

        private dimen() {}
    }

    /** Drawable resources. */
    public static final class drawable {
        public static int bg_chip = 0x7f070079;
        public static int bg_chip_ripple = 0x7f07007a;
        public static int bg_circle = 0x7f07007b;
        public static int bg_circle_soft = 0x7f07007c;
        public static int ic_accessibility = 0x7f07008a;
        public static int ic_apps = 0x7f07008b;
        public static int ic_article = 0x7f07008d;
        public static int ic_back = 0x7f07008e;
        public static int ic_backup = 0x7f07008f;
        public static int ic_battery = 0x7f070090;
        public static int ic_brightness = 0x7f070091;
        public static int ic_chevron_down = 0x7f070098;
        public static int ic_code = 0x7f07009b;
        public static int ic_curtain = 0x7f07009c;
        public static int ic_launcher_background = 0x7f07009e;
        public static int ic_launcher_foreground = 0x7f07009f;
        public static int ic_lock = 0x7f0700a0;
        public static int ic_notifications = 0x7f0700a8;
        public static int ic_overlay = 0x7f0700a9;
        public static int ic_refresh = 0x7f0700aa;
        public static int ic_timer = 0x7f0700ac;
        public static int ic_usage = 0x7f0700ad;
        public static int ic_warning = 0x7f0700ae;

        private drawable() {}
    }

    /** ID resources. */
    public static final class id {
        public static int aboutToolbar = 0x7f08000e;
        public static int bottom_bar = 0x7f080058;
        public static int btn_accessibility_perm = 0x7f08005a;
        public static int btn_add_tile = 0x7f08005b;
        public static int btn_alert_stop = 0x7f08005c;
        public static int btn_countdown_cancel = 0x7f08005d;
        public static int btn_countdown_custom = 0x7f08005e;
        public static int btn_level = 0x7f08005f;
        public static int btn_notif_perm = 0x7f080060;
        public static int btn_overlay_perm = 0x7f080061;
        public static int btn_pocket = 0x7f080062;
        public static int btn_timeout = 0x7f080063;
        public static int btn_toggle = 0x7f080064;
        public static int btn_usage_perm = 0x7f080065;
        public static int cd_minus = 0x7f080068;
        public static int cd_off = 0x7f080069;
        public static int cd_plus = 0x7f08006a;
        public static int cd_preset_10 = 0x7f08006b;
        public static int cd_preset_30 = 0x7f08006c;
        public static int cd_preset_5 = 0x7f08006d;
        public static int cd_preset_60 = 0x7f08006e;
        public static int cd_start = 0x7f08006f;
        public static int cd_value = 0x7f080070;
        public static int center_group = 0x7f080074;
        public static int chip_count_10 = 0x7f08007b;
        public static int chip_count_15 = 0x7f08007c;
        public static int chip_count_30 = 0x7f08007d;
        public static int chip_count_45 = 0x7f08007e;
        public static int chip_count_5 = 0x7f08007f;
        public static int chip_count_60 = 0x7f080080;
        public static int chip_countdown = 0x7f080081;
        public static int countdown_panel = 0x7f080091;
        public static int iv_icon = 0x7f0800e9;
        public static int rb_mode_accessibility = 0x7f080164;
        public static int rb_mode_overlay_focus = 0x7f080165;
        public static int rb_mode_overlay_no_focus = 0x7f080166;
        public static int rg_mode = 0x7f08016a;
        public static int rowBlog = 0x7f080170;
        public static int rowCrash = 0x7f080171;
        public static int rowMore = 0x7f080172;
        public static int rowRepo = 0x7f080173;
        public static int rowUpdate = 0x7f080174;
        public static int row_about = 0x7f080175;
        public static int row_backup = 0x7f080176;
        public static int sb_level = 0x7f08017b;
        public static int sb_timeout = 0x7f08017c;
        public static int top_bar = 0x7f0801d6;
        public static int tvAppName = 0x7f0801e3;
        public static int tvAppVersion = 0x7f0801e4;
        public static int tvCrashState = 0x7f0801e5;
        public static int tvUpdateState = 0x7f0801e6;
        public static int tv_about_subtitle = 0x7f0801e7;
        public static int tv_accessibility_state = 0x7f0801e8;
        public static int tv_alert_time = 0x7f0801e9;
        public static int tv_battery = 0x7f0801ea;
        public static int tv_countdown = 0x7f0801eb;
        public static int tv_countdown_state = 0x7f0801ec;
        public static int tv_date = 0x7f0801ed;
        public static int tv_hint = 0x7f0801ee;
        public static int tv_level_value = 0x7f0801ef;
        public static int tv_mode = 0x7f0801f0;
        public static int tv_mode_desc = 0x7f0801f1;
        public static int tv_notif_state = 0x7f0801f2;
        public static int tv_overlay_state = 0x7f0801f3;
        public static int tv_tile_hint = 0x7f0801f4;
        public static int tv_time = 0x7f0801f5;
        public static int tv_timeout_value = 0x7f0801f6;
        public static int tv_usage_state = 0x7f0801f7;

        private id() {}
    }

    /** Layout resources. */
    public static final class layout {
        public static int activity_about = 0x7f0b001c;
        public static int activity_countdown_alert = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int curtain_overlay = 0x7f0b001f;

        private layout() {}
    }

    /** Mipmap resources. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    /** String resources. */
    public static final class string {
        public static int about_body = 0x7f0f001b;
        public static int about_ok = 0x7f0f001c;
        public static int about_subtitle = 0x7f0f001d;
        public static int about_title = 0x7f0f001e;
        public static int about_version = 0x7f0f001f;
        public static int accessibility_service_description = 0x7f0f0020;
        public static int accessibility_service_label = 0x7f0f0021;
        public static int action_enable = 0x7f0f0022;
        public static int action_grant = 0x7f0f0023;
        public static int add_tile = 0x7f0f0024;
        public static int add_tile_fail = 0x7f0f0025;
        public static int add_tile_manual = 0x7f0f0026;
        public static int add_tile_ok = 0x7f0f0027;
        public static int app_name = 0x7f0f0029;
        public static int app_subtitle = 0x7f0f002a;
        public static int battery_format = 0x7f0f002c;
        public static int btn_start = 0x7f0f0033;
        public static int btn_stop = 0x7f0f0034;
        public static int cannot_open_settings = 0x7f0f003c;
        public static int countdown_alert_body = 0x7f0f0041;
        public static int countdown_alert_title = 0x7f0f0042;
        public static int countdown_cancel = 0x7f0f0043;
        public static int countdown_cancelled = 0x7f0f0044;
        public static int countdown_channel_desc = 0x7f0f0045;
        public static int countdown_channel_name = 0x7f0f0046;
        public static int countdown_custom = 0x7f0f0047;
        public static int countdown_custom_confirm = 0x7f0f0048;
        public static int countdown_custom_hint = 0x7f0f0049;
        public static int countdown_custom_invalid = 0x7f0f004a;
        public static int countdown_custom_title = 0x7f0f004b;
        public static int countdown_desc = 0x7f0f004c;
        public static int countdown_exact_missing = 0x7f0f004d;
        public static int countdown_idle = 0x7f0f004e;
        public static int countdown_overlay_format = 0x7f0f004f;
        public static int countdown_remaining = 0x7f0f0050;
        public static int countdown_started = 0x7f0f0051;
        public static int countdown_stop = 0x7f0f0052;
        public static int desc_level = 0x7f0f0053;
        public static int desc_timeout = 0x7f0f0054;
        public static int hint_idle = 0x7f0f005b;
        public static int hint_running = 0x7f0f005c;
        public static int label_level = 0x7f0f005f;
        public static int label_timeout = 0x7f0f0060;
        public static int level_format = 0x7f0f0061;
        public static int mode_accessibility = 0x7f0f0088;
        public static int mode_accessibility_desc = 0x7f0f0089;
        public static int mode_accessibility_title = 0x7f0f008a;
        public static int mode_fallback = 0x7f0f008b;
        public static int mode_overlay_focus = 0x7f0f008c;
        public static int mode_overlay_focus_desc = 0x7f0f008d;
        public static int mode_overlay_focus_title = 0x7f0f008e;
        public static int mode_overlay_no_focus = 0x7f0f008f;
        public static int mode_overlay_no_focus_desc = 0x7f0f0090;
        public static int mode_overlay_no_focus_title = 0x7f0f0091;
        public static int need_overlay = 0x7f0f00d0;
        public static int notif_not_needed = 0x7f0f00d1;
        public static int notification_channel_desc = 0x7f0f00d2;
        public static int notification_text = 0x7f0f00d3;
        public static int notification_title = 0x7f0f00d4;
        public static int overlay_gesture_note = 0x7f0f00d5;
        public static int overlay_hint = 0x7f0f00d6;
        public static int overlay_release_to_close = 0x7f0f00d7;
        public static int perm_accessibility_desc = 0x7f0f00dd;
        public static int perm_accessibility_title = 0x7f0f00de;
        public static int perm_notif_title = 0x7f0f00df;
        public static int perm_overlay_title = 0x7f0f00e0;
        public static int perm_usage_desc = 0x7f0f00e1;
        public static int perm_usage_title = 0x7f0f00e2;
        public static int section_countdown = 0x7f0f00e7;
        public static int section_display = 0x7f0f00e8;
        public static int section_mode = 0x7f0f00e9;
        public static int section_permissions = 0x7f0f00ea;
        public static int state_disabled = 0x7f0f00ed;
        public static int state_enabled = 0x7f0f00ee;
        public static int state_granted = 0x7f0f00ef;
        public static int state_missing = 0x7f0f00f0;
        public static int tile_active = 0x7f0f00f2;
        public static int tile_hint = 0x7f0f00f3;
        public static int tile_inactive = 0x7f0f00f4;
        public static int timeout_10m = 0x7f0f00f5;
        public static int timeout_15s = 0x7f0f00f6;
        public static int timeout_1m = 0x7f0f00f7;
        public static int timeout_2m = 0x7f0f00f8;
        public static int timeout_30m = 0x7f0f00f9;
        public static int timeout_30s = 0x7f0f00fa;
        public static int timeout_5m = 0x7f0f00fb;
        public static int timeout_never = 0x7f0f00fc;

        private string() {}
    }

    /** Style resources. */
    public static final class style {
        public static int Base_Theme_Curtain = 0x7f100059;
        public static int Theme_Curtain = 0x7f100222;
        public static int Widget_Curtain_Divider = 0x7f100333;
        public static int Widget_Curtain_RowIcon = 0x7f100334;
        public static int Widget_Curtain_RowSubtitle = 0x7f100335;
        public static int Widget_Curtain_RowTitle = 0x7f100336;
        public static int Widget_Curtain_SectionTitle = 0x7f100337;

        private style() {}
    }

    /** XML resources. */
    public static final class xml {
        public static int accessibility_service_config = 0x7f120000;
        public static int backup_rules = 0x7f120001;
        public static int data_extraction_rules = 0x7f120002;

        private xml() {}
    }
}
