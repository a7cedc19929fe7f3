package com.ixtatia.runner;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int wotm_cover = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int WotmFullscreenTheme = 0x7f030000;
    }
}
