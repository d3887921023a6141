/*
 * Maps layout view id names to int ids, held as static fields of a final class that has no other
 * state. Fields with a literal initializer are constant variables, which javac inlines into
 * callers. The others are blank finals, filled in by the static block when the class is
 * initialized on first active use. Every value begins with 0x7f09. Several names come in
 * unprefixed and scankit_-prefixed pairs, such as decode and scankit_decode, that carry different
 * numbers.
 */
package app.res;

/**
 * Contains definitions for all view id in layouts
 */
public final class ViewIdResources {
  /**
   * The four BaseQuickAdapter_* ids are constant variables, so code compiled against them holds
   * 0x7f090001 through 0x7f090004 directly and ignores later edits here until it is recompiled. In
   * decimal 0x7f090001 is 2131296257 (2130706432 + 589824 + 1).
   */
  public static final int BaseQuickAdapter_databinding_support = 0x7f090001;
  public static final int BaseQuickAdapter_dragging_support = 0x7f090002;
  public static final int BaseQuickAdapter_swiping_support = 0x7f090003;
  public static final int BaseQuickAdapter_viewholder_support = 0x7f090004;
  public static final int a_back_img_out = 0x7f09000a;
  public static final int action0 = 0x7f09000b;
  public static final int action_bar = 0x7f09000c;
  public static final int action_bar_activity_content = 0x7f09000d;
  public static final int action_bar_container = 0x7f09000e;
  public static final int action_bar_root = 0x7f09000f;
  public static final int action_bar_spinner = 0x7f090010;
  public static final int action_bar_subtitle = 0x7f090011;
  public static final int action_bar_title = 0x7f090012;
  public static final int action_container = 0x7f090013;
  public static final int action_context_bar = 0x7f090014;
  public static final int action_divider = 0x7f090015;
  public static final int action_image = 0x7f090016;
  public static final int action_menu_divider = 0x7f090017;
  public static final int action_menu_presenter = 0x7f090018;
  public static final int action_mode_bar = 0x7f090019;
  public static final int action_mode_bar_stub = 0x7f09001a;
  public static final int action_mode_close_button = 0x7f09001b;
  public static final int action_text = 0x7f09001c;
  public static final int actions = 0x7f09001e;
  public static final int activity_chooser_view_content = 0x7f09001f;
  public static final int add = 0x7f090020;
  public static final int alertTitle = 0x7f090022;
  public static final int always = 0x7f09002a;
  public static final int async = 0x7f09002e;
  public static final int auto = 0x7f09002f;
  /**
   * auto_focus is a blank final that receives 0x7f090030 in the static block, between auto at
   * 0x7f09002f and back_img_in at 0x7f090031. It is a separate id from mlkit_camera_auto_focus,
   * which holds the literal 0x7f0901c5.
   */
  public static final int auto_focus;
  public static final int back_img_in = 0x7f090031;
  public static final int baseline = 0x7f090034;
  public static final int beginning = 0x7f090035;
  public static final int bgaqrcode_camera_preview = 0x7f090036;
  public static final int blockView;
  public static final int blocking = 0x7f090038;
  public static final int bottom = 0x7f09003a;
  /**
   * btn_dialog_left, btn_dialog_right and btn_dialog_single are assigned the consecutive values
   * 0x7f09003c to 0x7f09003e in the static block. None of them is a constant expression usable as
   * a switch case label.
   */
  public static final int btn_dialog_left;
  public static final int btn_dialog_right;
  public static final int btn_dialog_single;
  public static final int buttonPanel = 0x7f090040;
  public static final int cancel_action = 0x7f090043;
  /**
   * cb_scan_flash and cb_select get the adjacent values 0x7f09004b and 0x7f09004c at run time. The
   * constant center, at 0x7f09004d, follows them.
   */
  public static final int cb_scan_flash;
  public static final int cb_select;
  public static final int center = 0x7f09004d;
  public static final int checkbox = 0x7f090053;
  public static final int chronometer = 0x7f090055;
  public static final int clamp = 0x7f090057;
  public static final int collapseActionView = 0x7f09005b;
  public static final int column = 0x7f09005d;
  public static final int column_reverse = 0x7f09005e;
  public static final int container = 0x7f09005f;
  public static final int content = 0x7f090060;
  public static final int contentPanel = 0x7f090061;
  public static final int coordinator = 0x7f090062;
  public static final int custom = 0x7f090063;
  public static final int customPanel = 0x7f090064;
  public static final int cv_crop_image;
  /**
   * decode, decode_failed and decode_succeeded get 0x7f090066, 0x7f090067 and 0x7f090068 at run
   * time. scankit_decode, scankit_decode_failed and scankit_decode_succeeded are constants from
   * 0x7f090256 to 0x7f090258. A value compared against one set therefore never equals the matching
   * name in the other.
   */
  public static final int decode;
  public static final int decode_failed;
  public static final int decode_succeeded;
  public static final int decor_content_parent = 0x7f090069;
  public static final int default_activity_button = 0x7f09006a;
  public static final int design_bottom_sheet = 0x7f09006e;
  public static final int design_menu_item_action_area = 0x7f09006f;
  public static final int design_menu_item_action_area_stub = 0x7f090070;
  public static final int design_menu_item_text = 0x7f090071;
  public static final int design_navigation_view = 0x7f090072;
  public static final int dialog_sure_btn = 0x7f090074;
  public static final int dialog_tilte = 0x7f090075;
  public static final int disableHome = 0x7f090078;
  public static final int edit_query = 0x7f09007d;
  /**
   * encode_failed and encode_succeeded are constant variables, whereas the decode_* fields above
   * are blank finals. A switch could list the encode ids as case labels but not the decode ones.
   */
  public static final int encode_failed = 0x7f09007f;
  public static final int encode_succeeded = 0x7f090080;
  public static final int end = 0x7f090081;
  public static final int end_padder = 0x7f090082;
  public static final int et_dialog_content;
  public static final int expand_activities_button = 0x7f0900a7;
  public static final int expanded_menu = 0x7f0900a8;
  public static final int fill = 0x7f0900aa;
  public static final int fillRipple = 0x7f0900ab;
  public static final int filled = 0x7f0900af;
  public static final int fixed = 0x7f0900b2;
  public static final int flash_light_ll = 0x7f0900b3;
  public static final int flash_light_text = 0x7f0900b4;
  public static final int flex_end = 0x7f0900b5;
  public static final int flex_start = 0x7f0900b6;
  public static final int forever = 0x7f0900b7;
  public static final int ghost_view = 0x7f0900bd;
  public static final int glide_custom_view_target_tag = 0x7f0900be;
  public static final int gone = 0x7f0900bf;
  public static final int grid = 0x7f0900c0;
  public static final int group_divider = 0x7f0900c1;
  public static final int home = 0x7f0900c4;
  public static final int homeAsUp = 0x7f0900c5;
  public static final int icon = 0x7f0900c8;
  public static final int icon_group = 0x7f0900ca;
  public static final int ifRoom = 0x7f0900cb;
  public static final int image = 0x7f0900cc;
  public static final int image_view_crop = 0x7f0900d0;
  public static final int image_view_logo = 0x7f0900d1;
  public static final int image_view_state_aspect_ratio = 0x7f0900d2;
  public static final int image_view_state_rotate = 0x7f0900d3;
  public static final int image_view_state_scale = 0x7f0900d4;
  public static final int img_btn = 0x7f0900d7;
  public static final int info = 0x7f0900d8;
  public static final int inside = 0x7f0900d9;
  public static final int invisible = 0x7f0900da;
  public static final int italic = 0x7f0900db;
  public static final int item_touch_helper_previous_elevation = 0x7f0900dc;
  public static final int ivFlash = 0x7f0900dd;
  public static final int ivTorch = 0x7f0900de;
  /**
   * The iv_* fields from here through iv_top_back are blank finals, each given its value in the
   * static block. Reading any of them from another class is an active use that first runs that
   * block if it has not yet run.
   */
  public static final int iv_dialog_clear;
  public static final int iv_dialog_divider;
  public static final int iv_dialog_divider_top;
  public static final int iv_dialog_loading;
  public static final int iv_item_album;
  public static final int iv_item_filter;
  public static final int iv_item_photo;
  public static final int iv_item_status;
  public static final int iv_refresh_icon;
  public static final int iv_rotate_left;
  public static final int iv_rotate_right;
  public static final int iv_scan_close;
  public static final int iv_scan_corner;
  public static final int iv_scan_file;
  public static final int iv_top_back;
  public static final int labeled = 0x7f090140;
  public static final int largeLabel = 0x7f090142;
  /**
   * launch_product_query gets 0x7f090145 at run time. It is a different number from
   * scankit_launch_product_query, a constant 0x7f090259, so the two cannot stand in for each
   * other.
   */
  public static final int launch_product_query;
  public static final int layout_aspect_ratio = 0x7f090149;
  /**
   * layout_dialog_buttons, layout_dialog_content and layout_scan are blank finals. The other
   * layout_* fields, such as layout_aspect_ratio, layout_rotate_wheel and layout_scale_wheel, have
   * literals, so only those three others are constant expressions.
   */
  public static final int layout_dialog_buttons;
  public static final int layout_dialog_content;
  public static final int layout_rotate_wheel = 0x7f09016e;
  public static final int layout_scale_wheel = 0x7f09016f;
  public static final int layout_scan;
  public static final int left = 0x7f09018a;
  public static final int line = 0x7f09018c;
  public static final int line1 = 0x7f09018d;
  public static final int line3 = 0x7f09018e;
  public static final int listMode = 0x7f09018f;
  public static final int list_item = 0x7f090191;
  public static final int ll_item_camera;
  public static final int ll_top = 0x7f0901b2;
  public static final int load_more_load_end_view = 0x7f0901b4;
  public static final int load_more_load_fail_view = 0x7f0901b5;
  public static final int load_more_loading_view = 0x7f0901b6;
  public static final int loading_progress = 0x7f0901b7;
  public static final int loading_text = 0x7f0901b8;
  public static final int masked = 0x7f0901bc;
  public static final int media_actions = 0x7f0901bd;
  public static final int menu_crop = 0x7f0901be;
  public static final int menu_loader = 0x7f0901bf;
  public static final int message = 0x7f0901c0;
  public static final int middle = 0x7f0901c1;
  public static final int mini = 0x7f0901c3;
  public static final int mirror = 0x7f0901c4;
  /**
   * The six mlkit_camera_* ids hold consecutive literals from 0x7f0901c5 to 0x7f0901ca. As
   * constant variables they are copied into callers at compile time, and reading them does not
   * initialize this class.
   */
  public static final int mlkit_camera_auto_focus = 0x7f0901c5;
  public static final int mlkit_camera_ha_quit = 0x7f0901c6;
  public static final int mlkit_camera_picture_ha_begin = 0x7f0901c7;
  public static final int mlkit_camera_picture_ha_end = 0x7f0901c8;
  public static final int mlkit_camera_preview_ha_begin = 0x7f0901c9;
  public static final int mlkit_camera_preview_ha_end = 0x7f0901ca;
  public static final int mtrl_child_content_container = 0x7f0901d0;
  public static final int mtrl_internal_children_alpha_tag = 0x7f0901d1;
  public static final int multiply = 0x7f0901d3;
  public static final int navigation_header_container = 0x7f0901d5;
  public static final int never = 0x7f0901d6;
  public static final int none = 0x7f0901d7;
  public static final int normal = 0x7f0901d8;
  public static final int notification_background = 0x7f0901d9;
  public static final int notification_main_column = 0x7f0901da;
  public static final int notification_main_column_container = 0x7f0901db;
  public static final int nowrap = 0x7f0901dc;
  public static final int outline = 0x7f0901e0;
  public static final int packed = 0x7f0901e1;
  public static final int parallax = 0x7f0901e2;
  public static final int parent = 0x7f0901e3;
  public static final int parentPanel = 0x7f0901e4;
  public static final int parent_matrix = 0x7f0901e5;
  public static final int pb_load_more_progress;
  public static final int percent = 0x7f0901eb;
  public static final int pin = 0x7f0901ed;
  public static final int preview_view;
  public static final int progress_circular = 0x7f0901f5;
  public static final int progress_horizontal = 0x7f0901f6;
  /**
   * quit receives 0x7f09020c in the static block. scankit_quit is the constant 0x7f09025a, so code
   * matching one of them does not match the other.
   */
  public static final int quit;
  public static final int radio = 0x7f09020d;
  public static final int rb_status;
  public static final int repeat = 0x7f09021d;
  /**
   * restart_preview and return_scan_result get 0x7f09021e and 0x7f09021f. Their scankit_
   * counterparts are the constants 0x7f09025b and 0x7f09025c.
   */
  public static final int restart_preview;
  public static final int return_scan_result;
  public static final int right = 0x7f090221;
  public static final int right_icon = 0x7f090226;
  public static final int right_side = 0x7f090227;
  public static final int rotate_scroll_wheel = 0x7f090233;
  public static final int row = 0x7f090235;
  public static final int row_reverse = 0x7f090236;
  public static final int rv;
  public static final int save_image_matrix = 0x7f09024e;
  public static final int save_non_transition_alpha = 0x7f09024f;
  public static final int save_scale_type = 0x7f090250;
  public static final int scale_scroll_wheel = 0x7f090251;
  public static final int scan_off_back_img_out = 0x7f090252;
  public static final int scan_off_corn = 0x7f090253;
  public static final int scan_title = 0x7f090254;
  public static final int scan_touch_view = 0x7f090255;
  /**
   * The seven scankit_* ids hold consecutive literals from 0x7f090256 to 0x7f09025c. Being
   * constant variables, they can appear as switch case labels and annotation values, unlike the
   * unprefixed decode, quit and related fields.
   */
  public static final int scankit_decode = 0x7f090256;
  public static final int scankit_decode_failed = 0x7f090257;
  public static final int scankit_decode_succeeded = 0x7f090258;
  public static final int scankit_launch_product_query = 0x7f090259;
  public static final int scankit_quit = 0x7f09025a;
  public static final int scankit_restart_preview = 0x7f09025b;
  public static final int scankit_return_scan_result = 0x7f09025c;
  public static final int screen = 0x7f09025d;
  public static final int scrollIndicatorDown = 0x7f09025f;
  public static final int scrollIndicatorUp = 0x7f090260;
  public static final int scrollView = 0x7f090261;
  public static final int scrollable = 0x7f090262;
  public static final int search_badge = 0x7f090263;
  public static final int search_bar = 0x7f090264;
  public static final int search_button = 0x7f090265;
  public static final int search_close_btn = 0x7f090266;
  public static final int search_edit_frame = 0x7f090267;
  public static final int search_go_btn = 0x7f090268;
  public static final int search_mag_icon = 0x7f090269;
  public static final int search_plate = 0x7f09026a;
  public static final int search_src_text = 0x7f09026b;
  public static final int search_voice_btn = 0x7f09026c;
  public static final int select_dialog_listview = 0x7f09026e;
  public static final int selected = 0x7f09026f;
  public static final int shortcut = 0x7f090272;
  public static final int showCustom = 0x7f090273;
  public static final int showHome = 0x7f090274;
  public static final int showTitle = 0x7f090275;
  public static final int smallLabel = 0x7f090278;
  public static final int snackbar_action = 0x7f090279;
  public static final int snackbar_text = 0x7f09027a;
  public static final int space_around = 0x7f09027d;
  public static final int space_between = 0x7f09027e;
  public static final int space_evenly = 0x7f09027f;
  public static final int spacer = 0x7f090280;
  public static final int split_action_bar = 0x7f090281;
  public static final int spread = 0x7f090282;
  public static final int spread_inside = 0x7f090283;
  public static final int src_atop = 0x7f090285;
  public static final int src_in = 0x7f090286;
  public static final int src_over = 0x7f090287;
  public static final int start = 0x7f090289;
  public static final int state_aspect_ratio = 0x7f09028a;
  public static final int state_rotate = 0x7f09028b;
  public static final int state_scale = 0x7f09028c;
  public static final int status_bar_latest_event_content = 0x7f09028d;
  public static final int stretch = 0x7f09028e;
  public static final int strokeRipple = 0x7f090290;
  public static final int submenuarrow = 0x7f090291;
  public static final int submit_area = 0x7f090292;
  public static final int surfaceView = 0x7f090294;
  public static final int tabMode = 0x7f090298;
  public static final int tag_key_position = 0x7f09029d;
  public static final int tag_transition_group = 0x7f09029e;
  public static final int tag_unhandled_key_event_manager = 0x7f09029f;
  public static final int tag_unhandled_key_listeners = 0x7f0902a0;
  public static final int text = 0x7f0902a1;
  public static final int text2 = 0x7f0902a2;
  public static final int textSpacerNoButtons = 0x7f0902a3;
  public static final int textSpacerNoTitle = 0x7f0902a4;
  public static final int text_input_password_toggle = 0x7f0902a6;
  public static final int text_view_rotate = 0x7f0902a7;
  public static final int text_view_scale = 0x7f0902a8;
  public static final int textinput_counter = 0x7f0902a9;
  public static final int textinput_error = 0x7f0902aa;
  public static final int textinput_helper_text = 0x7f0902ab;
  public static final int time = 0x7f0902ac;
  public static final int title = 0x7f0902ad;
  public static final int titleDividerNoCustom = 0x7f0902ae;
  public static final int title_scan = 0x7f0902b0;
  public static final int title_template = 0x7f0902b1;
  public static final int toolbar = 0x7f0902b8;
  public static final int toolbar_title = 0x7f0902b9;
  public static final int top = 0x7f0902ba;
  public static final int topPanel = 0x7f0902bb;
  public static final int touch_outside = 0x7f0902bd;
  public static final int transition_current_scene = 0x7f0902be;
  public static final int transition_layout_save = 0x7f0902bf;
  public static final int transition_position = 0x7f0902c0;
  public static final int transition_scene_layoutid_cache = 0x7f0902c1;
  public static final int transition_transform = 0x7f0902c2;
  /**
   * The tv_* fields from here to tv_top_title are blank finals assigned in the static block,
   * tv_prompt excepted. None of those assigned fields is a compile-time constant, so each read
   * goes through this class at run time.
   */
  public static final int tv_album;
  public static final int tv_cancel;
  public static final int tv_close;
  public static final int tv_commit;
  public static final int tv_dialog_content;
  public static final int tv_dialog_title;
  public static final int tv_item_count;
  public static final int tv_item_name;
  public static final int tv_load_more_tips;
  public static final int tv_name;
  public static final int tv_preview;
  /**
   * tv_prompt is the only tv_* field with a literal initializer, 0x7f090376. It alone among them
   * is inlined into callers and usable as a case label.
   */
  public static final int tv_prompt = 0x7f090376;
  public static final int tv_refresh_reload;
  public static final int tv_refresh_tips;
  public static final int tv_toast;
  public static final int tv_top_commit;
  public static final int tv_top_title;
  /**
   * ucrop is a blank final set to 0x7f0903f3, one below the constants ucrop_frame at 0x7f0903f4
   * and ucrop_photobox at 0x7f0903f5.
   */
  public static final int ucrop;
  public static final int ucrop_frame = 0x7f0903f4;
  public static final int ucrop_photobox = 0x7f0903f5;
  public static final int uniform = 0x7f0903f6;
  public static final int unlabeled = 0x7f0903f7;
  public static final int up = 0x7f0903f8;
  public static final int useLogo = 0x7f0903f9;
  public static final int view_offset_helper = 0x7f0903ff;
  public static final int view_overlay = 0x7f090400;
  /**
   * viewfinderView and viewfinder_view differ only in spelling yet are separate fields. Their
   * values are 0x7f090401 and 0x7f090402, the second set in the static block, so the two are not
   * interchangeable.
   */
  public static final int viewfinderView = 0x7f090401;
  public static final int viewfinder_view;
  public static final int visible = 0x7f090403;
  public static final int vp;
  public static final int withText = 0x7f09040a;
  public static final int wrap = 0x7f09040b;
  public static final int wrap_content = 0x7f09040c;
  public static final int wrap_reverse = 0x7f09040d;
  public static final int wrapper_controls = 0x7f09040e;
  public static final int wrapper_reset_rotate = 0x7f09040f;
  public static final int wrapper_rotate_by_angle = 0x7f090410;
  public static final int wrapper_states = 0x7f090411;
  /**
   * zxingview is assigned 0x7f090421 in the static block, the largest value in this class.
   */
  public static final int zxingview;

  // These ids are assigned at class initialization, so they are not compile-time constants
  static {
    // Each assignment here runs once, during class initialization, before another class can read
    // any of these blank finals. The JVM starts that initialization on a read of a field such as
    // decode, but not on a read of a constant variable like action_bar, whose value is already
    // inlined.
    auto_focus = 0x7f090030;
    blockView = 0x7f090037;
    btn_dialog_left = 0x7f09003c;
    btn_dialog_right = 0x7f09003d;
    btn_dialog_single = 0x7f09003e;
    cb_scan_flash = 0x7f09004b;
    cb_select = 0x7f09004c;
    cv_crop_image = 0x7f090065;
    decode = 0x7f090066;
    decode_failed = 0x7f090067;
    decode_succeeded = 0x7f090068;
    et_dialog_content = 0x7f09008c;
    iv_dialog_clear = 0x7f0900ee;
    iv_dialog_divider = 0x7f0900ef;
    iv_dialog_divider_top = 0x7f0900f0;
    iv_dialog_loading = 0x7f0900f1;
    iv_item_album = 0x7f0900fd;
    iv_item_filter = 0x7f0900fe;
    iv_item_photo = 0x7f090100;
    iv_item_status = 0x7f090101;
    iv_refresh_icon = 0x7f090122;
    iv_rotate_left = 0x7f090123;
    iv_rotate_right = 0x7f090124;
    iv_scan_close = 0x7f090126;
    iv_scan_corner = 0x7f090127;
    iv_scan_file = 0x7f090128;
    iv_top_back = 0x7f090135;
    launch_product_query = 0x7f090145;
    layout_dialog_buttons = 0x7f090154;
    layout_dialog_content = 0x7f090155;
    layout_scan = 0x7f090170;
    ll_item_camera = 0x7f0901a1;
    pb_load_more_progress = 0x7f0901e8;
    preview_view = 0x7f0901f1;
    // quit's value, 0x7f09020c, sits one below the constant radio at 0x7f09020d.
    quit = 0x7f09020c;
    rb_status = 0x7f090218;
    restart_preview = 0x7f09021e;
    return_scan_result = 0x7f09021f;
    rv = 0x7f090237;
    tv_album = 0x7f0902d1;
    tv_cancel = 0x7f0902dd;
    tv_close = 0x7f0902e0;
    tv_commit = 0x7f0902e3;
    tv_dialog_content = 0x7f0902f6;
    tv_dialog_title = 0x7f0902f8;
    tv_item_count = 0x7f09031e;
    tv_item_name = 0x7f09031f;
    tv_load_more_tips = 0x7f09032a;
    tv_name = 0x7f090339;
    tv_preview = 0x7f090366;
    tv_refresh_reload = 0x7f090383;
    tv_refresh_tips = 0x7f090384;
    tv_toast = 0x7f0903d6;
    tv_top_commit = 0x7f0903d7;
    tv_top_title = 0x7f0903d8;
    ucrop = 0x7f0903f3;
    viewfinder_view = 0x7f090402;
    vp = 0x7f090404;
    // Removing any assignment in this block, or adding a second one for the same field, is a
    // compile error, because each blank final must be definitely assigned exactly once here.
    zxingview = 0x7f090421;
  }

}
