package com.rentevex.skweladabaw;

public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static int ic_launcher_background = 2131034225;
	}

	public static final class drawable {
		private drawable() {}

		public static int eagle_bubble_bg = 0x7f07009b;
		public static int eagle_card_bg = 0x7f07009c;
		public static int eagle_dismiss_bg = 0x7f07009d;
		public static int ic_eagle_buddy = 0x7f0700a9;
		public static int ic_eagle_celebrating = 0x7f0700aa;
		public static int notification_card_bg = 0x7f0700fc;
		public static int notification_card_bg_emerald = 0x7f0700fd;
		public static int notification_card_bg_midnight = 0x7f0700fe;
		public static int notification_card_bg_nordic = 0x7f0700ff;
		public static int notification_card_bg_ocean = 0x7f070100;
		public static int notification_card_bg_sunset = 0x7f070101;
		public static int notification_chip_bg = 0x7f070102;
		public static int notification_current_pill_bg = 0x7f070103;
		public static int notification_current_pill_bg_emerald = 0x7f070104;
		public static int notification_current_pill_bg_midnight = 0x7f070105;
		public static int notification_current_pill_bg_nordic = 0x7f070106;
		public static int notification_current_pill_bg_ocean = 0x7f070107;
		public static int notification_current_pill_bg_sunset = 0x7f070108;
		public static int notification_icon_bg = 0x7f07010a;
		public static int notification_next_container_bg = 0x7f07010b;
		public static int notification_next_container_bg_emerald = 0x7f07010c;
		public static int notification_next_container_bg_midnight = 0x7f07010d;
		public static int notification_next_container_bg_nordic = 0x7f07010e;
		public static int notification_next_container_bg_ocean = 0x7f07010f;
		public static int notification_next_container_bg_sunset = 0x7f070110;
		public static int notification_next_pill_bg = 0x7f070111;
		public static int splash = 0x7f070117;
		public static int widget_badge_bg = 0x7f07011b;
		public static int widget_badge_bg_cyber = 0x7f07011c;
		public static int widget_badge_bg_dark = 0x7f07011d;
		public static int widget_badge_bg_emerald = 0x7f07011e;
		public static int widget_badge_bg_light = 0x7f07011f;
		public static int widget_badge_bg_oled = 0x7f070120;
		public static int widget_badge_bg_violet = 0x7f070121;
		public static int widget_btn_bg = 0x7f070122;
		public static int widget_btn_bg_cyber = 0x7f070123;
		public static int widget_btn_bg_dark = 0x7f070124;
		public static int widget_btn_bg_emerald = 0x7f070125;
		public static int widget_btn_bg_light = 0x7f070126;
		public static int widget_btn_bg_oled = 0x7f070127;
		public static int widget_btn_bg_violet = 0x7f070128;
		public static int widget_btn_green_bg = 0x7f070129;
		public static int widget_card_bg = 0x7f07012a;
		public static int widget_card_bg_cyber = 0x7f07012b;
		public static int widget_card_bg_dark = 0x7f07012c;
		public static int widget_card_bg_emerald = 0x7f07012d;
		public static int widget_card_bg_light = 0x7f07012e;
		public static int widget_card_bg_oled = 0x7f07012f;
		public static int widget_card_bg_violet = 0x7f070130;
		public static int widget_item_bg = 0x7f070131;
		public static int widget_item_bg_cyber = 0x7f070132;
		public static int widget_item_bg_dark = 0x7f070133;
		public static int widget_item_bg_emerald = 0x7f070134;
		public static int widget_item_bg_light = 0x7f070135;
		public static int widget_item_bg_oled = 0x7f070136;
		public static int widget_item_bg_violet = 0x7f070137;

		// aapt resource value: 0x7f070138
		public static int widget_tasks_badge_bg = 2131165496;
	}

	public static final class id {
		private id() {}

		public static int bubble_active_dot = 2131230815;
		public static int bubble_mascot = 2131230816;
		public static int bubble_root = 2131230817;
		public static int card_action_bus = 2131230820;
		public static int card_action_tasks = 2131230821;
		public static int card_action_timetable = 2131230822;
		public static int card_btn_close = 2131230823;
		public static int card_btn_open_app = 2131230824;
		public static int card_btn_refresh = 2131230825;
		public static int card_class_meta = 2131230826;
		public static int card_class_status_label = 2131230827;
		public static int card_class_subject = 2131230828;
		public static int card_classes_section = 2131230829;
		public static int card_header_subtitle = 2131230830;
		public static int card_header_title = 2131230831;
		public static int card_root = 2131230832;
		public static int card_tab_classes = 2131230833;
		public static int card_tab_container = 2131230834;
		public static int card_tab_tasks = 2131230835;
		public static int card_task_meta = 2131230836;
		public static int card_task_status_label = 2131230837;
		public static int card_task_title = 2131230838;
		public static int card_tasks_section = 2131230839;
		public static int card_weather_badge = 2131230840;
		public static int card_weather_cond = 2131230841;
		public static int card_weather_container = 2131230842;
		public static int card_weather_subtext = 2131230843;
		public static int card_weather_temp = 2131230844;
		public static int dismiss_icon = 2131230893;
		public static int dismiss_root = 2131230894;
		public static int notif_action_bus = 2131231043;
		public static int notif_action_chat = 2131231044;
		public static int notif_action_schedule = 2131231045;
		public static int notif_action_tasks = 2131231046;
		public static int notif_assistant_status = 2131231047;
		public static int notif_current_badge = 2131231048;
		public static int notif_current_meta = 2131231049;
		public static int notif_current_subject = 2131231050;
		public static int notif_expanded_action_bus = 2131231051;
		public static int notif_expanded_action_chat = 2131231052;
		public static int notif_expanded_action_schedule = 2131231053;
		public static int notif_expanded_action_tasks = 2131231054;
		public static int notif_expanded_assistant_status = 2131231055;
		public static int notif_expanded_current_label = 2131231056;
		public static int notif_expanded_current_meta = 2131231057;
		public static int notif_expanded_current_subject = 2131231058;
		public static int notif_expanded_next_badge = 2131231059;
		public static int notif_expanded_next_container = 2131231060;
		public static int notif_expanded_next_meta = 2131231061;
		public static int notif_expanded_next_subject = 2131231062;
		public static int notif_expanded_next_time_label = 2131231063;
		public static int notif_expanded_root = 2131231064;
		public static int notif_expanded_status_badge = 2131231065;
		public static int notif_next_badge = 2131231066;
		public static int notif_next_container = 2131231067;
		public static int notif_next_details = 2131231068;
		public static int notif_root = 2131231069;
		public static int skwela_widget_badge = 2131231148;
		public static int skwela_widget_btn_refresh = 2131231149;
		public static int skwela_widget_count = 2131231150;
		public static int skwela_widget_meta = 2131231151;
		public static int skwela_widget_root = 2131231152;
		public static int skwela_widget_subject = 2131231153;
		public static int skwela_widget_upcoming = 2131231154;
		public static int webview = 2131231244;
		public static int widget_btn_next_day = 2131231246;
		public static int widget_btn_prev_day = 2131231247;
		public static int widget_btn_refresh = 2131231248;
		public static int widget_btn_today = 2131231249;
		public static int widget_current_class = 2131231250;
		public static int widget_item_room = 2131231251;
		public static int widget_item_root = 2131231252;
		public static int widget_item_time = 2131231253;
		public static int widget_item_title = 2131231254;
		public static int widget_large_badge = 2131231255;
		public static int widget_large_btn_add = 2131231256;
		public static int widget_large_btn_schedule = 2131231257;
		public static int widget_large_btn_tasks = 2131231258;
		public static int widget_large_btn_transit = 2131231259;
		public static int widget_large_day = 2131231260;
		public static int widget_large_empty = 2131231261;
		public static int widget_large_empty_sub = 2131231262;
		public static int widget_large_empty_title = 2131231263;
		public static int widget_large_list = 2131231264;
		public static int widget_large_root = 2131231265;
		public static int widget_medium_badge = 2131231266;
		public static int widget_medium_btn_add = 2131231267;
		public static int widget_medium_btn_next = 2131231268;
		public static int widget_medium_btn_prev = 2131231269;
		public static int widget_medium_btn_refresh = 2131231270;
		public static int widget_medium_count = 2131231271;
		public static int widget_medium_current_meta = 2131231272;
		public static int widget_medium_current_subject = 2131231273;
		public static int widget_medium_root = 2131231274;
		public static int widget_medium_upcoming = 2131231275;
		public static int widget_next_class = 2131231276;
		public static int widget_routine_item_root = 2131231277;
		public static int widget_routine_item_status = 2131231278;
		public static int widget_routine_item_time = 2131231279;
		public static int widget_routine_item_title = 2131231280;
		public static int widget_routines_badge = 2131231281;
		public static int widget_routines_btn_add = 2131231282;
		public static int widget_routines_btn_refresh = 2131231283;
		public static int widget_routines_count = 2131231284;
		public static int widget_routines_empty = 2131231285;
		public static int widget_routines_empty_sub = 2131231286;
		public static int widget_routines_empty_title = 2131231287;
		public static int widget_routines_footer_brand = 2131231288;
		public static int widget_routines_list = 2131231289;
		public static int widget_routines_root = 2131231290;
		public static int widget_small_badge = 2131231291;
		public static int widget_small_btn_refresh = 2131231292;
		public static int widget_small_room = 2131231293;
		public static int widget_small_root = 2131231294;
		public static int widget_small_subject = 2131231295;
		public static int widget_small_time = 2131231296;
		public static int widget_task_item_1 = 2131231297;
		public static int widget_task_item_2 = 2131231298;
		public static int widget_task_item_course = 2131231299;
		public static int widget_task_item_priority = 2131231300;
		public static int widget_task_item_root = 2131231301;
		public static int widget_task_item_title = 2131231302;
		public static int widget_task_sub_1 = 2131231303;
		public static int widget_task_sub_2 = 2131231304;
		public static int widget_tasks_badge = 2131231305;
		public static int widget_tasks_btn_add = 2131231306;
		public static int widget_tasks_btn_refresh = 2131231307;
		public static int widget_tasks_count = 2131231308;
		public static int widget_tasks_large_badge = 2131231309;
		public static int widget_tasks_large_btn_add = 2131231310;
		public static int widget_tasks_large_btn_refresh = 2131231311;
		public static int widget_tasks_large_count = 2131231312;
		public static int widget_tasks_large_empty = 2131231313;
		public static int widget_tasks_large_empty_sub = 2131231314;
		public static int widget_tasks_large_empty_title = 2131231315;
		public static int widget_tasks_large_footer_brand = 2131231316;
		public static int widget_tasks_large_list = 2131231317;
		public static int widget_tasks_large_root = 2131231318;
		public static int widget_tasks_root = 2131231319;

		// aapt resource value: 0x7f080258
		public static int widget_title = 2131231320;
	}

	public static final class layout {
		private layout() {}

		public static int activity_main = 2131427356;
		public static int eagle_overlay_bubble = 2131427377;
		public static int eagle_overlay_card = 2131427378;
		public static int eagle_overlay_dismiss = 2131427379;
		public static int notification_class_compact = 2131427436;
		public static int notification_class_expanded = 2131427437;
		public static int skwela_widget_layout = 2131427445;
		public static int widget_routines = 2131427448;
		public static int widget_routines_list_item = 2131427449;
		public static int widget_schedule_large = 2131427450;
		public static int widget_schedule_list_item = 2131427451;
		public static int widget_schedule_medium = 2131427452;
		public static int widget_schedule_small = 2131427453;
		public static int widget_tasks = 2131427454;
		public static int widget_tasks_large = 2131427455;
		public static int widget_tasks_list_item = 2131427456;
	}

	public static final class mipmap {
		private mipmap() {}

		public static int ic_launcher = 2131558400;
		public static int ic_launcher_foreground = 2131558401;
		public static int ic_launcher_round = 2131558402;
	}

	public static final class string {
		private string() {}

		public static int app_name = 2131755038;
		public static int custom_url_scheme = 2131755076;
		public static int default_web_client_id = 2131755077;
		public static int gcm_defaultSenderId = 2131755086;
		public static int google_api_key = 2131755087;
		public static int google_app_id = 2131755088;
		public static int google_crash_reporting_api_key = 2131755089;
		public static int google_storage_bucket = 2131755090;
		public static int package_name = 2131755195;
		public static int project_id = 2131755201;
		public static int title_activity_main = 2131755209;
		public static int widget_routines_desc = 2131755210;
		public static int widget_schedule_large_desc = 2131755211;
		public static int widget_schedule_medium_desc = 2131755212;
		public static int widget_schedule_small_desc = 2131755213;
		public static int widget_tasks_desc = 2131755214;
		public static int widget_tasks_large_desc = 2131755215;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 2131820555;
		public static int AppTheme_NoActionBar = 2131820556;
		public static int AppTheme_NoActionBarLaunch = 2131820557;
	}

	public static final class xml {
		private xml() {}

		public static int config = 2131951616;
		public static int file_paths = 2131951617;
		public static int skwela_widget_info = 2131951619;
		public static int widget_routines_info = 2131951620;
		public static int widget_schedule_info_large = 2131951621;
		public static int widget_schedule_info_medium = 2131951622;
		public static int widget_schedule_info_small = 2131951623;
		public static int widget_tasks_info = 2131951624;
		public static int widget_tasks_large_info = 2131951625;
	}
}
