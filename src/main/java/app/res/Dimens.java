package app.res;

import com.dalbevik.patrol.test.R;

/**
 * Contains the colour ids the library classes read (divider lines, disabled text).
 */
public final class Dimens {
  public static final int divider = R.color.divider;
  public static final int text_enable = R.color.text_enable;
}
