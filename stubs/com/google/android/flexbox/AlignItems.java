// Stand-in for flexbox's AlignItems constants (com.google.android.flexbox, support-library era), written from the app's callers.
package com.google.android.flexbox;

/** Values for where items sit across a line. */
public interface AlignItems {
    int FLEX_START = 0;
    int FLEX_END = 1;
    int CENTER = 2;
    int BASELINE = 3;
    int STRETCH = 4;
}
