package ru.sytenia.changanadb;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f05005f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
    }

    public static final class id {
        private id() {}

        public static int btnClose = 0x7f080041;
        public static int btnEngMenu = 0x7f080042;
        public static int btnOpen = 0x7f080043;
        public static int cbMemorize = 0x7f080045;
        public static int status = 0x7f080092;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d001c;
        public static int close_adb = 0x7f0d0024;
        public static int memorize_adb = 0x7f0d0025;
        public static int open_adb = 0x7f0d0026;
        public static int open_engmenu = 0x7f0d0027;
    }

    public static final class style {
        private style() {}

        public static int Theme_ChanganAdb = 0x7f0e010a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
    }
}
