package com.weldania.drivecam;

public final class R {
    public static final class array {
        public static final int time_part_labels=0x7f040001;
        public static final int time_part_value=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_capture=0x7f020000;
        public static final int ic_capture_image=0x7f020001;
        public static final int ic_capture_pause=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_locked=0x7f020004;
        public static final int ic_not_locked=0x7f020005;
        public static final int ic_scene_day=0x7f020006;
        public static final int ic_scene_night=0x7f020007;
        public static final int ic_settings=0x7f020008;
        public static final int preview=0x7f020009;
    }
    public static final class id {
        public static final int capture_button=0x7f050002;
        public static final int lock_button=0x7f050006;
        public static final int main_layout=0x7f050000;
        public static final int picture_button=0x7f050003;
        public static final int preferences_button=0x7f050004;
        public static final int preview_layout=0x7f050001;
        public static final int quality_1080=0x7f05000b;
        public static final int quality_480=0x7f050009;
        public static final int quality_720=0x7f05000a;
        public static final int quality_label=0x7f050008;
        public static final int scene_button=0x7f050005;
        public static final int time_label=0x7f050007;
        public static final int time_part_checkbox=0x7f05000c;
        public static final int time_part_spinner=0x7f05000d;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int settings_dialog_layout=0x7f030001;
    }
    public static final class string {
        public static final int app_billing_failed=0x7f080014;
        public static final int app_name=0x7f080000;
        public static final int connect_to_camera_failed_message=0x7f080006;
        public static final int connect_to_camera_failed_title=0x7f080005;
        public static final int free_space_fail_message=0x7f08000a;
        public static final int free_space_fail_title=0x7f080009;
        public static final int notification_content=0x7f080007;
        public static final int notification_ticker=0x7f080008;
        public static final int quality_1080p=0x7f080011;
        public static final int quality_480p=0x7f080013;
        public static final int quality_720p=0x7f080012;
        public static final int settings_author_email=0x7f08001a;
        public static final int settings_author_name=0x7f080019;
        public static final int settings_dialog_title=0x7f080010;
        public static final int settings_quality=0x7f08000b;
        public static final int settings_quality_spinner_key=0x7f08000f;
        public static final int settings_time_part_checkbox_key=0x7f08000d;
        public static final int settings_time_part_checkbox_label=0x7f08000c;
        public static final int settings_time_part_spinner_key=0x7f08000e;
        public static final int start_capture=0x7f080001;
        public static final int start_message=0x7f080016;
        public static final int start_message_key=0x7f080018;
        public static final int start_negative_button=0x7f080017;
        public static final int stop_capture=0x7f080002;
        public static final int take_picture_failed=0x7f080004;
        public static final int take_picture_successful=0x7f080003;
        public static final int warning=0x7f080015;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
