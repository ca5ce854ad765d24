package com.example.meshgolf;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;

        static {
            ic_launcher_background = 0x7f040007;
            ic_launcher_foreground = 0x7f040008;
        }
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f080000;
            ic_launcher_round = 0x7f080001;
        }
    }

    public static final class string {
        private string() {}
        public static int app_name;

        static {
            app_name = 0x7f090003;
        }
    }

    public static final class style {
        private style() {}
        public static int Theme_MeshGolf;

        static {
            Theme_MeshGolf = 0x7f0a0009;
        }
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules;
        public static int data_extraction_rules;

        static {
            backup_rules = 0x7f0c0000;
            data_extraction_rules = 0x7f0c0001;
        }
    }
}
