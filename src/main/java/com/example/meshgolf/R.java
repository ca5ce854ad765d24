package com.example.meshgolf;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher_background = 0x7f040007;
        public static final int ic_launcher_foreground = 0x7f040008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f080000;
        public static final int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 0x7f090003;
    }

    public static final class style {
        private style() {}
        public static final int Theme_MeshGolf = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}
        public static final int backup_rules = 0x7f0c0000;
        public static final int data_extraction_rules = 0x7f0c0001;
    }
}
