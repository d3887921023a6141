package app.lib.res;

import com.dalbevik.patrol.test.R;

/**
 * Contains the style ids the library classes use.
 */
public final class Styles {
  public static final int dialog_style = R.style.dialog_style;
}
