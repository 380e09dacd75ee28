package org.syderia.printerremote;

/** Application-defined resource IDs. */
public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131035043;
        public static int purple_500 = 2131035044;
        public static int purple_700 = 2131035045;
        public static int teal_200 = 2131035058;
        public static int teal_700 = 2131035059;
        public static int white = 2131035062;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;

        private drawable() {}
    }

    public static final class id {
        public static int LoadLib = 2131230725;
        public static int sample_text = 2131231097;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 2131755704;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }

    private R() {}
}
