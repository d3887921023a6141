// Stand-in for flexbox's FlexWrap constants (com.google.android.flexbox, support-library era), written from the app's callers.
package com.google.android.flexbox;

/** Values for whether flex items wrap onto more lines. */
public interface FlexWrap {
    int NOWRAP = 0;
    int WRAP = 1;
    int WRAP_REVERSE = 2;
}
