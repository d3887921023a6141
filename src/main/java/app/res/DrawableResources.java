package app.res;

/**
 * Contains definitions for the launcher icon and scan line image resources
 */
public final class DrawableResources {
  /**
   * ic_launcher is blank and set in the static block, so it is not a constant expression and
   * cannot be used as a case label.
   */
  public static final int ic_launcher;
  /**
   * The type byte 0x0e is shared by all three fields in this class. The entries run 0 to 2 with no
   * gaps.
   */
  public static final int qrcode_default_grid_scan_line = 0x7f0e0001;
  public static final int qrcode_default_scan_line = 0x7f0e0002;

  static {
    // Entry 0 of type 0x0e is ic_launcher's only assignment, made once at class initialization.
    ic_launcher = 0x7f0e0000;
  }

}
