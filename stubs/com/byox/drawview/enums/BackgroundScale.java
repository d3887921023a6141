// Stand-in for DrawView's BackgroundScale (com.byox.drawview.enums), written from the app's callers: how a DrawView
// fits its background image to its size.
package com.byox.drawview.enums;

public enum BackgroundScale {
    /** Scaled to cover the whole view, centred, the overflow cut off. */
    CENTER_CROP
}
