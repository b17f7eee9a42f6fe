package com.velvenor.doctalk;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f050040;
        public static int top_inset = 0x7f050056;
        public static int bottom_inset = 0x7f050028;
        public static int swipe = 0x7f050042;
        public static int web = 0x7f05005c;
        public static int progress = 0x7f05003b;
        public static int error_view = 0x7f05002e;
        public static int error_title = 0x7f05002d;
        public static int error_text = 0x7f05002c;
        public static int retry = 0x7f05003d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
        public static int choose_file = 0x7f090009;
        public static int crash_text = 0x7f09000a;
        public static int crash_title = 0x7f09000b;
        public static int download_failed = 0x7f09000c;
        public static int download_started = 0x7f09000d;
        public static int no_app_for_link = 0x7f09000e;
        public static int no_file_picker = 0x7f09000f;
        public static int offline_text = 0x7f090010;
        public static int offline_title = 0x7f090011;
        public static int ok = 0x7f090012;
        public static int open_file = 0x7f090013;
        public static int print_unavailable = 0x7f090014;
        public static int retry = 0x7f090015;
        public static int save_failed = 0x7f090016;
        public static int saved_title = 0x7f090017;
        public static int saved_where = 0x7f090018;
        public static int saved_where_app = 0x7f090019;
        public static int secure_text = 0x7f09001a;
        public static int secure_title = 0x7f09001b;
        public static int share_file = 0x7f09001c;
    }

    public static final class color {
        private color() {}
        public static int page_bg = 0x7f02000d;
        public static int bar_top_bg = 0x7f020003;
        public static int bar_bottom_bg = 0x7f020002;
        public static int ink_text = 0x7f020009;
        public static int muted_text = 0x7f02000a;
        public static int brand_blue = 0x7f020004;
        public static int brand_navy = 0x7f020005;
        public static int ic_launcher_bg = 0x7f020008;
        public static int splash_bg = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_button = 0x7f040000;
        public static int ic_offline = 0x7f040009;
        public static int splash_icon = 0x7f040018;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class style {
        private style() {}
        public static int Theme_DocTalk_Starting = 0x7f0a000d;
        public static int Theme_DocTalk = 0x7f0a000c;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }
}
