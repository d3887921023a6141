// Stand-in for HMS Scan Kit's HmsScan (com.huawei.hms.ml.scan), written from the app's callers: one decoded code.
package com.huawei.hms.ml.scan;

public class HmsScan {

    /** Every code type (the value RemoteView.Builder.setFormat takes for "all"). */
    public static final int ALL_SCAN_TYPE = 0;

    private final String originalValue;
    private final String formatName;

    public HmsScan(String originalValue, String formatName) {
        this.originalValue = originalValue;
        this.formatName = formatName;
    }

    /** The text the code holds. */
    public String getOriginalValue() {
        return originalValue;
    }

    /** The code type, e.g. QR_CODE. */
    public String getFormatName() {
        return formatName;
    }
}
