// Stand-in for DrawView's DrawingCapture (com.byox.drawview.enums), written from the app's callers: the form
// DrawView.createCapture returns the drawing in.
package com.byox.drawview.enums;

public enum DrawingCapture {
    /** An android.graphics.Bitmap, followed by its file extension. */
    BITMAP
}
