package diary.plus.library;

public final class R {
	private R() {
	}

	public static final class anim {
		public static final int error_frame_in = 2130968606;
		public static final int error_x_in = 2130968607;
		public static final int modal_in = 2130968626;
		public static final int modal_out = 2130968627;
		public static final int success_bow_roate = 2130968640;
		public static final int success_mask_layout = 2130968641;
		
		private anim() {
		}
	}

	public static final class attr {
		public static final int fromDeg = 2130772540;
		public static final int pivotXJey = 2130772969;
		public static final int pivotYJey = 2130772970;
		public static final int rollType = 2130773011;
		public static final int toDeg = 2130773294;
		
		private attr() {
		}
	}

	public static final class color {
		public static final int AliceBlue = 2131099648;
		public static final int AntiqueWhite = 2131099649;
		public static final int Aquamarine = 2131099650;
		public static final int Azure = 2131099651;
		public static final int Beige = 2131099652;
		public static final int Bisque = 2131099653;
		public static final int BlanchedAlmond = 2131099654;
		public static final int BlueViolet = 2131099655;
		public static final int Brown = 2131099656;
		public static final int BurlyWood = 2131099657;
		public static final int CadetBlue = 2131099658;
		public static final int Chartreuse = 2131099659;
		public static final int Chocolate = 2131099660;
		public static final int Coral = 2131099661;
		public static final int CornflowerBlue = 2131099662;
		public static final int Cornsilk = 2131099663;
		public static final int Crimson = 2131099664;
		public static final int DarkBlue = 2131099665;
		public static final int DarkCyan = 2131099666;
		public static final int DarkGoldenrod = 2131099667;
		public static final int DarkGray = 2131099668;
		public static final int DarkGreen = 2131099669;
		public static final int DarkKhaki = 2131099670;
		public static final int DarkMagenta = 2131099671;
		public static final int DarkOliveGreen = 2131099672;
		public static final int DarkOrange = 2131099673;
		public static final int DarkOrchid = 2131099674;
		public static final int DarkRed = 2131099675;
		public static final int DarkSalmon = 2131099676;
		public static final int DarkSeaGreen = 2131099677;
		public static final int DarkSlateBlue = 2131099678;
		public static final int DarkSlateGray = 2131099679;
		public static final int DarkTurquoise = 2131099680;
		public static final int DarkViolet = 2131099681;
		public static final int DeepPink = 2131099682;
		public static final int DeepSkyBlue = 2131099683;
		public static final int DimGray = 2131099684;
		public static final int DodgerBlue = 2131099685;
		public static final int FireBrick = 2131099686;
		public static final int FloralWhite = 2131099687;
		public static final int ForestGreen = 2131099688;
		public static final int Fuchsia = 2131099689;
		public static final int Gainsboro = 2131099690;
		public static final int GhostWhite = 2131099691;
		public static final int Gold = 2131099692;
		public static final int Goldenrod = 2131099693;
		public static final int GreenYellow = 2131099694;
		public static final int Honeydew = 2131099695;
		public static final int HotPink = 2131099696;
		public static final int IndianRed = 2131099697;
		public static final int Indigo = 2131099698;
		public static final int Ivory = 2131099699;
		public static final int Khaki = 2131099700;
		public static final int Lavender = 2131099701;
		public static final int LavenderBlush = 2131099702;
		public static final int LawnGreen = 2131099703;
		public static final int LemonChiffon = 2131099704;
		public static final int LightBlue = 2131099705;
		public static final int LightCoral = 2131099706;
		public static final int LightCyan = 2131099707;
		public static final int LightGoldenrodYellow = 2131099708;
		public static final int LightGreen = 2131099709;
		public static final int LightGrey = 2131099710;
		public static final int LightPink = 2131099711;
		public static final int LightSalmon = 2131099712;
		public static final int LightSeaGreen = 2131099713;
		public static final int LightSkyBlue = 2131099714;
		public static final int LightSlateGray = 2131099715;
		public static final int LightSteelBlue = 2131099716;
		public static final int LightYellow = 2131099717;
		public static final int LimeGreen = 2131099718;
		public static final int Linen = 2131099719;
		public static final int Magenta = 2131099720;
		public static final int Maroon = 2131099721;
		public static final int MediumAquamarine = 2131099722;
		public static final int MediumBlue = 2131099723;
		public static final int MediumOrchid = 2131099724;
		public static final int MediumPurple = 2131099725;
		public static final int MediumSeaGreen = 2131099726;
		public static final int MediumSlateBlue = 2131099727;
		public static final int MediumSpringGreen = 2131099728;
		public static final int MediumTurquoise = 2131099729;
		public static final int MediumVioletRed = 2131099730;
		public static final int MidnightBlue = 2131099731;
		public static final int MintCream = 2131099732;
		public static final int MistyRose = 2131099733;
		public static final int Moccasin = 2131099734;
		public static final int NavajoWhite = 2131099735;
		public static final int OldLace = 2131099736;
		public static final int OliveDrab = 2131099737;
		public static final int Orange = 2131099738;
		public static final int OrangeRed = 2131099739;
		public static final int Orchid = 2131099740;
		public static final int PaleGoldenrod = 2131099741;
		public static final int PaleGreen = 2131099742;
		public static final int PaleTurquoise = 2131099743;
		public static final int PaleVioletRed = 2131099744;
		public static final int PapayaWhip = 2131099745;
		public static final int PeachPuff = 2131099746;
		public static final int Peru = 2131099747;
		public static final int Pink = 2131099748;
		public static final int Plum = 2131099749;
		public static final int PowderBlue = 2131099750;
		public static final int RosyBrown = 2131099751;
		public static final int RoyalBlue = 2131099752;
		public static final int SaddleBrown = 2131099753;
		public static final int Salmon = 2131099754;
		public static final int SandyBrown = 2131099755;
		public static final int SeaGreen = 2131099756;
		public static final int Seashell = 2131099757;
		public static final int Sienna = 2131099758;
		public static final int SkyBlue = 2131099759;
		public static final int SlateBlue = 2131099760;
		public static final int SlateGray = 2131099761;
		public static final int Snow = 2131099762;
		public static final int SpringGreen = 2131099763;
		public static final int SteelBlue = 2131099764;
		public static final int Tan = 2131099765;
		public static final int Thistle = 2131099766;
		public static final int Tomato = 2131099767;
		public static final int Turquoise = 2131099768;
		public static final int Violet = 2131099769;
		public static final int Wheat = 2131099770;
		public static final int WhiteSmoke = 2131099771;
		public static final int YellowGreen = 2131099772;
		public static final int abc_input_method_navigation_guard = 2131099782;
		public static final int abc_search_url_text_normal = 2131099788;
		public static final int abc_search_url_text_pressed = 2131099789;
		public static final int abc_search_url_text_selected = 2131099790;
		public static final int accent_material_dark = 2131099799;
		public static final int accent_material_light = 2131099800;
		public static final int android_green = 2131099801;
		public static final int aqua = 2131099804;
		public static final int background_floating_material_dark = 2131099806;
		public static final int background_floating_material_light = 2131099807;
		public static final int background_material_dark = 2131099808;
		public static final int background_material_light = 2131099809;
		public static final int bg_blue = 2131099811;
		public static final int bg_blue_dark = 2131099812;
		public static final int bg_green = 2131099813;
		public static final int bg_green_dark = 2131099814;
		public static final int bg_peach = 2131099815;
		public static final int bg_peach_dark = 2131099816;
		public static final int bg_pink = 2131099817;
		public static final int bg_pink_dark = 2131099818;
		public static final int bg_purple = 2131099819;
		public static final int bg_purple_dark = 2131099820;
		public static final int bg_red = 2131099821;
		public static final int bg_yellow = 2131099822;
		public static final int bg_yellow_dark = 2131099823;
		public static final int black = 2131099825;
		public static final int blue = 2131099826;
		public static final int blue_btn_bg_color = 2131099827;
		public static final int blue_btn_bg_pressed_color = 2131099828;
		public static final int blue_text = 2131099829;
		public static final int bright_foreground_disabled_material_dark = 2131099830;
		public static final int bright_foreground_disabled_material_light = 2131099831;
		public static final int bright_foreground_inverse_material_dark = 2131099832;
		public static final int bright_foreground_inverse_material_light = 2131099833;
		public static final int bright_foreground_material_dark = 2131099834;
		public static final int bright_foreground_material_light = 2131099835;
		public static final int button_material_dark = 2131099840;
		public static final int button_material_light = 2131099841;
		public static final int button_text_color = 2131099842;
		public static final int com_facebook_blue = 2131099853;
		public static final int com_facebook_button_background_color = 2131099854;
		public static final int com_facebook_button_background_color_disabled = 2131099855;
		public static final int com_facebook_button_background_color_pressed = 2131099856;
		public static final int com_facebook_button_like_background_color_selected = 2131099857;
		public static final int com_facebook_button_login_silver_background_color = 2131099858;
		public static final int com_facebook_button_login_silver_background_color_pressed = 2131099859;
		public static final int com_facebook_button_send_background_color = 2131099860;
		public static final int com_facebook_button_send_background_color_pressed = 2131099861;
		public static final int com_facebook_likeboxcountview_border_color = 2131099862;
		public static final int com_facebook_likeboxcountview_text_color = 2131099863;
		public static final int com_facebook_likeview_text_color = 2131099864;
		public static final int com_facebook_share_button_text_color = 2131099865;
		public static final int common_action_bar_splitter = 2131099866;
		public static final int common_google_signin_btn_text_dark_default = 2131099868;
		public static final int common_google_signin_btn_text_dark_disabled = 2131099869;
		public static final int common_google_signin_btn_text_dark_focused = 2131099870;
		public static final int common_google_signin_btn_text_dark_pressed = 2131099871;
		public static final int common_google_signin_btn_text_light_default = 2131099873;
		public static final int common_google_signin_btn_text_light_disabled = 2131099874;
		public static final int common_google_signin_btn_text_light_focused = 2131099875;
		public static final int common_google_signin_btn_text_light_pressed = 2131099876;
		public static final int common_plus_signin_btn_text_dark_default = 2131099878;
		public static final int common_plus_signin_btn_text_dark_disabled = 2131099879;
		public static final int common_plus_signin_btn_text_dark_focused = 2131099880;
		public static final int common_plus_signin_btn_text_dark_pressed = 2131099881;
		public static final int common_plus_signin_btn_text_light_default = 2131099882;
		public static final int common_plus_signin_btn_text_light_disabled = 2131099883;
		public static final int common_plus_signin_btn_text_light_focused = 2131099884;
		public static final int common_plus_signin_btn_text_light_pressed = 2131099885;
		public static final int design_fab_shadow_end_color = 2131099915;
		public static final int design_fab_shadow_mid_color = 2131099916;
		public static final int design_fab_shadow_start_color = 2131099917;
		public static final int design_fab_stroke_end_inner_color = 2131099918;
		public static final int design_fab_stroke_end_outer_color = 2131099919;
		public static final int design_fab_stroke_top_inner_color = 2131099920;
		public static final int design_fab_stroke_top_outer_color = 2131099921;
		public static final int design_snackbar_background_color = 2131099923;
		public static final int design_textinput_error_color_dark = 2131099924;
		public static final int design_textinput_error_color_light = 2131099925;
		public static final int dim_foreground_disabled_material_dark = 2131099926;
		public static final int dim_foreground_disabled_material_light = 2131099927;
		public static final int dim_foreground_material_dark = 2131099928;
		public static final int dim_foreground_material_light = 2131099929;
		public static final int edit_blue = 2131099942;
		public static final int error_stroke_color = 2131099946;
		public static final int float_transparent = 2131099947;
		public static final int foreground_material_dark = 2131099949;
		public static final int foreground_material_light = 2131099950;
		public static final int fuchsia = 2131099952;
		public static final int gray = 2131099955;
		public static final int gray_btn_bg_color = 2131099956;
		public static final int gray_btn_bg_pressed_color = 2131099957;
		public static final int green = 2131099958;
		public static final int highlighted_text_material_dark = 2131099960;
		public static final int highlighted_text_material_light = 2131099961;
		public static final int hint_foreground_material_dark = 2131099962;
		public static final int hint_foreground_material_light = 2131099963;
		public static final int leaderboard_position = 2131099967;
		public static final int level_select_blue_text = 2131099968;
		public static final int light_pink = 2131099970;
		public static final int lime = 2131099971;
		public static final int maroon = 2131100407;
		public static final int material_blue_grey_80 = 2131100408;
		public static final int material_blue_grey_800 = 2131100409;
		public static final int material_blue_grey_90 = 2131100410;
		public static final int material_blue_grey_900 = 2131100411;
		public static final int material_blue_grey_95 = 2131100412;
		public static final int material_blue_grey_950 = 2131100413;
		public static final int material_deep_teal_20 = 2131100415;
		public static final int material_deep_teal_200 = 2131100416;
		public static final int material_deep_teal_50 = 2131100417;
		public static final int material_deep_teal_500 = 2131100418;
		public static final int material_grey_100 = 2131100493;
		public static final int material_grey_300 = 2131100494;
		public static final int material_grey_50 = 2131100495;
		public static final int material_grey_600 = 2131100496;
		public static final int material_grey_800 = 2131100497;
		public static final int material_grey_850 = 2131100498;
		public static final int material_grey_900 = 2131100499;
		public static final int navy = 2131100674;
		public static final int olive = 2131100678;
		public static final int primary_dark_material_dark = 2131100680;
		public static final int primary_dark_material_light = 2131100681;
		public static final int primary_material_dark = 2131100682;
		public static final int primary_material_light = 2131100683;
		public static final int primary_text_default_material_dark = 2131100684;
		public static final int primary_text_default_material_light = 2131100685;
		public static final int primary_text_disabled_material_dark = 2131100686;
		public static final int primary_text_disabled_material_light = 2131100687;
		public static final int purple = 2131100688;
		public static final int question_text_blue = 2131100689;
		public static final int red = 2131100690;
		public static final int red_btn_bg_color = 2131100691;
		public static final int red_btn_bg_pressed_color = 2131100692;
		public static final int ripple_material_dark = 2131100696;
		public static final int ripple_material_light = 2131100697;
		public static final int round_corner_progress_bar_background_default = 2131100698;
		public static final int round_corner_progress_bar_progress_default = 2131100699;
		public static final int round_corner_progress_bar_secondary_progress_default = 2131100700;
		public static final int secondary_text_default_material_dark = 2131100701;
		public static final int secondary_text_default_material_light = 2131100702;
		public static final int secondary_text_disabled_material_dark = 2131100703;
		public static final int secondary_text_disabled_material_light = 2131100704;
		public static final int silver = 2131100705;
		public static final int success_stroke_color = 2131100707;
		public static final int sweet_dialog_bg_color = 2131100708;
		public static final int switch_thumb_disabled_material_dark = 2131100709;
		public static final int switch_thumb_disabled_material_light = 2131100710;
		public static final int switch_thumb_normal_material_dark = 2131100713;
		public static final int switch_thumb_normal_material_light = 2131100714;
		public static final int tab_selected = 2131100725;
		public static final int teal = 2131100726;
		public static final int text_color = 2131100729;
		public static final int trans_success_stroke_color = 2131100732;
		public static final int transparent = 2131100733;
		public static final int warning_stroke_color = 2131100734;
		public static final int white = 2131100735;
		public static final int win8_blue = 2131100736;
		public static final int win8_brown = 2131100737;
		public static final int win8_green = 2131100738;
		public static final int win8_lime = 2131100739;
		public static final int win8_magenta = 2131100740;
		public static final int win8_orange = 2131100741;
		public static final int win8_pink = 2131100742;
		public static final int win8_purple = 2131100743;
		public static final int win8_red = 2131100744;
		public static final int win8_teal = 2131100745;
		public static final int yellow = 2131100746;
		
		private color() {
		}
	}

	public static final class dimen {
		public static final int alert_width = 2131165267;
		public static final int common_circle_width = 2131165278;
		public static final int progress_circle_radius = 2131166078;
		
		private dimen() {
		}
	}

	public static final class drawable {
		public static final int bg_blue_drak_drawable = 2131230846;
		public static final int dialog_background = 2131230893;
		public static final int error_center_x = 2131230896;
		public static final int error_circle = 2131230897;
		public static final int gray_button_background = 2131230906;
		public static final int success_bow = 2131231077;
		public static final int success_circle = 2131231078;
		public static final int warning_circle = 2131231087;
		public static final int warning_sigh = 2131231088;
		
		private drawable() {
		}
	}

	public static final class id {
		public static final int cancel_button = 2131361956;
		public static final int confirm_button = 2131361993;
		public static final int content_text = 2131361999;
		public static final int custom_image = 2131362016;
		public static final int error_frame = 2131362087;
		public static final int error_x = 2131362088;
		public static final int loading = 2131362217;
		public static final int mask_left = 2131362224;
		public static final int mask_right = 2131362225;
		public static final int progressWheel = 2131362442;
		public static final int progress_dialog = 2131362444;
		public static final int success_frame = 2131362614;
		public static final int success_tick = 2131362615;
		public static final int title_text = 2131362685;
		public static final int warning_frame = 2131362727;
		public static final int x = 2131362740;
		public static final int y = 2131362743;
		public static final int z = 2131362745;
		
		private id() {
		}
	}

	public static final class layout {
		public static final int alert_dialog = 2131558447;
		
		private layout() {
		}
	}

	public static final class string {
		public static final int LOADING = 2131951616;
		public static final int app_name = 2131951658;
		public static final int dialog_cancel = 2131951770;
		public static final int dialog_default_title = 2131951771;
		public static final int dialog_ok = 2131951772;
		
		private string() {
		}
	}

	public static final class style {
		public static final int alert_dialog = 2132018309;
		public static final int dialog_blue_button = 2132018310;
		
		private style() {
		}
	}

	public static final class styleable {
		public static final int[] Rotate3dAnimation = {
			2130772540, 2130772969, 2130772970, 2130773011,
			2130773294
		};
		public static final int Rotate3dAnimation_fromDeg = 0;
		public static final int Rotate3dAnimation_pivotXJey = 1;
		public static final int Rotate3dAnimation_pivotYJey = 2;
		public static final int Rotate3dAnimation_rollType = 3;
		public static final int Rotate3dAnimation_toDeg = 4;
		
		private styleable() {
		}
	}
}
