// Stand-in for DrawView's BackgroundType (com.byox.drawview.enums), written from the app's callers: what the source
// given to DrawView.setBackgroundImage is.
package com.byox.drawview.enums;

public enum BackgroundType {
    /** A java.io.File holding an image. */
    FILE
}
