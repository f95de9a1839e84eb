package com.zalvarex.pressa;

public final class R {
    public static final class drawable {
        public static final int ic_stat = 0x7f020001;
        public static final int ic_launcher_fg = 0x7f020000;
    }

    public static final class string {
        public static final int acc_desc = 0x7f040000;
        public static final int app_name = 0x7f040001;
        public static final int test_title = 0x7f040002;
    }

    public static final class style {
        public static final int AppTheme   = 0x7f050000;
        public static final int ClipTheme = 0x7f050001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class xml {
        public static final int accessibility_service_config = 0x7f060000;
    }

    public static final class color {
        public static final int bg = 0x7f010001;
        public static final int card = 0x7f010002;
        public static final int accent = 0x7f010000;
        public static final int icon_bg = 0x7f010003;
    }
}
