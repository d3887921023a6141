package com.dalbevik.libs.dialog;

/**
 * Confirm-button callback of a dialog; return true to let the dialog close.
 */
public interface OnConfirmListener<T> {
    boolean onConfirm(T dialog);
}
