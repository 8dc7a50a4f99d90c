package com.welledex.camerabutton;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cb_collapse_action = 2130968789;
        public static final int cb_collapse_duration = 2130968790;
        public static final int cb_expand_delay = 2130968791;
        public static final int cb_expand_duration = 2130968792;
        public static final int cb_gradient_rotation_multiplier = 2130968793;
        public static final int cb_icon_scroll_duration = 2130968794;
        public static final int cb_icon_size = 2130968795;
        public static final int cb_icons = 2130968796;
        public static final int cb_main_circle_color = 2130968797;
        public static final int cb_main_circle_color_pressed = 2130968798;
        public static final int cb_main_circle_radius = 2130968799;
        public static final int cb_main_circle_radius_expanded = 2130968800;
        public static final int cb_mode = 2130968801;
        public static final int cb_progress_arc_colors = 2130968802;
        public static final int cb_progress_arc_width = 2130968803;
        public static final int cb_stroke_color = 2130968804;
        public static final int cb_stroke_color_pressed = 2130968805;
        public static final int cb_stroke_width = 2130968806;
        public static final int cb_video_duration = 2130968807;

        private attr() {
        }
    }

    public static final class id {
        public static final int all = 2131361888;
        public static final int click = 2131362021;
        public static final int photo = 2131362494;
        public static final int release = 2131362549;
        public static final int video = 2131362832;

        private id() {
        }
    }

    public static final class array {
        public static final int cb_progress_arc_colors_default = 2130903041;

        private array() {
        }
    }

    public static final class integer {
        public static final int cb_collapse_duration_default = 2131427333;
        public static final int cb_expand_delay_default = 2131427334;
        public static final int cb_expand_duration_default = 2131427335;
        public static final int cb_hold_duration_default = 2131427336;
        public static final int cb_icon_scroll_duration_default = 2131427337;

        private integer() {
        }
    }

    public static final class dimen {
        public static final int cb_icon_size_default = 2131165278;
        public static final int cb_layout_height_default = 2131165279;
        public static final int cb_layout_width_default = 2131165280;
        public static final int cb_main_circle_radius_default = 2131165281;
        public static final int cb_main_circle_radius_expanded_default = 2131165282;
        public static final int cb_progress_arc_width_default = 2131165283;
        public static final int cb_stroke_width_default = 2131165284;

        private dimen() {
        }
    }


    public static final class color {
        public static final int cb_main_circle_color_default = 2131099722;
        public static final int cb_main_circle_color_pressed_default = 2131099723;
        public static final int cb_progress_arc_color_default_1 = 2131099724;
        public static final int cb_progress_arc_color_default_2 = 2131099725;
        public static final int cb_progress_arc_color_default_3 = 2131099726;
        public static final int cb_progress_arc_color_default_4 = 2131099727;
        public static final int cb_progress_arc_color_default_5 = 2131099728;
        public static final int cb_stroke_color_default = 2131099729;
        public static final int cb_stroke_color_pressed_default = 2131099730;

        private color() {
        }

    }
    public static final class styleable {

        public static final int CameraButton_cb_collapse_action = 0;
        public static final int CameraButton_cb_collapse_duration = 1;
        public static final int CameraButton_cb_expand_delay = 2;
        public static final int CameraButton_cb_expand_duration = 3;
        public static final int CameraButton_cb_gradient_rotation_multiplier = 4;
        public static final int CameraButton_cb_icon_scroll_duration = 5;
        public static final int CameraButton_cb_icon_size = 6;
        public static final int CameraButton_cb_icons = 7;
        public static final int CameraButton_cb_main_circle_color = 8;
        public static final int CameraButton_cb_main_circle_color_pressed = 9;
        public static final int CameraButton_cb_main_circle_radius = 10;
        public static final int CameraButton_cb_main_circle_radius_expanded = 11;
        public static final int CameraButton_cb_mode = 12;
        public static final int CameraButton_cb_progress_arc_colors = 13;
        public static final int CameraButton_cb_progress_arc_width = 14;
        public static final int CameraButton_cb_stroke_color = 15;
        public static final int CameraButton_cb_stroke_color_pressed = 16;
        public static final int CameraButton_cb_stroke_width = 17;
        public static final int CameraButton_cb_video_duration = 18;
        public static final int[] CameraButton = new int[] {
                2130968789, 2130968790, 2130968791, 2130968792, 2130968793,
                2130968794, 2130968795, 2130968796, 2130968797, 2130968798,
                2130968799, 2130968800, 2130968801, 2130968802, 2130968803,
                2130968804, 2130968805, 2130968806, 2130968807
        };

        private styleable() {
        }
    }
}
