/*
 * Drops every table listed in sqlite_master, in name order, except sqlite_sequence and
 * android_metadata, which SQLite and Android maintain themselves.
 */
package com.dalbevik.libs.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbUtils {

    public static void dropAllTables(SQLiteDatabase db) {
        Log.i("result", "删除数据表");
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' order by name", null);
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(cursor.getColumnIndex("name"));
            if("sqlite_sequence".equals(tableName)) continue;
            if("android_metadata".equals(tableName)) continue;
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        cursor.close();
    }

}
