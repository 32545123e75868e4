package ru.norrofen.supercalc;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070091;
        public static int ic_launcher_foreground = 0x7f070092;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }
    public static final class color {
        public static int black = 0x7f050021;
        public static int white = 0x7f050306;

        private color() {}
    }
    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }
    public static final class style {
        public static int Base_Theme_SuperCalc = 0x7f100078;
        public static int Theme_SuperCalc = 0x7f100275;

        private style() {}
    }
    public static final class id {
        public static int btnMenu = 0x7f080065;
        public static int btnProfile = 0x7f080066;
        public static int inputField = 0x7f0800e7;
        public static int mainContent = 0x7f0800f9;
        public static int menuCalc = 0x7f080113;
        public static int menuEq = 0x7f080114;
        public static int menuIneq = 0x7f080115;
        public static int menuLicense = 0x7f080116;
        public static int menuPanel = 0x7f080117;
        public static int menuProfile = 0x7f080118;
        public static int menuSimp = 0x7f080119;
        public static int menuSys = 0x7f08011a;
        public static int resultView = 0x7f080178;
        public static int rootLayout = 0x7f08017e;
        public static int tableCalc = 0x7f0801bf;
        public static int tableMath = 0x7f0801c0;

        private id() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
