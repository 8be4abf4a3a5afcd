package com.sonyericsson.advancedwidget.photo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int focus_highlight=0x7f020000;
        public static final int frame=0x7f020001;
        public static final int icn_burst=0x7f020002;
        public static final int icn_camera=0x7f020003;
        public static final int icn_image_broken=0x7f020004;
        public static final int icn_loading=0x7f020005;
        public static final int icn_video=0x7f020006;
        public static final int icn_video_broken=0x7f020007;
        public static final int launcher_icon=0x7f020008;
        public static final int preview=0x7f020009;
    }
    public static final class integer {
        public static final int cell_height=0x7f040001;
        public static final int cell_width=0x7f040000;
    }
    public static final class string {
        public static final int photo_widget_name=0x7f030000;
        public static final int photo_widget_one_instance=0x7f030001;
    }
}
