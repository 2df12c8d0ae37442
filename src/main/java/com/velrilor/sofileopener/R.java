package com.velrilor.sofileopener;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_glow_blue = 2131034137;
        public static int button_secondary_text = 2131034158;
        public static int card_blue = 2131034161;
        public static int card_border = 2131034162;
        public static int dark_navy = 2131034178;
        public static int disabled_surface = 2131034221;
        public static int primary_blue = 2131035070;
        public static int primary_cyan = 2131035071;
        public static int secondary_button = 2131035082;
        public static int secondary_button_border = 2131035083;
        public static int surface_navy = 2131035088;
        public static int text_muted = 2131035095;
        public static int text_primary = 2131035096;
        public static int text_secondary = 2131035097;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_app_gradient = 2131165308;
        public static int bg_badge = 2131165309;
        public static int bg_card = 2131165310;
        public static int bg_card_large = 2131165311;
        public static int bg_icon_chip = 2131165312;
        public static int bg_primary_button = 2131165313;
        public static int bg_secondary_button = 2131165314;
        public static int ic_arrow_back = 2131165349;
        public static int ic_chevron_right = 2131165357;
        public static int ic_file = 2131165362;
        public static int ic_info = 2131165363;
        public static int ic_settings = 2131165374;
        public static int ic_tools = 2131165375;
        public static int so_file_logo = 2131165510;

        private drawable() {
        }
    }

    public static final class id {
        public static int adViewBanner = 2131230791;
        public static int btnBack = 2131230833;
        public static int btnCopy = 2131230834;
        public static int btnExport = 2131230835;
        public static int btnGuide = 2131230836;
        public static int btnOpen = 2131230837;
        public static int btnRecent = 2131230838;
        public static int btnScanApk = 2131230839;
        public static int btnSettings = 2131230840;
        public static int btnToggleIssues = 2131230841;
        public static int btnToolAction = 2131230842;
        public static int btnViewAllApps = 2131230843;
        public static int cardApk = 2131230848;
        public static int cardDll = 2131230849;
        public static int cardJar = 2131230850;
        public static int cardJre = 2131230851;
        public static int itemAbout = 2131230986;
        public static int itemContact = 2131230987;
        public static int itemMoreTools = 2131230988;
        public static int ivToolIcon = 2131230990;
        public static int screenRoot = 2131231152;
        public static int tvResult = 2131231262;
        public static int tvToolSubtitle = 2131231263;
        public static int tvToolTitle = 2131231264;
        public static int tvVersion = 2131231265;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_more_tools = 2131427358;
        public static int activity_settings = 2131427359;
        public static int item_tool_card = 2131427381;

        private layout() {
        }
    }

    public static final class string {
        public static int about_app_desc = 2131623963;
        public static int about_app_name = 2131623964;
        public static int about_contact = 2131623965;
        public static int about_title = 2131623966;
        public static int about_version = 2131623967;
        public static int action_16kb_guide = 2131623968;
        public static int action_copy_report = 2131623969;
        public static int action_export_report = 2131623970;
        public static int action_filter_show_all = 2131623971;
        public static int action_open_so = 2131623972;
        public static int action_recent_checks = 2131623973;
        public static int action_scan_package = 2131623974;
        public static int admob_app_id = 2131623975;
        public static int admob_app_open_ad_unit_id = 2131623976;
        public static int admob_banner_ad_unit_id = 2131623977;
        public static int app_badge = 2131623979;
        public static int app_feature_line = 2131623980;
        public static int app_name = 2131623981;
        public static int app_subtitle = 2131623982;
        public static int app_title = 2131623983;
        public static int back = 2131623985;
        public static int contact_email = 2131624026;
        public static int copy_report = 2131624027;
        public static int email_no_app = 2131624029;
        public static int email_subject = 2131624030;
        public static int export_report = 2131624033;
        public static int guide_16kb = 2131624040;
        public static int hint_inspect_subtitle = 2131624042;
        public static int hint_inspect_title = 2131624043;
        public static int idle_text = 2131624045;
        public static int more_tools_featured_title = 2131624093;
        public static int more_tools_header_subtitle = 2131624094;
        public static int more_tools_header_title = 2131624095;
        public static int more_tools_title = 2131624096;
        public static int open_settings = 2131624185;
        public static int open_so = 2131624186;
        public static int recent_checks = 2131624192;
        public static int report_empty_subtitle = 2131624193;
        public static int report_empty_title = 2131624194;
        public static int scan_apk = 2131624202;
        public static int settings_about_subtitle = 2131624207;
        public static int settings_about_title = 2131624208;
        public static int settings_more_tools_subtitle = 2131624209;
        public static int settings_more_tools_title = 2131624210;
        public static int settings_title = 2131624211;
        public static int show_all_libs = 2131624212;
        public static int show_only_issues = 2131624213;
        public static int tool_apk_subtitle = 2131624217;
        public static int tool_apk_title = 2131624218;
        public static int tool_button_install = 2131624219;
        public static int tool_button_open = 2131624220;
        public static int tool_dll_subtitle = 2131624221;
        public static int tool_dll_title = 2131624222;
        public static int tool_jar_subtitle = 2131624223;
        public static int tool_jar_title = 2131624224;
        public static int tool_jre_subtitle = 2131624225;
        public static int tool_jre_title = 2131624226;
        public static int tool_view_all_apps = 2131624227;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SoFileOpener = 2131690321;

        private style() {
        }
    }
}
