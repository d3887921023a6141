// Stand-in for flexbox's FlexDirection constants (com.google.android.flexbox, support-library era), written from the app's callers.
package com.google.android.flexbox;

/** Values for the main axis of a flex container. */
public interface FlexDirection {
    int ROW = 0;
    int ROW_REVERSE = 1;
    int COLUMN = 2;
    int COLUMN_REVERSE = 3;
}
