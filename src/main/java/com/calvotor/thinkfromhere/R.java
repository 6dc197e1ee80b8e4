package com.calvotor.thinkfromhere;

public final class R {
    private R() {}

    public static final class string {
        public static int title_activity_main = 2131689559;
        public static int package_name = 2131689555;
        public static int custom_url_scheme = 2131689533;
        public static int attachment_source = 2131689504;
        public static int attachment_images = 2131689503;
        public static int attachment_camera = 2131689501;
        public static int attachment_video = 2131689505;
        public static int attachment_capture = 2131689502;
        public static int google_app_id = 2131689551;
        public static int gcm_defaultSenderId = 2131689546;
        public static int google_api_key = 2131689550;
        public static int google_storage_bucket = 2131689553;
        public static int project_id = 2131689556;
        public static int google_crash_reporting_api_key = 2131689552;
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558403;
        public static int ic_launcher_background = 2131558401;
        public static int ic_launcher_foreground = 2131558402;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131886081;
        public static int camera_file_paths = 2131886080;
        public static int update_file_paths = 2131886084;

        private xml() {}
    }

    public static final class drawable {
        public static int splash = 2131230857;
        public static int ic_stat_notification = 2131230841;
        public static int ic_launcher_background = 2131230838;
        public static int ic_launcher_foreground = 2131230839;
        public static int ic_launcher_monochrome = 2131230840;

        private drawable() {}
    }

    public static final class color {
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int colorAccent = 2131099696;
        public static int ic_launcher_background = 2131099720;

        private color() {}
    }

    public static final class raw {
        public static int tfh_done  = 2131623937;
        public static int tfh_error = 2131623938;
        public static int tfh_input = 2131623939;

        private raw() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;

        private style() {}
    }
}
