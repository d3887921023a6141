/*
 * Static wrapper over one private SharedPreferences file named "config". init must run first,
 * since every method uses the prefs field it sets. Writes skip empty keys, replace any old value
 * and commit synchronously. Most reads return the caller's default when the read throws, for
 * example when the key holds another type.
 */
package com.dalbevik.libs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class SharedPrefs {

    /**
     * Set by init; while it is null, writes and get(key) throw, and the other reads fall back to
     * their defaults.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        // Remove and put share one editor and one commit, so the key ends up holding only the new
        // value; null is written as an empty string.
        editor.remove(key);
        if (value == null) {
            editor.putString(key, "");
        } else {
            editor.putString(key, value);
        }
        // commit writes before returning, so the value is stored once putString returns, at the
        // cost of blocking the calling thread.
        editor.commit();
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        try {
            // Any exception, such as ClassCastException when the key was stored as another type,
            // is printed and the default is returned.
            return prefs.getString(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static void putInt(String key, int value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.putInt(key, value);
        editor.commit();
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    public static long getLong(String key, long defValue) {
        try {
            return prefs.getLong(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Reads a number stored with putLong or putInt (ids such as user_org_id).
     */
    public static long get(String key) {
        try {
            // Tries long first; a key written by putInt makes getLong throw ClassCastException, so
            // a stored int 7 is reread through getInt and returned as 7L. Other exceptions are not
            // caught here.
            return prefs.getLong(key, 0);
        } catch (ClassCastException e) {
            return getInt(key);
        }
    }

    /**
     * The put overloads pick putInt or putLong by the argument's static type, which decides which
     * getter can read the value back.
     */
    public static void put(String key, int value) {
        putInt(key, value);
    }

    public static void put(String key, long value) {
        putLong(key, value);
    }

    public static void putLong(String key, long value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.putLong(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            return prefs.getBoolean(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Unlike the put methods, this makes no empty-key check.
     */
    public static void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.commit();
    }

    public static boolean clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // Returns commit's result: true when the emptied file was written.
        return editor.commit();
    }
}
