package com.galbevan.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080097;
        public static int ic_launcher_foreground = 0x7f080098;
        public static int splash = 0x7f0800ec;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001e;
        public static int autofill_item = 0x7f0c001f;

        private layout() {}
    }

    public static final class id {
        public static int autofill_label = 0x7f090060;
        public static int autofill_subtitle = 0x7f090061;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_round = 0x7f0e0003;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int custom_url_scheme = 0x7f10002f;
        public static int package_name = 0x7f1000af;
        public static int title_activity_main = 0x7f1000bc;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f060063;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f11000b;
        public static int AppTheme_NoActionBar = 0x7f11000c;
        public static int AppTheme_NoActionBarLaunch = 0x7f11000d;

        private style() {}
    }

    public static final class xml {
        public static int autofill_service_config = 0x7f130000;
        public static int config = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {}
    }
}
