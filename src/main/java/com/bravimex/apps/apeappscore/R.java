package com.bravimex.apps.apeappscore;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;

        public static int splash_background = 2131035064;

        public static int status_bar_color_dark = 2131035065;

        public static int status_bar_color_light = 2131035066;

        public static int white = 2131035075;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2131165308;

        public static int sidebar = 2131165440;

        public static int splash = 2131165441;
    }

    public static final class id {
        private id() {
        }

        public static int adHolder = 2131230791;

        public static int base_layout_view = 2131230817;

        public static int root_layout = 2131231116;

        public static int wvMainHolder = 2131231254;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;

        public static int activity_main_full = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int banner = 2131558400;

        public static int ic_adaptive_bg = 2131558401;

        public static int ic_adaptive_fg = 2131558402;

        public static int ic_launcher = 2131558403;
    }

    public static final class string {
        private string() {
        }

        public static int admob_app_id = 2131755035;

        public static int admob_banner = 2131755036;

        public static int admob_interstitial = 2131755037;

        public static int admob_rewarded = 2131755038;

        public static int app_id = 2131755040;

        public static int app_name = 2131755041;

        public static int facebook_banner = 2131755083;

        public static int facebook_interstitial = 2131755084;

        public static int force_landscape = 2131755088;

        public static int game_services_project_id = 2131755089;

        public static int go_fullscreen = 2131755090;

        public static int handles_frameless = 2131755091;

        public static int packaged_entrypoint = 2131755219;

        public static int platform_code = 2131755225;

        public static int raw_filesystem_access = 2131755227;

        public static int remote_host = 2131755228;

        public static int serve_local = 2131755240;

        public static int use_transparent = 2131755245;

        public static int wac_file_provider = 2131755246;
    }

    public static final class style {
        private style() {
        }

        public static int Base_Theme_ApeAppsCore = 2131820618;

        public static int Theme_ApeAppsCore = 2131821136;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131951617;
    }
}
