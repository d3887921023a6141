/*
 * Extends TextView with a vertical mode in which text runs top to bottom in columns that wrap when
 * the available height runs out. onMeasure walks the text once, recording each column's last
 * character index and width in lineEnds and lineWidths. onDraw then replays those break points,
 * drawing CJK characters upright and rotating every other character 90 degrees so it reads along
 * the column. Columns advance left to right, or right to left when rightToLeft is set; with
 * vertical off, both passes defer to TextView.
 */
package com.dalbevik.libs.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    private int[] lineEnds;// 每行尾字符的下标。自动换行模式下使用，此时 vertical 一定是 true

    private float[] lineWidths;// 每行宽度。自动换行模式下使用，此时 vertical 一定是 true

    private int lineCount;// 行数。自动换行模式下使用，此时 vertical 一定是 true

    private boolean vertical = true;// 竖排标志

    private boolean rightToLeft = false;// 竖排时从右到左标志

    public VerticalTextView(Context context) {
        super(context);
    }

    /**
     * Characters outside these blocks are treated as western and laid out rotated; the test is per
     * UTF-16 char, so surrogate halves count as western.
     */
    private static boolean isCjkChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.HANGUL_SYLLABLES
                || ub == Character.UnicodeBlock.HANGUL_JAMO
                || ub == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO
                || ub == Character.UnicodeBlock.HIRAGANA
                || ub == Character.UnicodeBlock.KATAKANA
                || ub == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (vertical) {
            // Nothing is drawn until onMeasure has found at least one column, which also covers
            // empty text.
            if (lineCount == 0) {
                return;
            }
            final TextPaint paint = getPaint();
            paint.setColor(this.getCurrentTextColor());// 动态修改 Color 时需要
            paint.drawableState = this.getDrawableState();

            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            char[] chars = getText().toString().toCharArray();
            canvas.save();
            float x = getPaddingLeft();
            if (rightToLeft) {
                // Right-to-left layout starts at the right edge inside the padding, less the first
                // column's width.
                x = getWidth() - getPaddingRight() - lineWidths[0];
            }
            float y = getPaddingTop();
            int line = 0;
            for (int j=0, i=0; i < chars.length; i++) {
                boolean isWestChar = !isCjkChar(chars[i]);
                int saveCount = canvas.save();
                if (isWestChar) {
                    // Rotation is about the pen point, so a western glyph's baseline lies along
                    // the column.
                    canvas.rotate(90, x, y);
                }
                float x2, y2;
                if (isWestChar) {
                    x2 = x;
                    // Centres a rotated glyph across its column: for a 40px column and fm.bottom -
                    // fm.top of 30px, the baseline moves (40 - 30) / 2 = 5px plus fm.descent from
                    // the pen point.
                    y2 = y - (lineWidths[line] - (fm.bottom - fm.top)) / 2 - fm.descent;
                } else {
                    x2 = x;
                    // Since the ascent is negative, this puts the top of an upright glyph at y.
                    y2 = y - fm.ascent;
                }
                canvas.drawText(chars, j, 1, x2, y2, paint);
                canvas.restoreToCount(saveCount);
                // j counts the characters already drawn. Once it passes the current column's
                // recorded end, the pen moves to the next column and back to the top padding; the
                // bound keeps line inside lineWidths.
                if ((++j) < chars.length && (j > lineEnds[line]) && (line + 1 < lineWidths.length)) {
                    line++;
                    if (rightToLeft) {
                        // Right to left steps by the incoming column's width, left to right by the
                        // finished column's width, each scaled by the line-spacing multiplier plus
                        // the extra.
                        x -= lineWidths[line]
                                * this.getLineSpacingMultiplier()
                                + this.getLineSpacingExtra();
                        y = getPaddingTop();
                    } else {
                        x += lineWidths[line - 1]
                                * this.getLineSpacingMultiplier()
                                + this.getLineSpacingExtra();
                        y = getPaddingTop();
                    }
                } else {
                    // Otherwise the pen moves down by the character's height, which is its advance
                    // width when rotated.
                    y += isWestChar ? paint.measureText(chars, j - 1, 1)
                            : fm.descent - fm.ascent;
                }
            }
            canvas.restore();
        } else
            super.onDraw(canvas);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (vertical) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            float width = getPaddingLeft() + getPaddingRight();
            float height = getPaddingTop() + getPaddingBottom();
            char[] chars = getText().toString().toCharArray();
            final Paint paint = getPaint();
            final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // With an UNSPECIFIED height there is no wrapping limit, so all text stays in one
            // column.
            int maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                    : heightSize;
            maxHeight -= getPaddingBottom();
            float y = getPaddingTop();
            lineCount = 0;
            // There is at most one column per character, so these arrays are large enough.
            lineWidths = new float[chars.length + 1];
            lineEnds = new int[chars.length + 1];
            int line = 0;
            float maxLineHeight = y;
            for (int i = 0; i < chars.length; i++) {
                boolean isWestChar = !isCjkChar(chars[i]);
                float charWidth;
                float charHeight;
                if (isWestChar) {
                    charWidth = fm.descent - fm.ascent;
                    charHeight = paint.measureText(chars, i, 1);
                } else {
                    charWidth = paint.measureText(chars, i, 1);
                    charHeight = fm.descent - fm.ascent;
                }
                // A character that would cross the bottom padding starts a new column, except the
                // first character, which is placed even if taller than the space.
                if ((y + charHeight > maxHeight) && (i > 0)) {
                    if (maxLineHeight < y)
                        maxLineHeight = y;
                    // The column ends at the previous character, and its width is added to the
                    // total before moving on.
                    lineEnds[line] = i - 1;
                    width += lineWidths[line];
                    line++;
                    // The new column starts at the top padding plus the wrapped character's own
                    // height.
                    y = getPaddingTop() + charHeight;
                } else {
                    y += charHeight;
                    if (maxLineHeight < y)
                        maxLineHeight = y;
                }
                // A column is as wide as its widest character.
                if (lineWidths[line] < charWidth)

                    lineWidths[line] = charWidth;

                // The last character closes the final column; height becomes the tallest column,
                // which already includes the top padding, plus the bottom padding.
                if (i == chars.length - 1) {
                    width += lineWidths[line];
                    height = maxLineHeight + getPaddingBottom();
                }
            }
            if (chars.length > 0) {
                lineCount = line + 1;
                lineEnds[line] = chars.length - 1;
            }
            if (lineCount > 1) {
                // 计算行间距影响
                int lineCount = this.lineCount - 1;
                for (int j = 0; j < lineCount; j++) {
                    width += this.lineWidths[j]
                            * (this.getLineSpacingMultiplier() - 1.0F)
                            + this.getLineSpacingExtra();
                }
            }
            // 确定宽高
            switch (heightMode) {
                // Exact specs replace the content size, AT_MOST caps it, and UNSPECIFIED keeps the
                // measured size.
                case MeasureSpec.EXACTLY:
                    height = heightSize;
                    break;
                case MeasureSpec.AT_MOST:
                    height = Math.min(height, heightSize);
                    break;
                case MeasureSpec.UNSPECIFIED:
            }
            switch (widthMode) {
                case MeasureSpec.EXACTLY:
                    width = widthSize;
                    break;
                case MeasureSpec.AT_MOST:
                    width = Math.min(width, widthSize);
                    break;
                case MeasureSpec.UNSPECIFIED:
            }
            // Fractional sizes are truncated by the int cast.
            setMeasuredDimension((int) width, (int) height);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置是否从右至左。仅针对竖排显示有效
     */

    public void setRightToLeft(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
        // Column widths do not depend on direction, so a redraw is enough.
        this.invalidate();
    }

    /**
     * 设置为自动换行方式显示竖排文字
     */

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        // Switching modes changes the measured size, so a new layout pass is requested.
        this.requestLayout();
    }
}
