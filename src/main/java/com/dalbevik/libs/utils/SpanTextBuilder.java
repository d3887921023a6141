/*
 * SpannableStringBuilder whose chainable methods each apply one span across the whole text as it
 * stands when called: a color, an absolute size given in dp, or a typeface style. The remaining
 * names are aliases of withColor and withSize.
 */
package com.dalbevik.libs.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class SpanTextBuilder extends SpannableStringBuilder {

    public SpanTextBuilder(String text) {
        super(text);
    }

    public SpanTextBuilder withColor(int color){
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        // Spans from 0 to the current length with exclusive ends, so text appended later is not
        // colored.
        setSpan(colorSpan, 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpanTextBuilder withSize(int size){
        // size is in dp and is converted to pixels first, because AbsoluteSizeSpan(int) takes
        // pixels.
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(ImageUtils.dpToPx(size));
        setSpan(absoluteSizeSpan, 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public SpanTextBuilder colorize(int color) {
        return withColor(color);
    }

    public SpanTextBuilder color(int color) {
        return withColor(color);
    }

    public SpanTextBuilder setTextColor(int color) {
        return withColor(color);
    }

    public SpanTextBuilder size(int size) {
        return withSize(size);
    }

    public SpanTextBuilder setTextSize(int size) {
        return withSize(size);
    }

    /**
     * style is a Typeface style constant such as Typeface.BOLD.
     */
    public SpanTextBuilder withStyle(int style) {
        StyleSpan styleSpan = new StyleSpan(style);
        setSpan(styleSpan, 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
