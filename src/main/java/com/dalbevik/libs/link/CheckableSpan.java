package com.dalbevik.libs.link;

/**
 * A span that can be shown checked or unchecked.
 */
public interface CheckableSpan {
    void setChecked(boolean checked);
}
