/*
 * Maps drawable names to fixed int identifiers, one public static final int per entry, so other
 * code can refer to each entry by a named constant rather than a bare number. Most fields are
 * initialized in place, which makes them compile-time constants that the Java compiler copies into
 * every class that reads them. Ten are blank finals given their values in the static initializer
 * at the end, so they are ordinary run-time reads. All values share the high bits 0x7f08, are
 * distinct, and rise in declaration order, which follows the ASCII order of the names, with gaps
 * between some neighbours.
 */
package app.res;

/**
 * Declared final, so it cannot be subclassed. It declares no constructor, so Java supplies a
 * public no-argument one, but every member is static and is read through the class name, for
 * example DrawableIds.divider.
 */
public final class DrawableIds{    
	        
	        /**
	         * Each hex literal is a plain int: 0x7f080006 is 2131230726 in decimal, the number a
	         * caller or log will show for this field. The initializer is a constant expression, so
	         * the compiler copies the number into each class that reads the field. A changed value
	         * here reaches those classes only after they are recompiled.
	         */
	        public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;    
	        public static final int abc_action_bar_item_background_material = 0x7f080007;    
	        public static final int abc_btn_borderless_material = 0x7f080008;    
	        public static final int abc_btn_check_material = 0x7f080009;    
	        public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000a;    
	        public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000b;    
	        public static final int abc_btn_colored_material = 0x7f08000c;    
	        public static final int abc_btn_default_mtrl_shape = 0x7f08000d;    
	        public static final int abc_btn_radio_material = 0x7f08000e;    
	        public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000f;    
	        public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080010;    
	        public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080011;    
	        public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080012;    
	        public static final int abc_cab_background_internal_bg = 0x7f080013;    
	        public static final int abc_cab_background_top_material = 0x7f080014;    
	        public static final int abc_cab_background_top_mtrl_alpha = 0x7f080015;    
	        public static final int abc_control_background_material = 0x7f080016;    
	        public static final int abc_dialog_material_background = 0x7f080017;    
	        public static final int abc_edit_text_material = 0x7f080018;    
	        public static final int abc_ic_ab_back_material = 0x7f080019;    
	        public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001a;    
	        public static final int abc_ic_clear_material = 0x7f08001b;    
	        public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001c;    
	        public static final int abc_ic_go_search_api_material = 0x7f08001d;    
	        public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001e;    
	        public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001f;    
	        public static final int abc_ic_menu_overflow_material = 0x7f080020;    
	        public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080021;    
	        public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080022;    
	        public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080023;    
	        public static final int abc_ic_search_api_material = 0x7f080024;    
	        public static final int abc_ic_star_black_16dp = 0x7f080025;    
	        public static final int abc_ic_star_black_36dp = 0x7f080026;    
	        public static final int abc_ic_star_black_48dp = 0x7f080027;    
	        public static final int abc_ic_star_half_black_16dp = 0x7f080028;    
	        public static final int abc_ic_star_half_black_36dp = 0x7f080029;    
	        public static final int abc_ic_star_half_black_48dp = 0x7f08002a;    
	        public static final int abc_ic_voice_search_api_material = 0x7f08002b;    
	        public static final int abc_item_background_holo_dark = 0x7f08002c;    
	        public static final int abc_item_background_holo_light = 0x7f08002d;    
	        public static final int abc_list_divider_material = 0x7f08002e;    
	        public static final int abc_list_divider_mtrl_alpha = 0x7f08002f;    
	        public static final int abc_list_focused_holo = 0x7f080030;    
	        public static final int abc_list_longpressed_holo = 0x7f080031;    
	        public static final int abc_list_pressed_holo_dark = 0x7f080032;    
	        public static final int abc_list_pressed_holo_light = 0x7f080033;    
	        public static final int abc_list_selector_background_transition_holo_dark = 0x7f080034;    
	        public static final int abc_list_selector_background_transition_holo_light = 0x7f080035;    
	        public static final int abc_list_selector_disabled_holo_dark = 0x7f080036;    
	        public static final int abc_list_selector_disabled_holo_light = 0x7f080037;    
	        public static final int abc_list_selector_holo_dark = 0x7f080038;    
	        public static final int abc_list_selector_holo_light = 0x7f080039;    
	        public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003a;    
	        public static final int abc_popup_background_mtrl_mult = 0x7f08003b;    
	        public static final int abc_ratingbar_indicator_material = 0x7f08003c;    
	        public static final int abc_ratingbar_material = 0x7f08003d;    
	        public static final int abc_ratingbar_small_material = 0x7f08003e;    
	        public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f08003f;    
	        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080040;    
	        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080041;    
	        public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080042;    
	        public static final int abc_scrubber_track_mtrl_alpha = 0x7f080043;    
	        public static final int abc_seekbar_thumb_material = 0x7f080044;    
	        public static final int abc_seekbar_tick_mark_material = 0x7f080045;    
	        public static final int abc_seekbar_track_material = 0x7f080046;    
	        public static final int abc_spinner_mtrl_am_alpha = 0x7f080047;    
	        public static final int abc_spinner_textfield_background_material = 0x7f080048;    
	        public static final int abc_switch_thumb_material = 0x7f080049;    
	        public static final int abc_switch_track_mtrl_alpha = 0x7f08004a;    
	        public static final int abc_tab_indicator_material = 0x7f08004b;    
	        public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004c;    
	        public static final int abc_text_cursor_material = 0x7f08004d;    
	        public static final int abc_text_select_handle_left_mtrl_dark = 0x7f08004e;    
	        public static final int abc_text_select_handle_left_mtrl_light = 0x7f08004f;    
	        public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080050;    
	        public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080051;    
	        public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080052;    
	        public static final int abc_text_select_handle_right_mtrl_light = 0x7f080053;    
	        public static final int abc_textfield_activated_mtrl_alpha = 0x7f080054;    
	        public static final int abc_textfield_default_mtrl_alpha = 0x7f080055;    
	        public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080056;    
	        public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080057;    
	        public static final int abc_textfield_search_material = 0x7f080058;    
	        /**
	         * From 0x7f080006 up to this field, the values step by exactly one per field. After
	         * this point the sequence has gaps, so no identifier can be computed by adding an
	         * offset to another.
	         */
	        public static final int abc_vector_test = 0x7f080059;    
	        /**
	         * album_bg_border takes 0x7f08005a, and the next in-place value, avd_hide_password, is
	         * 0x7f08006a. avatar_default, declared between them, gets 0x7f080069 from the static
	         * initializer.
	         */
	        public static final int album_bg_border = 0x7f08005a;    
	        /**
	         * A blank final with no initializer: Java requires it to be assigned exactly once, and
	         * the static block does this. It is not a constant variable, so reading it loads the
	         * value at run time and triggers initialization of this class, while reading an
	         * in-place constant does neither. It also cannot serve as a switch case label or an
	         * annotation value.
	         */
	        public static final int avatar_default;    
	        public static final int avd_hide_password = 0x7f08006a;    
	        public static final int avd_show_password = 0x7f08006b;    
	        public static final int bg_line_timepicker = 0x7f08006d;    
	        public static final int brvah_sample_footer_loading = 0x7f080074;    
	        public static final int brvah_sample_footer_loading_progress = 0x7f080075;    
	        public static final int btn_top_commit_shape = 0x7f0800c1;    
	        public static final int cb_multi_choice_off = 0x7f0800d0;    
	        public static final int cb_multi_choice_on = 0x7f0800d1;    
	        /**
	         * These three blank finals sit between cb_multi_choice_on (0x7f0800d1) and
	         * cb_photo_pick_selector (0x7f0800d5). They receive 0x7f0800d2 through 0x7f0800d4 in
	         * the static block, which keeps the ascending order unbroken.
	         */
	        public static final int cb_multi_choice_selector;    
	        public static final int cb_photo_pick_off;    
	        public static final int cb_photo_pick_on;    
	        public static final int cb_photo_pick_selector = 0x7f0800d5;    
	        public static final int click_item_bg_selector = 0x7f0800d6;    
	        public static final int click_item_bottom_divider_bg_selector = 0x7f0800d7;    
	        public static final int click_item_top_divider_bg_selector = 0x7f0800d8;    
	        public static final int design_bottom_navigation_item_background = 0x7f0800e3;    
	        public static final int design_fab_background = 0x7f0800e4;    
	        public static final int design_ic_visibility = 0x7f0800e5;    
	        public static final int design_ic_visibility_off = 0x7f0800e6;    
	        public static final int design_password_eye = 0x7f0800e7;    
	        public static final int design_snackbar_background = 0x7f0800e8;    
	        public static final int dialog_bg = 0x7f0800ec;    
	        public static final int dialog_loading = 0x7f0800ed;    
	        public static final int divider = 0x7f0800ee;    
	        public static final int et_bg_focus = 0x7f080103;    
	        public static final int et_bg_selector = 0x7f080104;    
	        public static final int et_clear = 0x7f080105;    
	        public static final int et_clear_black = 0x7f080106;    
	        public static final int ic_mtrl_chip_checked_black = 0x7f08012a;    
	        public static final int ic_mtrl_chip_checked_circle = 0x7f08012b;    
	        public static final int ic_mtrl_chip_close_circle = 0x7f08012c;    
	        public static final int mtrl_snackbar_background = 0x7f080157;    
	        public static final int mtrl_tabs_default_indicator = 0x7f080158;    
	        public static final int navigation_empty_icon = 0x7f080159;    
	        public static final int notification_action_background = 0x7f08015b;    
	        public static final int notification_bg = 0x7f08015c;    
	        public static final int notification_bg_low = 0x7f08015d;    
	        public static final int notification_bg_low_normal = 0x7f08015e;    
	        public static final int notification_bg_low_pressed = 0x7f08015f;    
	        public static final int notification_bg_normal = 0x7f080160;    
	        public static final int notification_bg_normal_pressed = 0x7f080161;    
	        public static final int notification_icon_background = 0x7f080162;    
	        public static final int notification_template_icon_bg = 0x7f080163;    
	        public static final int notification_template_icon_low_bg = 0x7f080164;    
	        public static final int notification_tile_bg = 0x7f080165;    
	        public static final int notify_panel_notification_icon_bg = 0x7f080166;    
	        public static final int photo_camera_capture = 0x7f080190;    
	        /**
	         * Both photo_default fields are assigned in the static block, as 0x7f080191 and
	         * 0x7f080192. That places them between photo_camera_capture at 0x7f080190 and
	         * photo_picker_spinner_white at 0x7f080193.
	         */
	        public static final int photo_default_loadfailed;    
	        public static final int photo_default_loading;    
	        public static final int photo_picker_spinner_white = 0x7f080193;    
	        public static final int photo_show_delete_red = 0x7f080194;    
	        public static final int qb_scan_flash_selector = 0x7f08019b;    
	        public static final int qb_scan_line = 0x7f08019c;    
	        public static final int qrcode_scan_album = 0x7f08019d;    
	        public static final int qrcode_scan_box = 0x7f08019e;    
	        public static final int qrcode_scan_close = 0x7f08019f;    
	        public static final int qrcode_scan_flash_off = 0x7f0801a0;    
	        public static final int qrcode_scan_flash_on = 0x7f0801a1;    
	        public static final int qrcode_scan_front_grid_divider = 0x7f0801a2;    
	        public static final int rb_single_choice_off = 0x7f0801a5;    
	        public static final int rb_single_choice_on = 0x7f0801a6;    
	        /**
	         * rb_single_choice_selector and the three refresh_ fields below are assigned at run
	         * time. They take 0x7f0801a7 through 0x7f0801aa in order, following
	         * rb_single_choice_on at 0x7f0801a6.
	         */
	        public static final int rb_single_choice_selector;    
	        public static final int refresh_empty;    
	        public static final int refresh_failed;    
	        public static final int refresh_loading;    
	        /**
	         * rotation_left at 0x7f0801ac leaves 0x7f0801ab unused by this class. A new entry
	         * needs a number that no other field here holds, because two fields with the same
	         * value could not be told apart by value alone.
	         */
	        public static final int rotation_left = 0x7f0801ac;    
	        public static final int rotation_right = 0x7f0801ad;    
	        public static final int scankit_back = 0x7f0801ae;    
	        public static final int scankit_dialog_bg = 0x7f0801af;    
	        public static final int scankit_flash_selected_selector2 = 0x7f0801b0;    
	        public static final int scankit_flashlight_layer_off = 0x7f0801b1;    
	        public static final int scankit_flashlight_layer_on = 0x7f0801b2;    
	        public static final int scankit_flashlight_off = 0x7f0801b3;    
	        public static final int scankit_flashlight_on = 0x7f0801b4;    
	        public static final int scankit_off_scan_lebal = 0x7f0801b5;    
	        public static final int scankit_off_scan_lebal_unselect = 0x7f0801b6;    
	        public static final int scankit_photo = 0x7f0801b7;    
	        public static final int shadow_left = 0x7f0801bd;    
	        /**
	         * The jump from shadow_left at 0x7f0801bd to 0x7f08021f here is 98, the largest gap
	         * between neighbouring values in the class.
	         */
	        public static final int tooltip_frame_dark = 0x7f08021f;    
	        public static final int tooltip_frame_light = 0x7f080220;    
	        public static final int top_bar_add = 0x7f080221;    
	        public static final int top_bar_back = 0x7f080222;    
	        /**
	         * The top_bar_ values skip 0x7f080223, 0x7f080225 and 0x7f080228, so even within one
	         * name group the numbers are not consecutive.
	         */
	        public static final int top_bar_close = 0x7f080224;    
	        public static final int top_bar_exit = 0x7f080226;    
	        public static final int top_bar_menu = 0x7f080227;    
	        public static final int top_bar_options = 0x7f080229;    
	        public static final int top_bar_scan = 0x7f08022a;    
	        public static final int top_bar_search = 0x7f08022b;    
	        public static final int top_bar_search_options = 0x7f08022c;    
	        public static final int top_bar_share = 0x7f08022d;    
	        public static final int ucrop_ic_angle = 0x7f08022f;    
	        public static final int ucrop_ic_crop = 0x7f080230;    
	        public static final int ucrop_ic_cross = 0x7f080231;    
	        public static final int ucrop_ic_done = 0x7f080232;    
	        public static final int ucrop_ic_next = 0x7f080233;    
	        public static final int ucrop_ic_reset = 0x7f080234;    
	        public static final int ucrop_ic_rotate = 0x7f080235;    
	        public static final int ucrop_ic_scale = 0x7f080236;    
	        public static final int ucrop_shadow_upside = 0x7f080237;    
	        public static final int ucrop_vector_ic_crop = 0x7f080238;    
	        public static final int ucrop_vector_loader = 0x7f080239;    
	        public static final int ucrop_vector_loader_animated = 0x7f08023a;    
	        /**
	         * The in-place constants end at 0x7f080243, the highest value in the class. The match
	         * between value order and name order holds through to here.
	         */
	        public static final int zxl_torch_off = 0x7f080241;    
	        public static final int zxl_torch_on = 0x7f080242;    
	        public static final int zxl_torch_selector = 0x7f080243;    

	        static {
	            // Runs once, when the class is initialized, and assigns each blank final declared
	            // above. Dropping an assignment, or adding a second one for the same field, is a
	            // compile error. Every right-hand side is an int literal, so the block does not
	            // throw.
	            avatar_default = 0x7f080069;
	            cb_multi_choice_selector = 0x7f0800d2;
	            cb_photo_pick_off = 0x7f0800d3;
	            cb_photo_pick_on = 0x7f0800d4;
	            // The assignments follow the declaration order, so each value still rises with its
	            // field's position: 0x7f080191 (2131231121) comes before 0x7f080192.
	            photo_default_loadfailed = 0x7f080191;
	            photo_default_loading = 0x7f080192;
	            rb_single_choice_selector = 0x7f0801a7;
	            refresh_empty = 0x7f0801a8;
	            refresh_failed = 0x7f0801a9;
	            // refresh_loading takes 0x7f0801aa, the last run-time value. The next field in
	            // name order, rotation_left, holds 0x7f0801ac.
	            refresh_loading = 0x7f0801aa;
	        }
}
