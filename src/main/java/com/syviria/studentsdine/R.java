package com.syviria.studentsdine;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int bg = 2131034146;

        private color() {
        }
    }

    public static final class id {
        public static int offline = 2131230836;
        public static int retry = 2131230843;
        public static int swipe = 2131230874;
        public static int web = 2131230908;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {
        }
    }
}
