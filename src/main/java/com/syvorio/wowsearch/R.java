package com.syvorio.wowsearch;

public final class R {
    public static final class styleable {
        public static final int[] ButtonGroup = {
                2130771989, 2130771990, 2130771991, 2130771992, 2130771993,
                2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999,
                2130772000, 2130772001
        };
        public static final int ButtonGroup_background_hl = 2;
        public static final int ButtonGroup_background_hl_arrow = 1;
        public static final int ButtonGroup_background_normal = 0;
        public static final int ButtonGroup_background_selector = 3;
        public static final int ButtonGroup_first_background = 4;
        public static final int ButtonGroup_first_buttons_margin_top = 11;
        public static final int ButtonGroup_group_divider = 8;
        public static final int ButtonGroup_group_divider_margin_bottom = 10;
        public static final int ButtonGroup_group_divider_margin_top = 9;
        public static final int ButtonGroup_second_background = 5;
        public static final int ButtonGroup_second_buttons_margin_top = 12;
        public static final int ButtonGroup_textColor = 7;
        public static final int ButtonGroup_textSize = 6;
        public static final int[] EllipsizeTextView = {
                2130771968, 2130771969, 2130771970
        };
        public static final int EllipsizeTextView_et_textColor = 0;
        public static final int EllipsizeTextView_et_textMaxLine = 2;
        public static final int EllipsizeTextView_et_textSize = 1;
        public static final int[] Gallery = {
                16842828
        };
        public static final int Gallery_android_galleryItemBackground = 0;
        public static final int[] HistoryContainer = {
                2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981,
                2130771982, 2130771983, 2130771984
        };
        public static final int HistoryContainer_clear_btn_background = 1;
        public static final int HistoryContainer_clear_btn_container_background = 0;
        public static final int HistoryContainer_clear_btn_hint = 6;
        public static final int HistoryContainer_clear_btn_hint_textColor = 7;
        public static final int HistoryContainer_clear_btn_text = 5;
        public static final int HistoryContainer_clear_btn_textColor = 4;
        public static final int HistoryContainer_clear_btn_textSize = 3;
        public static final int HistoryContainer_delete_btn_background = 2;
        public static final int HistoryContainer_h_divider = 11;
        public static final int HistoryContainer_h_divider_margin_bottom = 13;
        public static final int HistoryContainer_h_divider_margin_top = 12;
        public static final int HistoryContainer_text_marginLeft = 10;
        public static final int HistoryContainer_text_textColor = 8;
        public static final int HistoryContainer_text_textSize = 9;
        public static final int[] NavArrowView = {
                2130771985, 2130771986, 2130771987, 2130771988
        };
        public static final int NavArrowView_arrow_image = 0;
        public static final int NavArrowView_arrow_layout_height = 2;
        public static final int NavArrowView_arrow_layout_width = 1;
        public static final int NavArrowView_init_x = 3;
        public static final int[] PictureView = {
                2130772002, 2130772003, 2130772004, 2130772005, 2130772006
        };
        public static final int PictureView_pic_background = 4;
        public static final int PictureView_pic_iconHeight = 3;
        public static final int PictureView_pic_iconWidth = 2;
        public static final int PictureView_pic_textColor = 1;
        public static final int PictureView_pic_textSize = 0;
        public static final int[] SlideView = {
                2130772012, 2130772013, 2130772014, 2130772015, 2130772016
        };
        public static final int SlideView_sv_arrow_bottom = 1;
        public static final int SlideView_sv_arrow_top = 0;
        public static final int SlideView_sv_loading = 4;
        public static final int SlideView_sv_logo = 2;
        public static final int SlideView_sv_pre_loading = 3;
        public static final int[] StarLevel = {
                2130772017, 2130772018
        };
        public static final int StarLevel_star_level_high_image = 0;
        public static final int StarLevel_star_level_low_image = 1;
        public static final int[] TitleView = {
                2130772019, 2130772020, 2130772021, 2130772022, 2130772023, 2130772024, 2130772025, 2130772026, 2130772027, 2130772028, 2130772029,
                2130772030, 2130772031, 2130772032, 2130772033, 2130772034, 2130772035, 2130772036, 2130772037, 2130772038, 2130772039,
                2130772040, 2130772041, 2130772042, 2130772043
        };
        public static final int TitleView_title_view_back_btn_bg = 21;
        public static final int TitleView_title_view_back_btn_tip = 22;
        public static final int TitleView_title_view_back_btn_tip_margin_right = 23;
        public static final int TitleView_title_view_divider = 24;
        public static final int TitleView_title_view_home_hl = 0;
        public static final int TitleView_title_view_home_normal = 1;
        public static final int TitleView_title_view_home_text = 2;
        public static final int TitleView_title_view_manager_hl = 3;
        public static final int TitleView_title_view_manager_normal = 4;
        public static final int TitleView_title_view_manager_text = 5;
        public static final int TitleView_title_view_manager_tip_bg = 6;
        public static final int TitleView_title_view_manager_tip_textColor = 7;
        public static final int TitleView_title_view_manager_tip_textSize = 8;
        public static final int TitleView_title_view_search_btn_bg = 19;
        public static final int TitleView_title_view_search_input_hint = 16;
        public static final int TitleView_title_view_search_input_hl = 12;
        public static final int TitleView_title_view_search_input_normal = 13;
        public static final int TitleView_title_view_search_input_textColor = 15;
        public static final int TitleView_title_view_search_input_textSize = 14;
        public static final int TitleView_title_view_search_input_width_land = 17;
        public static final int TitleView_title_view_search_input_width_port = 18;
        public static final int TitleView_title_view_textColorHl = 10;
        public static final int TitleView_title_view_textColorNormal = 11;
        public static final int TitleView_title_view_textSize = 9;
        public static final int TitleView_title_view_voice_search_btn_bg = 20;
        public static final int[] VideoView = {
                2130772007, 2130772008, 2130772009, 2130772010, 2130772011
        };
        public static final int VideoView_video_background = 4;
        public static final int VideoView_video_iconHeight = 3;
        public static final int VideoView_video_iconWidth = 2;
        public static final int VideoView_video_textColor = 1;
        public static final int VideoView_video_textSize = 0;
    }
}
