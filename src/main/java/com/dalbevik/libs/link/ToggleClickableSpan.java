/*
 * Makes a clickable span whose text and background colors come from one of two sets, chosen by a
 * checked flag that callers set through CheckableSpan. A click reaches the subclass's onSpanClick
 * only while the widget is attached to a window.
 */
package com.dalbevik.libs.link;

import android.support.annotation.ColorInt;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

abstract public class ToggleClickableSpan extends ClickableSpan implements CheckableSpan {

    @ColorInt
    private int normalTextColor;
    @ColorInt
    private int checkedTextColor;
    @ColorInt
    private int normalBgColor;
    @ColorInt
    private int checkedBgColor;

    /**
     * Read only in updateDrawState, so a change appears only when the text is next drawn.
     */
    private boolean checked;
    private boolean underlined = false;

    public ToggleClickableSpan(@ColorInt int normalTaxtColor, @ColorInt int checkTextColor,
                               @ColorInt int normalBgColor, @ColorInt int checkedBgColor) {
        this.normalTextColor = normalTaxtColor;
        this.checkedTextColor = checkTextColor;
        this.normalBgColor = normalBgColor;
        this.checkedBgColor = checkedBgColor;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(View widget) {
        // Clicks on a widget that is detached from its window are dropped.
        if (ViewCompat.isAttachedToWindow(widget)) {
            onSpanClick(widget);
        }
    }

    abstract public void onSpanClick(View widget);

    @Override
    public void updateDrawState(TextPaint ds) {
        // Display differently whether the text is checked or unchecked.
        int color = checked ? checkedTextColor : normalTextColor;
        ds.setColor(color);
        // bgColor is a public TextPaint field that is painted behind the span's text.
        ds.bgColor = checked ? checkedBgColor : normalBgColor;
        // Always false, so the span draws without the underline that ClickableSpan would otherwise
        // add.
        ds.setUnderlineText(underlined);
    }
}
