package com.dalbevik.libs.dialog;

import android.widget.TextView;

/**
 * Fills a choice row's text view from its item (text, icons), in place of a text converter.
 */
public interface DialogItemBinder<T> {
    void bindItem(TextView textView, T item);
}
