package com.bratevo.enhance.v2;

public final class R {
    private R() {}

    public static final class dimen {
        public static int bratevo_port_laser_in_radius = 0x7f020000;
        public static int bratevo_port_laser_out_blur = 0x7f020001;
        public static int bratevo_port_laser_out_blur_radius = 0x7f020002;
        public static int bratevo_port_laser_out_fill_radius = 0x7f020003;
        public static int bratevo_port_laser_out_width = 0x7f020004;
        public static int bratevo_port_laser_pen_center_x = 0x7f020005;
        public static int bratevo_port_laser_pen_center_y = 0x7f020006;
        public static int bratevo_port_laser_pen_height = 0x7f020007;
        public static int bratevo_port_laser_pen_path_width = 0x7f020008;
        public static int bratevo_port_laser_pen_width = 0x7f020009;

        private dimen() {}
    }

    public static final class drawable {
        public static int bratevo_port_laser_pen = 0x7f030000;
        public static int ic_bratevo = 0x7f030001;
        public static int ic_bratevo_foreground = 0x7f030002;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {}
    }

    public static final class color {
        public static int bratevo_icon_background = 0x7f010000;

        private color() {}
    }

    public static final class style {
        public static int Theme_BrateVo_Manager = 0x7f050000;

        private style() {}
    }
}
