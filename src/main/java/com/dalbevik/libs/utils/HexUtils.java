package com.dalbevik.libs.utils;

/**
 * Bytes to upper-case hex text (two characters per byte, in byte order), and number parsers for
 * text typed by the user or read from the server. The parsers read decimal digits and give 0 for
 * text that is no number.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * e.g. {0x04, 0xA2, 0x1F} gives "04A21F". An NFC tag id read this way is the serial number
     * printed on the tag and stored on the server.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static long toLong(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Reads the organization id of an invite link. The link carries it in decimal, as
     * OrgShareActivity writes it, so it is read back as decimal.
     */
    public static long hexToLong(String text) {
        return toLong(text);
    }

    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String text) {
        return toInt(text);
    }

    public static int parseCount(String text) {
        return toInt(text);
    }
}
