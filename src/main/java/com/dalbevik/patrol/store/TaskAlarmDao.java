/*
 * Records when an alarm was saved for a task in task_alarm, in epoch seconds, so repeat alarms can
 * be detected and rows a day old purged; every method is synchronized on the class.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TaskAlarmDao {
  public static synchronized long saveAlarm(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    // Deleting first keeps one row per task, so a repeat save refreshes the stamp instead of
    // adding another row.
    ds.delete("task_alarm", "task_id=?", new String[] { taskId + ""});

    ContentValues values = new ContentValues();
    values.put("task_id", taskId);
    values.put("alarm_stamp", System.currentTimeMillis()/1000);
    return ds.insert("task_alarm", null, values);
  }

  public static synchronized boolean hasAlarm(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery("select * from task_alarm where task_id=?", new String[] { taskId + "" });
    boolean flag = cursor.moveToNext();
    cursor.close();
    return flag;
  }

  public static synchronized int deleteExpiredAlarms() {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    long now = System.currentTimeMillis()/1000;
    // The cutoff is now minus 86400: at now=100000, rows stamped 13600 or earlier are removed and
    // their count returned.
    return ds.delete("task_alarm", "alarm_stamp<=?", new String[] { (now-24*60*60) + "" });
  }
}
