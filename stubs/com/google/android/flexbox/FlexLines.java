// Stand-in for flexbox (com.google.android.flexbox, support-library era), written from the app's callers: places
// items of known size in lines the way FlexboxLayoutManager and FlexboxLayout lay out their children.
package com.google.android.flexbox;

import java.util.ArrayList;
import java.util.List;

final class FlexLines {

    /** Output: left/top of each item (margin box), and the height of all lines together. */
    final int[] lefts;
    final int[] tops;
    /** Cross size of the line each item is in (for STRETCH). */
    final int[] lineSizes;
    int totalHeight;
    int maxLineWidth;

    /**
     * @param widths  margin-box widths
     * @param heights margin-box heights
     * @param available width to fill; 0 or less means no limit (no wrapping)
     */
    FlexLines(int[] widths, int[] heights, int available, int flexDirection, int flexWrap, int justifyContent,
              int alignItems) {
        int n = widths.length;
        lefts = new int[n];
        tops = new int[n];
        lineSizes = new int[n];
        boolean column = flexDirection == FlexDirection.COLUMN || flexDirection == FlexDirection.COLUMN_REVERSE;
        if (column) {
            // The height is not bounded in a vertical list, so a column never wraps: one item per row.
            int y = 0;
            for (int k = 0; k < n; k++) {
                int i = flexDirection == FlexDirection.COLUMN_REVERSE ? n - 1 - k : k;
                int free = available > 0 ? available - widths[i] : 0;
                lefts[i] = crossOffset(alignItems, free);
                tops[i] = y;
                lineSizes[i] = available > 0 ? available : widths[i];
                y += heights[i];
                maxLineWidth = Math.max(maxLineWidth, widths[i]);
            }
            totalHeight = y;
            return;
        }
        // Break the items into lines.
        List<int[]> lines = new ArrayList<>(); // {first, endExclusive, width, height}
        int start = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < n; i++) {
            boolean wrap = flexWrap != FlexWrap.NOWRAP && available > 0;
            if (wrap && i > start && lineWidth + widths[i] > available) {
                lines.add(new int[]{start, i, lineWidth, lineHeight});
                start = i;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += widths[i];
            lineHeight = Math.max(lineHeight, heights[i]);
        }
        if (n > start) {
            lines.add(new int[]{start, n, lineWidth, lineHeight});
        }
        if (flexWrap == FlexWrap.WRAP_REVERSE) {
            java.util.Collections.reverse(lines);
        }
        int y = 0;
        for (int[] line : lines) {
            int count = line[1] - line[0];
            int free = available > 0 ? Math.max(0, available - line[2]) : 0;
            float x;
            float gap = 0;
            switch (justifyContent) {
                case JustifyContent.FLEX_END:
                    x = free;
                    break;
                case JustifyContent.CENTER:
                    x = free / 2f;
                    break;
                case JustifyContent.SPACE_BETWEEN:
                    x = 0;
                    gap = count > 1 ? free / (float) (count - 1) : 0;
                    break;
                case JustifyContent.SPACE_AROUND:
                    gap = free / (float) count;
                    x = gap / 2f;
                    break;
                case JustifyContent.SPACE_EVENLY:
                    gap = free / (float) (count + 1);
                    x = gap;
                    break;
                default:
                    x = 0;
                    break;
            }
            for (int k = 0; k < count; k++) {
                int i = line[0] + k;
                int left = Math.round(x);
                if (flexDirection == FlexDirection.ROW_REVERSE) {
                    // Mirrored: the first item sits at the right end.
                    int width = available > 0 ? available : line[2];
                    left = width - left - widths[i];
                }
                lefts[i] = left;
                tops[i] = y + crossOffset(alignItems, line[3] - heights[i]);
                lineSizes[i] = line[3];
                x += widths[i] + gap;
            }
            y += line[3];
            maxLineWidth = Math.max(maxLineWidth, line[2]);
        }
        totalHeight = y;
    }

    private static int crossOffset(int alignItems, int free) {
        switch (alignItems) {
            case AlignItems.FLEX_END:
                return free;
            case AlignItems.CENTER:
                return free / 2;
            default:
                return 0;
        }
    }
}
