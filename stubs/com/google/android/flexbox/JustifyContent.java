// Stand-in for flexbox's JustifyContent constants (com.google.android.flexbox, support-library era), written from the app's callers.
package com.google.android.flexbox;

/** Values for how a line's free space is shared along the main axis. */
public interface JustifyContent {
    int FLEX_START = 0;
    int FLEX_END = 1;
    int CENTER = 2;
    int SPACE_BETWEEN = 3;
    int SPACE_AROUND = 4;
    int SPACE_EVENLY = 5;
}
