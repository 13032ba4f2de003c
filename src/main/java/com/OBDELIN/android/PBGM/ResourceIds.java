/*
 * Holds named int constants for drawable resources in one nested class, with no methods, state or
 * logic of its own. Code elsewhere reads the constants by name. Each field is a static final int
 * set from a literal, so the Java compiler copies the value into every class that uses it, and a
 * changed value reaches those callers only once they are recompiled. The values run from
 * 2130837504 to 2130837680 in steps of one, in ASCII order of the field names, giving 177 distinct
 * ids.
 */
package com.OBDELIN.android.PBGM;

/**
 * Drawable resource ids.
 **/

public final class ResourceIds {
	
	
	/**
	 * Static nested class, so its constants are reached as ResourceIds.Drawable.name without any
	 * instance of the outer class. Every field here is a constant variable, so each can serve as a
	 * case label in a switch over an int id, and because the values strictly rise, no two labels
	 * can collide.
	 */
	public static final class Drawable {
		/**
		 * The lowest value in the table; every later field is this value plus its position in the
		 * list, so bar on the next line is 2130837504 + 1 = 2130837505.
		 */
		public static final int background=2130837504;
		public static final int bar=2130837505;
		/**
		 * The two scale entries differ only in their unit suffix, mgdl and mmoll. Nothing in this
		 * class maps one to the other, so a caller that chooses by unit has to name the constant
		 * itself.
		 */
		public static final int bg_glucose_scale_mgdl=2130837506;
		public static final int bg_glucose_scale_mmoll=2130837507;
		public static final int btn_after_meal=2130837508;
		public static final int btn_before_meal=2130837509;
		public static final int btn_bg=2130837510;
		public static final int btn_mixed_meal=2130837511;
		public static final int btn_next=2130837512;
		public static final int btn_previous=2130837513;
		public static final int btn_w_bg=2130837514;
		/**
		 * The common_signin_btn run holds 24 entries, 2130837515 through 2130837538, one for each
		 * mix of icon or text, a state such as normal, focus, pressed or disabled, and a dark or
		 * light suffix. A caller must pick the exact constant for the combination it wants.
		 */
		public static final int common_signin_btn_icon_dark=2130837515;
		public static final int common_signin_btn_icon_disabled_dark=2130837516;
		public static final int common_signin_btn_icon_disabled_focus_dark=2130837517;
		public static final int common_signin_btn_icon_disabled_focus_light=2130837518;
		public static final int common_signin_btn_icon_disabled_light=2130837519;
		public static final int common_signin_btn_icon_focus_dark=2130837520;
		public static final int common_signin_btn_icon_focus_light=2130837521;
		public static final int common_signin_btn_icon_light=2130837522;
		public static final int common_signin_btn_icon_normal_dark=2130837523;
		public static final int common_signin_btn_icon_normal_light=2130837524;
		public static final int common_signin_btn_icon_pressed_dark=2130837525;
		public static final int common_signin_btn_icon_pressed_light=2130837526;
		public static final int common_signin_btn_text_dark=2130837527;
		public static final int common_signin_btn_text_disabled_dark=2130837528;
		public static final int common_signin_btn_text_disabled_focus_dark=2130837529;
		public static final int common_signin_btn_text_disabled_focus_light=2130837530;
		public static final int common_signin_btn_text_disabled_light=2130837531;
		public static final int common_signin_btn_text_focus_dark=2130837532;
		public static final int common_signin_btn_text_focus_light=2130837533;
		public static final int common_signin_btn_text_light=2130837534;
		public static final int common_signin_btn_text_normal_dark=2130837535;
		public static final int common_signin_btn_text_normal_light=2130837536;
		public static final int common_signin_btn_text_pressed_dark=2130837537;
		public static final int common_signin_btn_text_pressed_light=2130837538;
		/**
		 * Ordering here is by character code, not by meaning: data_w_bg follows the sign-in run
		 * and precedes debuglog only because of the letters in the names.
		 */
		public static final int data_w_bg=2130837539;
		public static final int debuglog=2130837540;
		public static final int dl_meter_btn=2130837541;
		/**
		 * Only dl_process_1, dl_process_4 and dl_process_6 exist in this numbered series, so
		 * building names from every number between 1 and 6 would not find a constant for each
		 * step. Their three ids, 2130837542 to 2130837544, are consecutive despite the gaps in the
		 * suffixes.
		 */
		public static final int dl_process_1=2130837542;
		public static final int dl_process_4=2130837543;
		public static final int dl_process_6=2130837544;
		public static final int dl_status_drawables=2130837545;
		public static final int email_btn=2130837546;
		public static final int history_data=2130837547;
		public static final int history_graph=2130837548;
		public static final int history_graph2=2130837549;
		/**
		 * The ic_ prefixed run is the largest block, from ic_about_company at 2130837550 to ic_yes
		 * at 2130837621, which is 72 constants.
		 */
		public static final int ic_about_company=2130837550;
		public static final int ic_about_policy=2130837551;
		public static final int ic_about_tutorial=2130837552;
		public static final int ic_action_search=2130837553;
		public static final int ic_after_breakfast=2130837554;
		public static final int ic_after_dinner=2130837555;
		public static final int ic_after_lunch=2130837556;
		public static final int ic_after_meal=2130837557;
		public static final int ic_app_compatibility=2130837558;
		public static final int ic_app_manual=2130837559;
		public static final int ic_back=2130837560;
		public static final int ic_before_breakfast=2130837561;
		public static final int ic_before_dinner=2130837562;
		public static final int ic_before_lunch=2130837563;
		public static final int ic_before_meal=2130837564;
		public static final int ic_bg=2130837565;
		public static final int ic_cloud=2130837566;
		public static final int ic_cloud_done=2130837567;
		public static final int ic_cloud_mistake=2130837568;
		public static final int ic_cloud_upload=2130837569;
		public static final int ic_config_language=2130837570;
		public static final int ic_config_settings_delete=2130837571;
		public static final int ic_config_settings_delete_all=2130837572;
		public static final int ic_config_settings_download=2130837573;
		public static final int ic_config_settings_glucose=2130837574;
		public static final int ic_config_settings_schedule=2130837575;
		public static final int ic_config_settings_unit=2130837576;
		public static final int ic_del_records_fail=2130837577;
		public static final int ic_del_records_notify=2130837578;
		public static final int ic_del_records_success=2130837579;
		public static final int ic_delete_memory=2130837580;
		public static final int ic_dl_records_fail=2130837581;
		public static final int ic_dl_records_nodata=2130837582;
		public static final int ic_dl_records_progess=2130837583;
		public static final int ic_dl_records_success=2130837584;
		public static final int ic_email=2130837585;
		public static final int ic_erase_database_confirm=2130837586;
		public static final int ic_erase_database_done=2130837587;
		public static final int ic_glucose_knowledge=2130837588;
		public static final int ic_grey_bar=2130837589;
		/**
		 * ic_launcher sorts before ic_launcher_debug because a name that is a prefix of a longer
		 * one comes first, giving 2130837590 and 2130837591.
		 */
		public static final int ic_launcher=2130837590;
		public static final int ic_launcher_debug=2130837591;
		public static final int ic_launcher_glucomail=2130837592;
		public static final int ic_launcher_pbgm2=2130837593;
		public static final int ic_launcher_smart=2130837594;
		public static final int ic_meter_manual=2130837595;
		public static final int ic_meter_toiphone=2130837596;
		public static final int ic_meter_withdraw=2130837597;
		public static final int ic_midnight_snacks=2130837598;
		public static final int ic_new_back=2130837599;
		public static final int ic_no_meter=2130837600;
		public static final int ic_phone=2130837601;
		/**
		 * The four plusone variants differ only by their size word and share the off_client
		 * suffix; their ids are 2130837602 to 2130837605.
		 */
		public static final int ic_plusone_medium_off_client=2130837602;
		public static final int ic_plusone_small_off_client=2130837603;
		public static final int ic_plusone_standard_off_client=2130837604;
		public static final int ic_plusone_tall_off_client=2130837605;
		public static final int ic_schedule_bg=2130837606;
		public static final int ic_send_email=2130837607;
		public static final int ic_setting_config=2130837608;
		public static final int ic_setting_family_doctor=2130837609;
		public static final int ic_setting_health_cloud=2130837610;
		public static final int ic_setting_information=2130837611;
		public static final int ic_setting_personal=2130837612;
		public static final int ic_setup_ing=2130837613;
		public static final int ic_setup_mistake=2130837614;
		public static final int ic_strip_withdraw=2130837615;
		public static final int ic_unit_device_mgdl=2130837616;
		public static final int ic_unit_device_mmoll=2130837617;
		public static final int ic_unit_mgdl=2130837618;
		public static final int ic_unit_mmoll=2130837619;
		public static final int ic_video_knowledge=2130837620;
		public static final int ic_yes=2130837621;
		public static final int invalid_strip_1=2130837622;
		public static final int invalid_strip_2=2130837623;
		public static final int low_battery=2130837624;
		/**
		 * lowblood follows low_battery because the underscore, code 95, is below the letter b,
		 * code 98. This shows the table is ordered by raw character codes rather than by a
		 * case-folded or word-wise comparison.
		 */
		public static final int lowblood=2130837625;
		public static final int meter_change_status_drawables=2130837626;
		public static final int meter_code_change_1=2130837627;
		public static final int meter_code_change_2=2130837628;
		public static final int meter_code_change_3=2130837629;
		public static final int meter_info_wait_strip_1=2130837630;
		public static final int meter_info_wait_strip_2=2130837631;
		/**
		 * The meter_na entries carry the two-digit suffixes 21 to 42 as plain parts of their
		 * names; the ids behind them are simply 2130837632 to 2130837637 in listing order.
		 */
		public static final int meter_na_21=2130837632;
		public static final int meter_na_22=2130837633;
		public static final int meter_na_31=2130837634;
		public static final int meter_na_32=2130837635;
		public static final int meter_na_41=2130837636;
		public static final int meter_na_42=2130837637;
		public static final int meter_sync=2130837638;
		public static final int meter_sync2=2130837639;
		public static final int meter_sync3=2130837640;
		public static final int meter_wrong_1=2130837641;
		public static final int meter_wrong_2=2130837642;
		/**
		 * next and next_disable, like previous and previous_disable further down, are separate
		 * ids, so switching between enabled and disabled looks means swapping which constant is
		 * used.
		 */
		public static final int next=2130837643;
		public static final int next_disable=2130837644;
		public static final int notify_identify_meter_anim=2130837645;
		public static final int notify_meter_code_change_anim=2130837646;
		public static final int over_temperture=2130837647;
		public static final int plug_meter_1=2130837648;
		public static final int plug_meter_2=2130837649;
		public static final int powered_by_google_dark=2130837650;
		public static final int powered_by_google_light=2130837651;
		public static final int previous=2130837652;
		public static final int previous_disable=2130837653;
		/**
		 * strip_inserted_1 to strip_inserted_3 and strip_removed sit together at 2130837654 to
		 * 2130837657. The warning_ copies further down carry different ids, so the two sets cannot
		 * be swapped by value.
		 */
		public static final int strip_inserted_1=2130837654;
		public static final int strip_inserted_2=2130837655;
		public static final int strip_inserted_3=2130837656;
		public static final int strip_removed=2130837657;
		public static final int tr_about=2130837658;
		public static final int tr_history=2130837659;
		public static final int tr_meter=2130837660;
		public static final int tr_settings=2130837661;
		/**
		 * Each warning_ constant repeats the name of an earlier entry with a prefix added, for
		 * example warning_plug_meter_1 at 2130837669 beside plug_meter_1 at 2130837648. Only the
		 * names link the pairs.
		 */
		public static final int warning_ic_strip_withdraw=2130837662;
		public static final int warning_invalid_strip_1=2130837663;
		public static final int warning_invalid_strip_2=2130837664;
		public static final int warning_meter_info_wait_strip_1=2130837665;
		public static final int warning_meter_info_wait_strip_2=2130837666;
		public static final int warning_meter_wrong_1=2130837667;
		public static final int warning_meter_wrong_2=2130837668;
		public static final int warning_plug_meter_1=2130837669;
		public static final int warning_plug_meter_2=2130837670;
		public static final int warning_strip_inserted_1=2130837671;
		public static final int warning_strip_inserted_2=2130837672;
		public static final int warning_strip_inserted_3=2130837673;
		/**
		 * This name is used as it stands, so a reference must spell it exactly. It sorts after
		 * every warning_ entry because r follows n.
		 */
		public static final int warring_mobile_not_suppport=2130837674;
		public static final int welcome=2130837675;
		/**
		 * welcome2_000 through welcome2_255 sort between welcome and welcome_anim because the
		 * digit 2, code 50, is below the underscore, code 95.
		 */
		public static final int welcome2_000=2130837676;
		public static final int welcome2_010=2130837677;
		public static final int welcome2_011=2130837678;
		public static final int welcome2_255=2130837679;
		/**
		 * The highest value, 2130837680, is the base 2130837504 plus 176, which matches the 177
		 * fields declared in this class.
		 */
		public static final int welcome_anim=2130837680;
	}

}
