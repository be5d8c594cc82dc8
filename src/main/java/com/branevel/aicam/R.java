package com.branevel.aicam;

/**
 * 资源 ID 定义。
 */
public final class R {

    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int panel = 0x7f010006;
        public static final int panel_2 = 0x7f010007;
        public static final int text = 0x7f01000a;
        public static final int text_2 = 0x7f01000b;
        public static final int text_3 = 0x7f01000c;
        public static final int primary = 0x7f010008;
        public static final int gold = 0x7f010004;
        public static final int danger = 0x7f010003;
        public static final int green = 0x7f010005;
        public static final int cyan = 0x7f010002;
        public static final int white_08 = 0x7f01000d;
        public static final int white_15 = 0x7f01000e;
        public static final int stroke = 0x7f010009;
        public static final int black_60 = 0x7f010001;
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f020000;
    }

    public static final class string {
        public static final int app_name = 0x7f040002;
        public static final int app_slogan = 0x7f040003;
        public static final int agreement_title = 0x7f040000;
        public static final int privacy_title = 0x7f04000d;
        public static final int btn_agree = 0x7f040004;
        public static final int btn_disagree = 0x7f040005;
        public static final int loading = 0x7f040009;
        public static final int permission_camera = 0x7f04000b;
        public static final int permission_mic = 0x7f04000c;
        public static final int saving = 0x7f040010;
        public static final int saved_to_gallery = 0x7f04000f;
        public static final int network_unavailable = 0x7f04000a;
        public static final int retry = 0x7f04000e;
        public static final int cancel = 0x7f040006;
        public static final int confirm = 0x7f040007;
        public static final int ai_generated_note = 0x7f040001;
        public static final int demo_mode = 0x7f040008;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_foreground = 0x7f030001;
    }
}
