package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.SiteLogInfo;

/**
 * Each row is keyed to the signed-in user, org and member read from SharedPrefs, so rows from
 * another account never count for this one.
 */
public class SiteLogDao2 {
  public static synchronized long insertSiteLog(SiteLogInfo info, int eventType) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("user_id", SharedPrefs.getLong("user_id"));
    values.put("org_id", SharedPrefs.getLong("user_org_id"));
    values.put("member_id", SharedPrefs.getLong("user_member_id"));
    values.put("type", eventType);
    values.put("site_id", info.site_id);
    values.put("patrol_stamp", info.patrol_stamp);
    values.put("patrol_way", info.way);
    values.put("remark", "");
    return ds.insert("site_patrol_time", null, values);
  }

  /**
   * Counts this account's log rows for the site whose patrol_stamp falls within the last 300
   * seconds; the event type is not part of the filter.
   */
  private static synchronized int countRecentPatrols(long siteId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    // patrols within the last five minutes
    long before = (System.currentTimeMillis() - 300000L) / 1000;
    String[] args = {
        SharedPrefs.getLong("user_id") + "",
        SharedPrefs.getLong("user_org_id") + "", SharedPrefs.getLong("user_member_id") + "",
        siteId + "", before + ""
    };
    Cursor cursor = ds.rawQuery(
        "select * from site_patrol_time where user_id=?"
            + " and org_id=? and member_id=? and site_id=? and patrol_stamp>?",
        args
    );
    int count = cursor.getCount();
    cursor.close();
    return count;
  }

  /**
   * A third patrol of the same site inside five minutes is refused once two rows already exist;
   * eventType does not change the outcome.
   */
  public static synchronized boolean isPatrolLimited(long siteId, int eventType) {
    return countRecentPatrols(siteId) >= 2;
  }

  public static synchronized void deleteSiteLogsBefore(long beforeStamp) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();

    // The caller passes milliseconds; rows are compared in seconds.
    beforeStamp = beforeStamp / 1000;
    ds.delete("site_patrol_time", "patrol_stamp<?", new String[] { beforeStamp + "" });
  }

  /**
   * Newest patrol_stamp (seconds) among this account's rows, or 0 when there is none.
   */
  public static synchronized long getLastPatrolStamp() {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    String[] args = {
        SharedPrefs.getLong("user_id") + "",
        SharedPrefs.getLong("user_org_id") + "", SharedPrefs.getLong("user_member_id") + ""
    };
    Cursor cursor = ds.rawQuery(
        "select max(patrol_stamp) from site_patrol_time where user_id=? and org_id=? and member_id=?",
        args
    );
    long stamp = cursor.moveToNext() ? cursor.getLong(0) : 0;
    cursor.close();
    return stamp;
  }
}
