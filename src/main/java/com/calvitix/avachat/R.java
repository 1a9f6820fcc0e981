package com.calvitix.avachat;

public final class R {
    public static final class anim {
        public static final int gear_spinner = 2130968576;
        public static final int round_spinner = 2130968577;
        public static final int round_spinner_apple = 2130968578;
        public static final int round_spinner_fade = 2130968579;
    }
    public static final class attr {
        public static final int com_facebook_auxiliary_view_position = 2130771978;
        public static final int com_facebook_confirm_logout = 2130771968;
        public static final int com_facebook_foreground_color = 2130771974;
        public static final int com_facebook_horizontal_alignment = 2130771979;
        public static final int com_facebook_is_cropped = 2130771973;
        public static final int com_facebook_login_text = 2130771969;
        public static final int com_facebook_logout_text = 2130771970;
        public static final int com_facebook_object_id = 2130771975;
        public static final int com_facebook_object_type = 2130771976;
        public static final int com_facebook_preset_size = 2130771972;
        public static final int com_facebook_style = 2130771977;
        public static final int com_facebook_tooltip_mode = 2130771971;
        public static final int riv_border_color = 2130772014;
        public static final int riv_border_width = 2130772013;
        public static final int riv_corner_radius = 2130772012;
        public static final int riv_mutate_background = 2130772015;
        public static final int riv_oval = 2130772016;
        public static final int riv_tile_mode = 2130772017;
        public static final int riv_tile_mode_x = 2130772018;
        public static final int riv_tile_mode_y = 2130772019;
    }
    public static final class color {
        public static final int com_facebook_blue = 2131296256;
        public static final int com_facebook_button_background_color = 2131296261;
        public static final int com_facebook_button_background_color_disabled = 2131296262;
        public static final int com_facebook_button_background_color_pressed = 2131296263;
        public static final int com_facebook_button_like_background_color_selected = 2131296264;
        public static final int com_facebook_button_login_silver_background_color = 2131296265;
        public static final int com_facebook_button_login_silver_background_color_pressed = 2131296266;
        public static final int com_facebook_button_send_background_color = 2131296267;
        public static final int com_facebook_button_send_background_color_pressed = 2131296268;
        public static final int com_facebook_likeboxcountview_border_color = 2131296258;
        public static final int com_facebook_likeboxcountview_text_color = 2131296259;
        public static final int com_facebook_likeview_text_color = 2131296257;
        public static final int com_facebook_share_button_text_color = 2131296260;
    }
    public static final class dimen {
        public static final int com_facebook_likeboxcountview_border_radius = 2131361797;
        public static final int com_facebook_likeboxcountview_border_width = 2131361798;
        public static final int com_facebook_likeboxcountview_caret_height = 2131361796;
        public static final int com_facebook_likeboxcountview_caret_width = 2131361795;
        public static final int com_facebook_likeboxcountview_text_padding = 2131361800;
        public static final int com_facebook_likeboxcountview_text_size = 2131361799;
        public static final int com_facebook_likeview_edge_padding = 2131361793;
        public static final int com_facebook_likeview_internal_padding = 2131361794;
        public static final int com_facebook_likeview_text_size = 2131361792;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131361803;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131361802;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131361801;
        public static final int com_facebook_share_button_compound_drawable_padding = 2131361804;
        public static final int com_facebook_share_button_padding_bottom = 2131361805;
        public static final int com_facebook_share_button_padding_left = 2131361806;
        public static final int com_facebook_share_button_padding_right = 2131361807;
        public static final int com_facebook_share_button_padding_top = 2131361808;
        public static final int com_facebook_share_button_text_size = 2131361809;
        public static final int com_facebook_tooltip_horizontal_padding = 2131361810;
    }
    public static final class drawable {
        public static final int account = 2130837504;
        public static final int add_friend_btn = 2130837505;
        public static final int add_icon = 2130837506;
        public static final int angle_mask = 2130837507;
        public static final int apple_round_spinner_00 = 2130837508;
        public static final int apple_round_spinner_01 = 2130837509;
        public static final int apple_round_spinner_02 = 2130837510;
        public static final int apple_round_spinner_03 = 2130837511;
        public static final int apple_round_spinner_04 = 2130837512;
        public static final int apple_round_spinner_05 = 2130837513;
        public static final int apple_round_spinner_06 = 2130837514;
        public static final int apple_round_spinner_07 = 2130837515;
        public static final int apple_round_spinner_08 = 2130837516;
        public static final int apple_round_spinner_09 = 2130837517;
        public static final int apple_round_spinner_10 = 2130837518;
        public static final int apple_round_spinner_11 = 2130837519;
        public static final int arrow_right = 2130837520;
        public static final int avachat_icon = 2130837521;
        public static final int avachat_logo = 2130837522;
        public static final int back_button = 2130837523;
        public static final int bg_createavaid = 2130837524;
        public static final int bubble = 2130837525;
        public static final int bubble_bottom = 2130837526;
        public static final int bubble_middle = 2130837527;
        public static final int bubble_top = 2130837528;
        public static final int chat = 2130837529;
        public static final int chat_settings_fullview = 2130837530;
        public static final int check = 2130837531;
        public static final int checkmark_round = 2130837532;
        public static final int chest_knb = 2130837533;
        public static final int circle_border = 2130837534;
        public static final int com_facebook_button_background = 2130837535;
        public static final int com_facebook_button_icon = 2130837536;
        public static final int com_facebook_button_like_background = 2130837537;
        public static final int com_facebook_button_like_icon_selected = 2130837538;
        public static final int com_facebook_button_login_silver_background = 2130837539;
        public static final int com_facebook_button_send_background = 2130837540;
        public static final int com_facebook_button_send_icon = 2130837541;
        public static final int com_facebook_close = 2130837542;
        public static final int com_facebook_profile_picture_blank_portrait = 2130837543;
        public static final int com_facebook_profile_picture_blank_square = 2130837544;
        public static final int com_facebook_tooltip_black_background = 2130837545;
        public static final int com_facebook_tooltip_black_bottomnub = 2130837546;
        public static final int com_facebook_tooltip_black_topnub = 2130837547;
        public static final int com_facebook_tooltip_black_xout = 2130837548;
        public static final int com_facebook_tooltip_blue_background = 2130837549;
        public static final int com_facebook_tooltip_blue_bottomnub = 2130837550;
        public static final int com_facebook_tooltip_blue_topnub = 2130837551;
        public static final int com_facebook_tooltip_blue_xout = 2130837552;
        public static final int create_status_btn = 2130837577;
        public static final int crop_window = 2130837578;
        public static final int default_image = 2130837579;
        public static final int default_square_image = 2130837580;
        public static final int dialog_background = 2130837581;
        public static final int email_icon = 2130837582;
        public static final int email_welcome = 2130837583;
        public static final int failure = 2130837584;
        public static final int fb_btn = 2130837585;
        public static final int friend_btn = 2130837586;
        public static final int friend_icon = 2130837587;
        public static final int gear_spinner = 2130837588;
        public static final int gear_spinner_00 = 2130837589;
        public static final int gear_spinner_01 = 2130837590;
        public static final int gear_spinner_02 = 2130837591;
        public static final int gear_spinner_03 = 2130837592;
        public static final int gear_spinner_04 = 2130837593;
        public static final int gear_spinner_05 = 2130837594;
        public static final int gear_spinner_06 = 2130837595;
        public static final int gear_spinner_07 = 2130837596;
        public static final int gear_spinner_08 = 2130837597;
        public static final int gear_spinner_09 = 2130837598;
        public static final int gray_bottom_line = 2130837599;
        public static final int green_bottom_line = 2130837600;
        public static final int home = 2130837601;
        public static final int ic_launcher = 2130837602;
        public static final int knb_bg = 2130837608;
        public static final int login_button = 2130837609;
        public static final int login_button_error = 2130837610;
        public static final int login_button_green = 2130837611;
        public static final int messenger_bubble_large_blue = 2130837612;
        public static final int messenger_bubble_large_white = 2130837613;
        public static final int messenger_bubble_small_blue = 2130837614;
        public static final int messenger_bubble_small_white = 2130837615;
        public static final int messenger_button_blue_bg_round = 2130837616;
        public static final int messenger_button_blue_bg_selector = 2130837617;
        public static final int messenger_button_send_round_shadow = 2130837618;
        public static final int messenger_button_white_bg_round = 2130837619;
        public static final int messenger_button_white_bg_selector = 2130837620;
        public static final int moiban_1 = 2130837621;
        public static final int moiban_2 = 2130837622;
        public static final int moiban_3 = 2130837623;
        public static final int more_btn = 2130837624;
        public static final int offline_indicator = 2130837625;
        public static final int online_indicator = 2130837626;
        public static final int password_icon = 2130837627;
        public static final int photo_btn = 2130837628;
        public static final int plus = 2130837629;
        public static final int red_solid_circle = 2130837632;
        public static final int round_corner_border = 2130837633;
        public static final int round_corner_border_blue = 2130837634;
        public static final int round_corner_border_gray = 2130837635;
        public static final int round_corner_border_white = 2130837636;
        public static final int round_corner_solid_blue = 2130837637;
        public static final int round_corner_solid_blue_no_border = 2130837638;
        public static final int round_corner_solid_gray = 2130837639;
        public static final int round_corner_solid_green = 2130837640;
        public static final int round_corner_solid_green_no_border = 2130837641;
        public static final int round_corner_solid_yello_no_border = 2130837642;
        public static final int round_spinner = 2130837643;
        public static final int round_spinner_apple = 2130837644;
        public static final int round_spinner_fade = 2130837645;
        public static final int round_spinner_fade_00 = 2130837646;
        public static final int round_spinner_fade_01 = 2130837647;
        public static final int round_spinner_fade_02 = 2130837648;
        public static final int round_spinner_fade_03 = 2130837649;
        public static final int round_spinner_fade_04 = 2130837650;
        public static final int round_spinner_fade_05 = 2130837651;
        public static final int round_spinner_fade_06 = 2130837652;
        public static final int round_spinner_fade_07 = 2130837653;
        public static final int search_icon = 2130837654;
        public static final int sidemenu_button = 2130837655;
        public static final int signup_button = 2130837656;
        public static final int spinner_round_00 = 2130837657;
        public static final int spinner_round_01 = 2130837658;
        public static final int spinner_round_02 = 2130837659;
        public static final int spinner_round_03 = 2130837660;
        public static final int spinner_round_04 = 2130837661;
        public static final int spinner_round_05 = 2130837662;
        public static final int spinner_round_06 = 2130837663;
        public static final int spinner_round_07 = 2130837664;
        public static final int spinner_round_08 = 2130837665;
        public static final int spinner_round_09 = 2130837666;
        public static final int spinner_round_10 = 2130837667;
        public static final int spinner_round_11 = 2130837668;
        public static final int status_bubble = 2130837669;
        public static final int status_bubble_bottom = 2130837670;
        public static final int status_bubble_middle = 2130837671;
        public static final int status_bubble_top = 2130837672;
        public static final int step1_bg = 2130837673;
        public static final int step2_bg = 2130837674;
        public static final int success = 2130837675;
        public static final int text_input_box = 2130837676;
        public static final int user_settings = 2130837677;
        public static final int username_icon = 2130837678;
    }
    public static final class id {
        public static final int author_lbl = 2131492864;
        public static final int automatic = 2131492866;
        public static final int bottom = 2131492878;
        public static final int box_count = 2131492875;
        public static final int button = 2131492876;
        public static final int center = 2131492881;
        public static final int clamp = 2131492903;
        public static final int com_facebook_body_frame = 2131492909;
        public static final int com_facebook_button_xout = 2131492911;
        public static final int com_facebook_fragment_container = 2131492907;
        public static final int com_facebook_login_activity_progress_bar = 2131492908;
        public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131492913;
        public static final int com_facebook_tooltip_bubble_view_text_body = 2131492912;
        public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131492910;
        public static final int display_always = 2131492867;
        public static final int imageview_failure = 2131492915;
        public static final int imageview_progress_spinner = 2131492914;
        public static final int imageview_success = 2131492916;
        public static final int inline = 2131492879;
        public static final int large = 2131492869;
        public static final int layout = 2131492906;
        public static final int left = 2131492882;
        public static final int messenger_send_button = 2131492918;
        public static final int mirror = 2131492904;
        public static final int never_display = 2131492868;
        public static final int normal = 2131492870;
        public static final int open_graph = 2131492872;
        public static final int page = 2131492873;
        public static final int repeat = 2131492905;
        public static final int right = 2131492883;
        public static final int small = 2131492871;
        public static final int standard = 2131492877;
        public static final int textfield_holder = 2131492865;
        public static final int textview_message = 2131492917;
        public static final int top = 2131492880;
        public static final int unknown = 2131492874;
    }
    public static final class layout {
        public static final int activity_root = 2130903040;
        public static final int cell = 2130903041;
        public static final int com_facebook_activity_layout = 2130903042;
        public static final int com_facebook_login_fragment = 2130903043;
        public static final int com_facebook_tooltip_bubble = 2130903044;
        public static final int dialog_progress = 2130903045;
        public static final int messenger_button_send_blue_large = 2130903046;
        public static final int messenger_button_send_blue_round = 2130903047;
        public static final int messenger_button_send_blue_small = 2130903048;
        public static final int messenger_button_send_white_large = 2130903049;
        public static final int messenger_button_send_white_round = 2130903050;
        public static final int messenger_button_send_white_small = 2130903051;
    }
    public static final class raw {
        public static final int opensans_bold = 2131099648;
        public static final int opensans_bolditalic = 2131099649;
        public static final int opensans_extrabold = 2131099650;
        public static final int opensans_extrabolditalic = 2131099651;
        public static final int opensans_italic = 2131099652;
        public static final int opensans_light = 2131099653;
        public static final int opensans_lightitalic = 2131099654;
        public static final int opensans_regular = 2131099655;
        public static final int opensans_semibold = 2131099656;
        public static final int opensans_semibolditalic = 2131099657;
        public static final int staravalabskeystore = 2131099658;
    }
    public static final class string {
        public static final int com_facebook_image_download_unknown_error = 2131165198;
        public static final int com_facebook_internet_permission_error_message = 2131165196;
        public static final int com_facebook_internet_permission_error_title = 2131165195;
        public static final int com_facebook_like_button_liked = 2131165186;
        public static final int com_facebook_like_button_not_liked = 2131165185;
        public static final int com_facebook_loading = 2131165194;
        public static final int com_facebook_loginview_cancel_action = 2131165193;
        public static final int com_facebook_loginview_log_in_button = 2131165188;
        public static final int com_facebook_loginview_log_in_button_long = 2131165189;
        public static final int com_facebook_loginview_log_out_action = 2131165192;
        public static final int com_facebook_loginview_log_out_button = 2131165187;
        public static final int com_facebook_loginview_logged_in_as = 2131165190;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131165191;
        public static final int com_facebook_send_button_text = 2131165200;
        public static final int com_facebook_share_button_text = 2131165199;
        public static final int com_facebook_tooltip_default = 2131165197;
        public static final int messenger_send_button_text = 2131165184;
    }
    public static final class style {
        public static final int MessengerButton = 2131230720;
        public static final int MessengerButtonText = 2131230727;
        public static final int MessengerButtonText_Blue = 2131230728;
        public static final int MessengerButtonText_Blue_Large = 2131230729;
        public static final int MessengerButtonText_Blue_Small = 2131230730;
        public static final int MessengerButtonText_White = 2131230731;
        public static final int MessengerButtonText_White_Large = 2131230732;
        public static final int MessengerButtonText_White_Small = 2131230733;
        public static final int MessengerButton_Blue = 2131230721;
        public static final int MessengerButton_Blue_Large = 2131230722;
        public static final int MessengerButton_Blue_Small = 2131230723;
        public static final int MessengerButton_White = 2131230724;
        public static final int MessengerButton_White_Large = 2131230725;
        public static final int MessengerButton_White_Small = 2131230726;
        public static final int com_facebook_button = 2131230735;
        public static final int com_facebook_button_like = 2131230736;
        public static final int com_facebook_button_send = 2131230739;
        public static final int com_facebook_button_share = 2131230740;
        public static final int com_facebook_loginview_default_style = 2131230737;
        public static final int com_facebook_loginview_silver_style = 2131230738;
        public static final int tooltip_bubble_text = 2131230734;
    }
    public static final class styleable {
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_riv_border_color = 3;
        public static final int RoundedImageView_riv_border_width = 2;
        public static final int RoundedImageView_riv_corner_radius = 1;
        public static final int RoundedImageView_riv_mutate_background = 4;
        public static final int RoundedImageView_riv_oval = 5;
        public static final int RoundedImageView_riv_tile_mode = 6;
        public static final int RoundedImageView_riv_tile_mode_x = 7;
        public static final int RoundedImageView_riv_tile_mode_y = 8;
        public static final int[] RoundedImageView = {
            16843037, 2130772012, 2130772013, 2130772014, 2130772015, 2130772016,
            2130772017, 2130772018, 2130772019
        };
        public static final int com_facebook_like_view_com_facebook_auxiliary_view_position = 4;
        public static final int com_facebook_like_view_com_facebook_foreground_color = 0;
        public static final int com_facebook_like_view_com_facebook_horizontal_alignment = 5;
        public static final int com_facebook_like_view_com_facebook_object_id = 1;
        public static final int com_facebook_like_view_com_facebook_object_type = 2;
        public static final int com_facebook_like_view_com_facebook_style = 3;
        public static final int[] com_facebook_like_view = {
            2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979
        };
        public static final int com_facebook_login_view_com_facebook_confirm_logout = 0;
        public static final int com_facebook_login_view_com_facebook_login_text = 1;
        public static final int com_facebook_login_view_com_facebook_logout_text = 2;
        public static final int com_facebook_login_view_com_facebook_tooltip_mode = 3;
        public static final int[] com_facebook_login_view = {
            2130771968, 2130771969, 2130771970, 2130771971
        };
        public static final int com_facebook_profile_picture_view_com_facebook_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_com_facebook_preset_size = 0;
        public static final int[] com_facebook_profile_picture_view = {
            2130771972, 2130771973
        };
    }
    public static final class xml {
        public static final int localizable_en = 2131034112;
        public static final int localizable_vi = 2131034113;
    }
}
