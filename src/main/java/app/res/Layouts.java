/*
 * Gives library classes the layout resource ids from the app's generated R class under fixed
 * names, so they can inflate the preview, scan, crop and capture screens, the dialogs and their
 * rows, list rows and the toast layout through these constants. Each field is a plain copy of the
 * matching R.layout value, so there is no state and no call order.
 */
package app.res;

import com.dalbevik.patrol.test.R;

/**
 * Contains the layout ids the library classes inflate.
 */
public final class Layouts {
  public static final int activity_pic_preview = R.layout.activity_pic_preview;
  public static final int activity_qr_scan = R.layout.activity_qr_scan;
  public static final int activity_scankit = R.layout.activity_scankit;
  public static final int activity_ucrop = R.layout.activity_ucrop;
  public static final int capture_activity = R.layout.capture_activity;
  public static final int dialog_bottom_option = R.layout.dialog_bottom_option;
  public static final int dialog_bottom_option_item = R.layout.dialog_bottom_option_item;
  public static final int dialog_custom = R.layout.dialog_custom;
  public static final int dialog_loading = R.layout.dialog_loading;
  public static final int dialog_multi_choice = R.layout.dialog_multi_choice;
  public static final int dialog_multi_choice_item = R.layout.dialog_multi_choice_item;
  public static final int elv_group_load_more = R.layout.elv_group_load_more;
  public static final int gv_item_photo = R.layout.gv_item_photo;
  public static final int layout_toast = R.layout.layout_toast;
}
