package com.zenritor.android.webviewintegrator;

public final class R {

    public static final class color {
        public static final int zxinglib_possible_result_points = 2131558608;
        public static final int zxinglib_result_image_border = 2131558609;
        public static final int zxinglib_result_points = 2131558610;
        public static final int zxinglib_result_view = 2131558611;
        public static final int zxinglib_status_text = 2131558612;
        public static final int zxinglib_transparent = 2131558613;
        public static final int zxinglib_viewfinder_frame = 2131558614;
        public static final int zxinglib_viewfinder_laser = 2131558615;
        public static final int zxinglib_viewfinder_mask = 2131558616;
    }

    public static final class drawable {
        public static final int ic_menu_refresh = 2130837865;
        public static final int notification_icon = 2130837972;
    }

    public static final class id {
        public static final int zxinglib_auto_focus = 2131623959;
        public static final int zxinglib_barcodes_list = 2131624562;
        public static final int zxinglib_decode = 2131623960;
        public static final int zxinglib_decode_failed = 2131623961;
        public static final int zxinglib_decode_succeeded = 2131623962;
        public static final int zxinglib_header_view = 2131624560;
        public static final int zxinglib_preview_view = 2131624559;
        public static final int zxinglib_quit = 2131623963;
        public static final int zxinglib_return_scan_result = 2131623964;
        public static final int zxinglib_status_view = 2131624561;
        public static final int zxinglib_viewfinder_view = 2131624563;
    }

    public static final class layout {
        public static final int barcode_row = 2130903065;
        public static final int zxinglib_capture = 2130903163;
    }

    public static final class raw {
        public static final int zxinglib_beep = 2131034125;
    }

    public static final class string {
        public static final int zxinglib_msg_default_status = 2131100239;
    }
}
