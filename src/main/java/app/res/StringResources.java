/*
 * Maps string resource names to int ids, held as static fields of one final class, so callers
 * refer to a string by name instead of by number. Most fields are constant variables, whose
 * literal values javac copies into every class that reads them. The rest are blank finals that the
 * static block sets once when the class is initialized, so their values are read from this class
 * at run time. Every value here begins with 0x7f10.
 */
package app.res;

/**
 * Contains definitions for all string resources
 */
public final class StringResources {
  /**
   * As a constant variable with a literal initializer, this value is inlined wherever it is used.
   * A caller compiled against 0x7f100012 keeps that number until it is recompiled, even if this
   * line changes. In decimal it is 2131755026 (2130706432 + 1048576 + 18), which is how it appears
   * when printed with Integer.toString.
   */
  public static final int abc_action_bar_home_description = 0x7f100012;
  public static final int abc_action_bar_up_description = 0x7f100013;
  public static final int abc_action_menu_overflow_description = 0x7f100014;
  public static final int abc_action_mode_done = 0x7f100015;
  public static final int abc_activity_chooser_view_see_all = 0x7f100016;
  public static final int abc_activitychooserview_choose_application = 0x7f100017;
  public static final int abc_capital_off = 0x7f100018;
  public static final int abc_capital_on = 0x7f100019;
  public static final int abc_font_family_body_1_material = 0x7f10001a;
  public static final int abc_font_family_body_2_material = 0x7f10001b;
  public static final int abc_font_family_button_material = 0x7f10001c;
  public static final int abc_font_family_caption_material = 0x7f10001d;
  public static final int abc_font_family_display_1_material = 0x7f10001e;
  public static final int abc_font_family_display_2_material = 0x7f10001f;
  public static final int abc_font_family_display_3_material = 0x7f100020;
  public static final int abc_font_family_display_4_material = 0x7f100021;
  public static final int abc_font_family_headline_material = 0x7f100022;
  public static final int abc_font_family_menu_material = 0x7f100023;
  public static final int abc_font_family_subhead_material = 0x7f100024;
  public static final int abc_font_family_title_material = 0x7f100025;
  public static final int abc_menu_alt_shortcut_label = 0x7f100026;
  public static final int abc_menu_ctrl_shortcut_label = 0x7f100027;
  public static final int abc_menu_delete_shortcut_label = 0x7f100028;
  public static final int abc_menu_enter_shortcut_label = 0x7f100029;
  public static final int abc_menu_function_shortcut_label = 0x7f10002a;
  public static final int abc_menu_meta_shortcut_label = 0x7f10002b;
  public static final int abc_menu_shift_shortcut_label = 0x7f10002c;
  public static final int abc_menu_space_shortcut_label = 0x7f10002d;
  public static final int abc_menu_sym_shortcut_label = 0x7f10002e;
  public static final int abc_prepend_shortcut_label = 0x7f10002f;
  public static final int abc_search_hint = 0x7f100030;
  public static final int abc_searchview_description_clear = 0x7f100031;
  public static final int abc_searchview_description_query = 0x7f100032;
  public static final int abc_searchview_description_search = 0x7f100033;
  public static final int abc_searchview_description_submit = 0x7f100034;
  public static final int abc_searchview_description_voice = 0x7f100035;
  public static final int abc_shareactionprovider_share_with = 0x7f100036;
  public static final int abc_shareactionprovider_share_with_application = 0x7f100037;
  public static final int abc_toolbar_collapse_description = 0x7f100038;
  /**
   * Declared without a value, this blank final must be assigned exactly once in the static block
   * below. The compiler rejects the class if that assignment is removed or repeated.
   */
  public static final int all_pic;
  public static final int app_name = 0x7f10007d;
  public static final int appbar_scrolling_view_behavior = 0x7f10007e;
  public static final int bottom_sheet_behavior = 0x7f10009f;
  /**
   * brvah_app_name is a constant expression, while the three brvah_load_* fields after it are
   * blank finals. Only this one can serve as a case label in a switch or as an annotation element
   * value.
   */
  public static final int brvah_app_name = 0x7f1000a0;
  public static final int brvah_load_end;
  public static final int brvah_load_failed;
  public static final int brvah_loading;
  public static final int camera_lib;
  public static final int character_counter_content_description = 0x7f1000dc;
  public static final int character_counter_pattern = 0x7f1000dd;
  public static final int default_filedownloader_notification_content = 0x7f100154;
  public static final int default_filedownloader_notification_title = 0x7f100155;
  public static final int define_roundedimageview = 0x7f100158;
  public static final int error_save_pic_crop;
  public static final int fab_transformation_scrim_behavior = 0x7f1001b4;
  public static final int fab_transformation_sheet_behavior = 0x7f1001b5;
  public static final int hide_bottom_view_on_scroll_behavior = 0x7f1001f7;
  public static final int lib_cancel = 0x7f100280;
  /**
   * This field gets 0x7f100281 in the static block, one above lib_cancel and one below
   * lib_fail_scan. The three ids are adjacent, yet only this one is set at run time rather than
   * inlined.
   */
  public static final int lib_fail_camera_poen;
  public static final int lib_fail_scan = 0x7f100282;
  public static final int lib_loading = 0x7f100283;
  public static final int lib_loading_1 = 0x7f100284;
  public static final int lib_message = 0x7f100285;
  public static final int lib_reload = 0x7f100286;
  public static final int lib_select = 0x7f100287;
  public static final int lib_service_running = 0x7f100288;
  public static final int lib_submitting = 0x7f100289;
  public static final int lib_take_a_photo = 0x7f10028a;
  public static final int library_roundedimageview_author = 0x7f10028b;
  public static final int library_roundedimageview_authorWebsite = 0x7f10028c;
  public static final int library_roundedimageview_isOpenSource = 0x7f10028d;
  public static final int library_roundedimageview_libraryDescription = 0x7f10028e;
  public static final int library_roundedimageview_libraryName = 0x7f10028f;
  public static final int library_roundedimageview_libraryVersion = 0x7f100290;
  public static final int library_roundedimageview_libraryWebsite = 0x7f100291;
  public static final int library_roundedimageview_licenseId = 0x7f100292;
  public static final int library_roundedimageview_repositoryLink = 0x7f100293;
  public static final int monday = 0x7f1002be;
  public static final int mtrl_chip_close_icon_content_description = 0x7f1002c8;
  public static final int option_A = 0x7f100319;
  public static final int password_toggle_content_description = 0x7f10033c;
  public static final int path_password_eye = 0x7f100342;
  public static final int path_password_eye_mask_strike_through = 0x7f100343;
  public static final int path_password_eye_mask_visible = 0x7f100344;
  public static final int path_password_strike_through = 0x7f100345;
  public static final int pic_completement = 0x7f100379;
  public static final int pic_confirm;
  public static final int pic_save_lib;
  public static final int picture = 0x7f10037c;
  public static final int picture_cropping = 0x7f10037d;
  public static final int please_select_one_way_to_scan;
  public static final int preview;
  public static final int save_failed_lib;
  public static final int save_folder_s;
  public static final int scan_ui_default;
  public static final int scan_ui_first;
  public static final int scan_ui_second;
  public static final int scan_ui_third;
  public static final int scankit_confirm = 0x7f100418;
  public static final int scankit_light = 0x7f100419;
  public static final int scankit_light_off = 0x7f10041a;
  public static final int scankit_no_code_tip = 0x7f10041b;
  public static final int scankit_scan_tip = 0x7f10041c;
  public static final int scankit_talkback_back = 0x7f10041d;
  public static final int scankit_talkback_photo = 0x7f10041e;
  public static final int scankit_title = 0x7f10041f;
  public static final int search_menu_title = 0x7f100423;
  public static final int select = 0x7f100429;
  public static final int status_bar_notification_info_overflow = 0x7f100475;
  public static final int tips_max_pic_s;
  public static final int tips_max_upload_pic_s;
  public static final int tips_scan = 0x7f1004eb;
  public static final int tips_select_one_way_to_scan = 0x7f1004ec;
  public static final int try_other = 0x7f100541;
  public static final int ucrop_error_input_data_is_absent;
  public static final int ucrop_label_edit_photo = 0x7f100547;
  public static final int ucrop_label_original = 0x7f100548;
  public static final int ucrop_menu_crop = 0x7f100549;
  public static final int ucrop_mutate_exception_hint = 0x7f10054a;
  /**
   * Like every field declared here without an initializer, unit_zhang reads as 0 until the static
   * block has run. Other classes can only observe it after initialization, since reading it is
   * itself what triggers that block.
   */
  public static final int unit_zhang;

  // These ids are assigned at class initialization, so they are not compile-time constants
  static {
    // Each assignment here runs once, when the class is initialized on its first active use, such
    // as the first read of any blank final in this class. Reading a constant variable like
    // app_name does not trigger it, because that value is already inlined into the reader.
    all_pic = 0x7f10007a;
    brvah_load_end = 0x7f1000a1;
    brvah_load_failed = 0x7f1000a2;
    brvah_loading = 0x7f1000a3;
    camera_lib = 0x7f1000cf;
    error_save_pic_crop = 0x7f100189;
    lib_fail_camera_poen = 0x7f100281;
    pic_confirm = 0x7f10037a;
    pic_save_lib = 0x7f10037b;
    please_select_one_way_to_scan = 0x7f100385;
    preview = 0x7f100399;
    save_failed_lib = 0x7f10040a;
    save_folder_s = 0x7f10040b;
    scan_ui_default = 0x7f100414;
    scan_ui_first = 0x7f100415;
    scan_ui_second = 0x7f100416;
    scan_ui_third = 0x7f100417;
    // tips_max_pic_s and tips_max_upload_pic_s get consecutive values, 0x7f1004d5 and 0x7f1004d6,
    // so they are distinct ids that differ by one.
    tips_max_pic_s = 0x7f1004d5;
    tips_max_upload_pic_s = 0x7f1004d6;
    ucrop_error_input_data_is_absent = 0x7f100546;
    // Case labels need constant expressions, so a switch over string ids cannot use unit_zhang or
    // any other field assigned in this block as a label. Such ids have to be compared with if
    // statements.
    unit_zhang = 0x7f100556;
  }

}
