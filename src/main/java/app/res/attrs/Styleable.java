package app.res.attrs;

import com.dalbevik.patrol.test.R;

/**
 * Contains the styleable attribute arrays and indexes the library views read.
 */
public final class Styleable {
  public static final int[] StickyExpandListViewLayout = R.styleable.StickyExpandListViewLayout;
  public static final int StickyExpandListViewLayout_clickable = R.styleable.StickyExpandListViewLayout_clickable;
  public static final int StickyExpandListViewLayout_enable = R.styleable.StickyExpandListViewLayout_enable;
}
