package ru.zalnerio.android;

public final class R {
    private R() { }

    public static final class drawable {
        public static int icon_foreground = 0x7f060016;
        public static int icon_mono = 0x7f060017;
        public static int brand = 0x7f060000;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() { }
    }

    public static final class color {
        public static int icon_background = 0x7f04000d;

        private color() { }
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        public static int AppThemeDark = 0x7f0c0001;
        public static int DrawerAnimation = 0x7f0c0002;

        private style() { }
    }

    public static final class anim {
        public static int drawer_enter = 0x7f010000;
        public static int drawer_exit = 0x7f010001;

        private anim() { }
    }
}
