package com.calrazo;

public final class R {
    public static final class attr {
        public static final int adSize = 0x7f03002f;
        public static final int adSizes = 0x7f030030;
        public static final int adUnitId = 0x7f030031;
        public static final int animate_alpha        = 0x7f030039;
        public static final int overscroll_rotation  = 0x7f0300e4;
        public static final int overscroll_translation = 0x7f0300e5;
        public static final int swipe_rotation       = 0x7f030129;
        public static final int overscroll_animation_duration = 0x7f0300e3;
        public static final int swipe_translation    = 0x7f03012a;
        public static final int blurradius = 0x7f030044;
        public static final int buttonSize = 0x7f03004d;
        public static final int centered = 0x7f030052;
        public static final int circleCrop = 0x7f030055;
        public static final int circle_color = 0x7f030056;
        public static final int circle_fill = 0x7f030057;
        public static final int circle_progress_color = 0x7f030058;
        public static final int circle_progress_width = 0x7f030059;
        public static final int circle_stroke_width = 0x7f03005a;
        public static final int circle_x_radius = 0x7f03005b;
        public static final int circle_y_radius = 0x7f03005c;
        public static final int click_remove_id = 0x7f03005d;
        public static final int clipPadding = 0x7f03005e;
        public static final int collapsed_height = 0x7f030063;
        public static final int colorScheme = 0x7f03006d;
        public static final int detectcolor = 0x7f03007a;
        public static final int disablerenderscript = 0x7f03007d;
        public static final int drag_enabled = 0x7f030083;
        public static final int drag_handle_id = 0x7f030084;
        public static final int drag_scroll_start = 0x7f030085;
        public static final int drag_start_mode = 0x7f030086;
        public static final int drop_animation_duration = 0x7f03008b;
        public static final int end_angle = 0x7f030091;
        public static final int fadeDelay = 0x7f030094;
        public static final int fadeLength = 0x7f030095;
        public static final int fades = 0x7f030096;
        public static final int fillColor = 0x7f030097;
        public static final int fling_handle_id = 0x7f030098;
        public static final int float_alpha = 0x7f030099;
        public static final int float_background_color = 0x7f03009a;
        public static final int footerColor = 0x7f03009b;
        public static final int footerIndicatorHeight = 0x7f03009c;
        public static final int footerIndicatorStyle = 0x7f03009d;
        public static final int footerIndicatorUnderlinePadding = 0x7f03009e;
        public static final int footerLineHeight = 0x7f03009f;
        public static final int footerPadding = 0x7f0300a0;
        public static final int gapWidth = 0x7f0300a2;
        public static final int imageAspectRatio = 0x7f0300ad;
        public static final int imageAspectRatioAdjust = 0x7f0300ae;
        public static final int lineWidth = 0x7f0300b5;
        public static final int lock_enabled = 0x7f0300c1;
        public static final int maintain_equal_circle = 0x7f0300c4;
        public static final int max = 0x7f0300c5;
        public static final int max_drag_scroll_speed = 0x7f0300c7;
        public static final int move_outside_circle = 0x7f0300dd;
        public static final int pageColor = 0x7f0300e8;
        public static final int pointer_alpha_ontouch = 0x7f0300ec;
        public static final int pointer_color = 0x7f0300ed;
        public static final int pointer_halo_border_width = 0x7f0300ee;
        public static final int pointer_halo_color = 0x7f0300ef;
        public static final int pointer_halo_color_ontouch = 0x7f0300f0;
        public static final int pointer_halo_width = 0x7f0300f1;
        public static final int pointer_radius = 0x7f0300f2;
        public static final int progress = 0x7f0300f7;
        public static final int radius = 0x7f0300fd;
        public static final int read_only = 0x7f030101;
        public static final int remove_animation_duration = 0x7f030102;
        public static final int remove_enabled = 0x7f030103;
        public static final int remove_mode = 0x7f030104;
        public static final int scaledown = 0x7f030106;
        public static final int scopeUris = 0x7f030107;
        public static final int selectedBold = 0x7f03010e;
        public static final int selectedColor = 0x7f03010f;
        public static final int slide_shuffle_speed = 0x7f030116;
        public static final int snap = 0x7f030117;
        public static final int sort_enabled = 0x7f030118;
        public static final int start_angle = 0x7f03011e;
        public static final int strokeColor = 0x7f030120;
        public static final int strokeWidth = 0x7f030121;
        public static final int titlePadding = 0x7f03014a;
        public static final int topDown = 0x7f030150;
        public static final int topPadding = 0x7f030151;
        public static final int track_drag_sort = 0x7f030155;
        public static final int unselectedColor = 0x7f030156;
        public static final int use_custom_radii = 0x7f030159;
        public static final int use_default_controller = 0x7f03015a;
        public static final int vpiCirclePageIndicatorStyle = 0x7f03015e;
        public static final int vpiLinePageIndicatorStyle = 0x7f03015f;
        public static final int vpiTabPageIndicatorStyle = 0x7f030160;
        public static final int vpiTitlePageIndicatorStyle = 0x7f030161;
        public static final int vpiUnderlinePageIndicatorStyle = 0x7f030162;
    }

    public final static class color {
        public static final int black = 0x7f05001d;
        public static final int cb = 0x7f050026;
        public static final int cb_shader = 0x7f050027;
        public static final int cb_shader_alpha = 0x7f050028;
        public static final int eq_holo_blue = 0x7f050040;
        public static final int eq_holo_bright = 0x7f050041;
        public static final int eq_holo_dark = 0x7f050042;
        public static final int eq_red = 0x7f050043;
        public static final int eq_yellow = 0x7f050044;
        public static final int freq_hl = 0x7f05004e;
        public static final int freq_hl2 = 0x7f05004f;
        public static final int grid_lines = 0x7f050050;
        public static final int off_white = 0x7f050061;
        public static final int action_bar_divider = 0x7f050018;
        public static final int popuptextcolor = 0x7f050062;
        public static final int white = 0x7f05007f;

        public static final int common_google_signin_btn_text_dark = 0x7f050029;
        public static final int common_google_signin_btn_text_light = 0x7f05002e;
        public static final int default_circle_indicator_fill_color = 0x7f050033;
        public static final int default_circle_indicator_page_color = 0x7f050034;
        public static final int default_circle_indicator_stroke_color = 0x7f050035;
        public static final int default_line_indicator_selected_color = 0x7f050036;
        public static final int default_line_indicator_unselected_color = 0x7f050037;
        public static final int default_title_indicator_footer_color = 0x7f050038;
        public static final int default_title_indicator_selected_color = 0x7f050039;
        public static final int default_title_indicator_text_color = 0x7f05003a;
        public static final int default_underline_indicator_selected_color = 0x7f05003b;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f05002c;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f05002d;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f050032;
        public static final int common_google_signin_btn_text_light_focused = 0x7f050031;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f050030;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f05002b;
        public static final int vpi__bright_foreground_holo_light = 0x7f05007d;
        public static final int vpi__background_holo_light = 0x7f05007a;
        public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f05007b;
        public static final int vpi__bright_foreground_holo_dark = 0x7f05007c;
        public static final int common_google_signin_btn_text_light_default = 0x7f05002f;
        public static final int vpi__background_holo_dark = 0x7f050079;
        public static final int common_google_signin_btn_text_dark_default = 0x7f05002a;
        public static final int vpi__dark_theme = 0x7f05007e;
    }

    public final static class drawable {
        public static final int blank = 0x7f070065;
        public static final int cast_ic_notification_0 = 0x7f07007c;
        public static final int cast_ic_notification_1 = 0x7f07007d;
        public static final int cast_ic_notification_2 = 0x7f07007e;
        public static final int cast_ic_notification_connecting = 0x7f07007f;
        public static final int cast_ic_notification_on = 0x7f070080;
        public static final int common_full_open_on_phone = 0x7f070083;
        public static final int common_google_signin_btn_icon_dark = 0x7f070084;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f07008c;
        public static final int common_google_signin_btn_text_light_normal = 0x7f070096;

        public static final int vpi__tab_unselected_focused_holo = 0x7f070232;
        public static final int vpi__tab_unselected_holo = 0x7f070233;
        public static final int vpi__tab_indicator = 0x7f07022e;
        public static final int vpi__tab_unselected_pressed_holo = 0x7f070234;
        public static final int vpi__tab_selected_pressed_holo = 0x7f070231;
        public static final int vpi__tab_selected_focused_holo = 0x7f07022f;
        public static final int vpi__tab_selected_holo = 0x7f070230;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f070091;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f070094;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f070085;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f070092;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f070087;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f070088;
        public static final int common_google_signin_btn_text_light = 0x7f070093;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f07008d;
        public static final int common_google_signin_btn_text_light_focused = 0x7f070095;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f070097;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f07008a;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f070086;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f07008f;
        public static final int common_google_signin_btn_text_dark = 0x7f07008e;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f070090;
        public static final int common_google_signin_btn_icon_light = 0x7f070089;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f07008b;
    }

    public static final class id {
        public static final int icon_only = 0x7f080293;
        public static final int onLongPress = 0x7f0802c6;
        public static final int onMove = 0x7f0802c7;
        public static final int auto = 0x7f08025d;
        public static final int text = 0x7f0802f3;
        public static final int normal = 0x7f0802c4;
        public static final int adjust_width = 0x7f080259;
        public static final int standard = 0x7f0802ee;
        public static final int cast_notification_id = 0x7f080263;
        public static final int clickRemove = 0x7f080266;
        public static final int onDown = 0x7f0802c5;
        public static final int wrap_content = 0x7f080305;
        public static final int radio = 0x7f0802d0;
        public static final int light = 0x7f080298;
        public static final int none = 0x7f0802c3;
        public static final int flingRemove = 0x7f08028f;
        public static final int triangle = 0x7f0802fc;
        public static final int adjust_height = 0x7f080258;
        public static final int dark = 0x7f080270;
        public static final int wide = 0x7f080303;
        public static final int underline = 0x7f0802fd;
        public static final int text2 = 0x7f0802f4;
    }

    public final static class string {
        public static final int common_signin_button_text_long = 0x7f0e0040;
        public static final int text_external_storage = 0x7f0e0125;
        public static final int common_google_play_services_install_text = 0x7f0e0034;
        public static final int accept = 0x7f0e0020;
        public static final int debug_menu_ad_information = 0x7f0e0043;
        public static final int common_google_play_services_wear_update_text = 0x7f0e003d;
        public static final int common_google_play_services_install_title = 0x7f0e0035;
        public static final int common_google_play_services_enable_button = 0x7f0e0030;
        public static final int common_google_play_services_update_text = 0x7f0e003a;
        public static final int common_google_play_services_enable_text = 0x7f0e0031;
        public static final int decline = 0x7f0e0047;
        public static final int cast_notification_connecting_message = 0x7f0e002d;
        public static final int common_signin_button_text = 0x7f0e003f;
        public static final int store_picture_title = 0x7f0e00c2;
        public static final int common_google_play_services_update_button = 0x7f0e0039;
        public static final int common_google_play_services_enable_title = 0x7f0e0032;
        public static final int common_google_play_services_unknown_issue = 0x7f0e0037;
        public static final int common_open_on_phone = 0x7f0e003e;
        public static final int text_internal_storage = 0x7f0e0126;
        public static final int create_calendar_title = 0x7f0e0042;
        public static final int store_picture_message = 0x7f0e00c1;
        public static final int debug_menu_title = 0x7f0e0045;
        public static final int common_google_play_services_notification_ticker = 0x7f0e0036;
        public static final int common_google_play_services_install_button = 0x7f0e0033;
        public static final int debug_menu_troubleshooting = 0x7f0e0046;
        public static final int common_google_play_services_unsupported_text = 0x7f0e0038;
        public static final int create_calendar_message = 0x7f0e0041;
        public static final int common_google_play_services_update_title = 0x7f0e003b;
        public static final int cast_notification_disconnect = 0x7f0e002e;
        public static final int debug_menu_creative_preview = 0x7f0e0044;
        public static final int common_google_play_services_updating_text = 0x7f0e003c;
        public static final int cast_notification_connected_message = 0x7f0e002c;
    }

    public final static class raw {
        public static final int gtm_analytics = 0x7f0d0001;
    }

    public final static class integer {
        public static final int default_circle_indicator_orientation = 0x7f090003;
        public static final int default_underline_indicator_fade_length = 0x7f090006;
        public static final int google_play_services_version = 0x7f090008;
        public static final int default_title_indicator_footer_indicator_style = 0x7f090004;
        public static final int default_underline_indicator_fade_delay = 0x7f090005;
    }

    public final static class dimen {
        public static final int bar_width = 0x7f060047;
        public static final int default_title_indicator_top_padding = 0x7f060054;
        public static final int default_line_indicator_gap_width = 0x7f06004a;
        public static final int default_circle_indicator_stroke_width = 0x7f060049;
        public static final int default_title_indicator_text_size = 0x7f060052;
        public static final int default_title_indicator_title_padding = 0x7f060053;
        public static final int default_title_indicator_clip_padding = 0x7f06004d;
        public static final int default_title_indicator_footer_line_height = 0x7f060050;
        public static final int default_line_indicator_stroke_width = 0x7f06004c;
        public static final int default_title_indicator_footer_indicator_underline_padding = 0x7f06004f;
        public static final int default_circle_indicator_radius = 0x7f060048;
        public static final int default_title_indicator_footer_indicator_height = 0x7f06004e;
        public static final int default_line_indicator_line_width = 0x7f06004b;
        public static final int default_title_indicator_footer_padding = 0x7f060051;
    }

    public final static class bool {
        public static final int default_underline_indicator_fades = 0x7f040009;
        public static final int default_circle_indicator_snap = 0x7f040006;
        public static final int default_title_indicator_selected_bold = 0x7f040008;
        public static final int default_line_indicator_centered = 0x7f040007;
        public static final int default_circle_indicator_centered = 0x7f040005;
    }

    public final static class style {
        public static final int Theme_IAPTheme = 0x7f0f0146;
        public static final int TextAppearance_TabPageIndicator = 0x7f0f012b;
        public static final int Widget_TabPageIndicator = 0x7f0f01cb;
        public static final int Theme_PageIndicatorDefaults = 0x7f0f014e;
        public static final int Widget = 0x7f0f016f;
    }

    public final static class styleable {
        public static final int[] AdsAttrs = {0x7f03002f, 0x7f030030, 0x7f030031};
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] BlurView = {0x7f030044, 0x7f03007a, 0x7f03007d, 0x7f030106};
        public static final int BlurView_blurradius = 0;
        public static final int BlurView_detectcolor = 1;
        public static final int BlurView_disablerenderscript = 2;
        public static final int BlurView_scaledown = 3;

        public static final int[] CirclePageIndicator = {0x010100c4, 0x7f030052, 0x7f030097, 0x7f0300e8,
                0x7f0300fd, 0x7f030117, 0x7f030120, 0x7f030121};
        public static final int CirclePageIndicator_android_orientation = 0;
        public static final int CirclePageIndicator_centered = 1;
        public static final int CirclePageIndicator_fillColor = 2;
        public static final int CirclePageIndicator_pageColor = 3;
        public static final int CirclePageIndicator_radius = 4;
        public static final int CirclePageIndicator_snap = 5;
        public static final int CirclePageIndicator_strokeColor = 6;
        public static final int CirclePageIndicator_strokeWidth = 7;

        public static final int[] CircularSeekBar = {0x7f030056, 0x7f030057, 0x7f030058, 0x7f030059,
                0x7f03005a, 0x7f03005b, 0x7f03005c, 0x7f030091, 0x7f0300c1, 0x7f0300c4, 0x7f0300c5,
                0x7f0300dd, 0x7f0300ec, 0x7f0300ed, 0x7f0300ee, 0x7f0300ef, 0x7f0300f0, 0x7f0300f1,
                0x7f0300f2, 0x7f0300f7, 0x7f030101, 0x7f03011e, 0x7f030159};
        public static final int CircularSeekBar_circle_color = 0;
        public static final int CircularSeekBar_circle_fill = 1;
        public static final int CircularSeekBar_circle_progress_color = 2;
        public static final int CircularSeekBar_circle_progress_width = 3;
        public static final int CircularSeekBar_circle_stroke_width = 4;
        public static final int CircularSeekBar_circle_x_radius = 5;
        public static final int CircularSeekBar_circle_y_radius = 6;
        public static final int CircularSeekBar_end_angle = 7;
        public static final int CircularSeekBar_lock_enabled = 8;
        public static final int CircularSeekBar_maintain_equal_circle = 9;
        public static final int CircularSeekBar_max = 10;
        public static final int CircularSeekBar_move_outside_circle = 11;
        public static final int CircularSeekBar_pointer_alpha_ontouch = 12;
        public static final int CircularSeekBar_pointer_color = 13;
        public static final int CircularSeekBar_pointer_halo_border_width = 14;
        public static final int CircularSeekBar_pointer_halo_color = 15;
        public static final int CircularSeekBar_pointer_halo_color_ontouch = 16;
        public static final int CircularSeekBar_pointer_halo_width = 17;
        public static final int CircularSeekBar_pointer_radius = 18;
        public static final int CircularSeekBar_progress = 19;
        public static final int CircularSeekBar_read_only = 20;
        public static final int CircularSeekBar_start_angle = 21;
        public static final int CircularSeekBar_use_custom_radii = 22;

        public static final int[] DragSortListView = {0x7f03005d, 0x7f030063, 0x7f030083, 0x7f030084,
                0x7f030085, 0x7f030086, 0x7f03008b, 0x7f030098, 0x7f030099, 0x7f03009a, 0x7f0300c7,
                0x7f030102, 0x7f030103, 0x7f030104, 0x7f030116, 0x7f030118, 0x7f030155, 0x7f03015a};
        public static final int DragSortListView_click_remove_id = 0;
        public static final int DragSortListView_collapsed_height = 1;
        public static final int DragSortListView_drag_enabled = 2;
        public static final int DragSortListView_drag_handle_id = 3;
        public static final int DragSortListView_drag_scroll_start = 4;
        public static final int DragSortListView_drag_start_mode = 5;
        public static final int DragSortListView_drop_animation_duration = 6;
        public static final int DragSortListView_fling_handle_id = 7;
        public static final int DragSortListView_float_alpha = 8;
        public static final int DragSortListView_float_background_color = 9;
        public static final int DragSortListView_max_drag_scroll_speed = 10;
        public static final int DragSortListView_remove_animation_duration = 11;
        public static final int DragSortListView_remove_enabled = 12;
        public static final int DragSortListView_remove_mode = 13;
        public static final int DragSortListView_slide_shuffle_speed = 14;
        public static final int DragSortListView_sort_enabled = 15;
        public static final int DragSortListView_track_drag_sort = 16;
        public static final int DragSortListView_use_default_controller = 17;

        public static final int[] LinePageIndicator = {0x7f030052, 0x7f0300a2, 0x7f0300b5, 0x7f03010f,
                0x7f030121, 0x7f030156};
        public static final int LinePageIndicator_centered = 0;
        public static final int LinePageIndicator_gapWidth = 1;
        public static final int LinePageIndicator_lineWidth = 2;
        public static final int LinePageIndicator_selectedColor = 3;
        public static final int LinePageIndicator_strokeWidth = 4;
        public static final int LinePageIndicator_unselectedColor = 5;

        public static final int[] LoadingImageView = {0x7f030055, 0x7f0300ad, 0x7f0300ae};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;

        public static final int[] SignInButton = {0x7f03004d, 0x7f03006d, 0x7f030107};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int[] TitlePageIndicator = {0x01010095, 0x01010098, 0x7f03005e, 0x7f03009b,
                0x7f03009c, 0x7f03009d, 0x7f03009e, 0x7f03009f, 0x7f0300a0, 0x7f03010e, 0x7f03010f,
                0x7f03014a, 0x7f030151};
        public static final int TitlePageIndicator_android_textSize = 0;
        public static final int TitlePageIndicator_android_textColor = 1;
        public static final int TitlePageIndicator_clipPadding = 2;
        public static final int TitlePageIndicator_footerColor = 3;
        public static final int TitlePageIndicator_footerIndicatorHeight = 4;
        public static final int TitlePageIndicator_footerIndicatorStyle = 5;
        public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 6;
        public static final int TitlePageIndicator_footerLineHeight = 7;
        public static final int TitlePageIndicator_footerPadding = 8;
        public static final int TitlePageIndicator_selectedBold = 9;
        public static final int TitlePageIndicator_selectedColor = 10;
        public static final int TitlePageIndicator_titlePadding = 11;
        public static final int TitlePageIndicator_topPadding = 12;

        public static final int[] UnderlinePageIndicator = {0x7f030094, 0x7f030095, 0x7f030096, 0x7f03010f};
        public static final int UnderlinePageIndicator_fadeDelay = 0;
        public static final int UnderlinePageIndicator_fadeLength = 1;
        public static final int UnderlinePageIndicator_fades = 2;
        public static final int UnderlinePageIndicator_selectedColor = 3;

        public static final int[] VerticalTextView = {0x7f030150};
        public static final int VerticalTextView_topDown = 0;

        public static final int[] ViewPager3D = {0x7f030039, 0x7f0300e3, 0x7f0300e4, 0x7f0300e5,
                0x7f030129, 0x7f03012a};
        public static final int ViewPager3D_animate_alpha = 0;
        public static final int ViewPager3D_overscroll_animation_duration = 1;
        public static final int ViewPager3D_overscroll_rotation = 2;
        public static final int ViewPager3D_overscroll_translation = 3;
        public static final int ViewPager3D_swipe_rotation = 4;
        public static final int ViewPager3D_swipe_translation = 5;

        public static final int[] ViewPagerIndicator = {0x7f03015e, 0x7f03015f, 0x7f030160, 0x7f030161,
                0x7f030162};
        public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
        public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 1;
        public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 2;
        public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
        public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 4;
    }
}
