/*
 * Caches patrol records in "site_patrol". Each row holds the user, org and member ids from
 * SharedPrefs, task and site ids, a type and patrol_stamp as columns, plus the whole SiteLogInfo
 * as JSON in detail. A task_id of 0 marks a record tied to no task; the detach methods move a
 * task's records there after dropping those with patrol_stamp 0. Most reads filter on the
 * signed-in user id, and type 1 and type 5 records are read by separate queries.
 * SiteLogDao.loadTaskSiteLogs calls getUnfinishedPatrol to overlay cached work.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.SiteLogInfo;

import java.util.ArrayList;

public class SitePatrolDao {
    // 添加巡检记录，属于任务时先删除该任务中同一巡检点的旧记录
    public synchronized static long insertPatrolRecord(SiteLogInfo siteLog, int taskType) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();

        // Only a record in a task replaces an older one for the same site, and it does so for any
        // user; records with task_id 0 accumulate. Returns the row id, or -1 if the insert fails.
        if (siteLog.task_id != 0) {
            db.delete("site_patrol", "task_id=? and site_id=?", new String[]{siteLog.task_id + "", siteLog.site_id + ""});
        }

        values.put("user_id", SharedPrefs.getLong("user_id"));
        values.put("org_id", SharedPrefs.getLong("user_org_id"));
        values.put("member_id", SharedPrefs.getLong("user_member_id"));
        values.put("task_id", siteLog.task_id);
        values.put("site_id", siteLog.site_id);
        values.put("type", taskType);
        values.put("patrol_stamp", siteLog.patrol_stamp);
        values.put("detail", SafeJsonObject.toJsonString(siteLog));

        long id = db.insert("site_patrol", null, values);

        return id;
    }

    public synchronized static boolean hasPatrolRecords(long task_id){
        boolean hasPatrol = false;

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from site_patrol where task_id=? and user_id=?", new String[]{task_id + "", SharedPrefs.getLong("user_id") + ""});
        if (cursor.moveToNext()){
            hasPatrol = true;
        }
        cursor.close();

        return hasPatrol;
    }

    /**
     * Before reading, deletes this task's records of every other user id, so this lookup also
     * writes. It returns the current user's record for the site whatever its patrol_stamp, or
     * null.
     */
    public synchronized static SiteLogInfo getUnfinishedPatrol(long task_id, long site_id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SiteLogInfo siteLog = null;
        long userId = SharedPrefs.getLong("user_id");
        db.delete("site_patrol","task_id=? and user_id<>?",new String[]{task_id + "",userId + ""});
        Cursor cursor = db.rawQuery("select detail from site_patrol where task_id=? and site_id=? and user_id=?", new String[]{task_id + "", site_id + "",userId + ""});
        if (cursor.moveToNext()) {
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            siteLog = SafeJsonObject.parseObject(detail, SiteLogInfo.class);
        }
        cursor.close();

        return siteLog;
    }

    public synchronized static ArrayList<SiteLogInfo> getRoutePatrolLogs(){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // group by task_id yields one record per task; which of a task's records supplies detail
        // is not fixed by the query.
        Cursor cursor = db.rawQuery("select detail from site_patrol where user_id=? and task_id<>0 and type=1 group by task_id", new String[]{SharedPrefs.getLong("user_id") + ""});
        ArrayList<SiteLogInfo> list = new ArrayList<>();
        while(cursor.moveToNext()){
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            SiteLogInfo log = SafeJsonObject.parseObject(detail,SiteLogInfo.class);
            list.add(log);
        }
        cursor.close();
        return list;
    }

    public synchronized static ArrayList<SiteLogInfo> getSpotPatrolLogs(){
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Unlike getRoutePatrolLogs, every type 5 record in a task is returned, not one per task.
        Cursor cursor = db.rawQuery("select detail from site_patrol where user_id=? and task_id<>0 and type=5", new String[]{SharedPrefs.getLong("user_id") + ""});
        ArrayList<SiteLogInfo> list = new ArrayList<>();
        while(cursor.moveToNext()){
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            SiteLogInfo log = SafeJsonObject.parseObject(detail,SiteLogInfo.class);
            list.add(log);
        }
        cursor.close();
        return list;
    }

    /**
     * 删除指定巡检点在指定巡检时间的记录
     */
    public synchronized static void deletePatrolBySite(long site_id, long repairStamp) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Matches site and stamp across all tasks and users.
        db.delete("site_patrol", "site_id=? and patrol_stamp=?", new String[]{site_id + "", repairStamp + ""});
    }

    public synchronized static int countPatrolTasks() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        int count = 0;
        // task_id 0 counts as one task: records in tasks 7, 7 and 0 give a count of 2.
        Cursor cursor = db.rawQuery("select DISTINCT task_id from site_patrol where user_id=?", new String[]{SharedPrefs.getLong("user_id") + ""});
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    // 获取所有未分配到任务中的巡更缓存
    public synchronized static ArrayList<SiteLogInfo> getUnassignedRoutePatrols() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ArrayList<SiteLogInfo> siteLogs = new ArrayList<>();

        Cursor cursor = db.rawQuery("select * from site_patrol where user_id=? and task_id=0 and type=1", new String[]{SharedPrefs.getLong("user_id") + ""});
        while (cursor.moveToNext()) {
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            SiteLogInfo siteLog = SafeJsonObject.parseObject(detail, SiteLogInfo.class);
            siteLogs.add(siteLog);
        }

        cursor.close();

        return siteLogs;
    }

    /**
     * Order matters: records with no stamp are deleted first, or the update would move them into
     * task 0 too. The two steps share no transaction.
     */
    public synchronized static void detachPatrolFromTask(long taskId, long siteId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("site_patrol", "task_id=? and site_id=? and patrol_stamp=0", new String[]{taskId + "", siteId + ""});
        ContentValues values = new ContentValues();
        values.put("task_id", 0);
        db.update("site_patrol", values, "task_id=? and site_id=?", new String[]{taskId + "", siteId + ""});
    }

    public synchronized static void deletePatrolsByTask(long taskId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Removes the task's records of every user.
        db.delete("site_patrol", "task_id=?", new String[]{taskId + ""});
    }

    public synchronized static void deletePatrolBySiteInTask(long taskId, long siteId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("site_patrol", "task_id=? and site_id=?", new String[]{taskId + "", siteId + ""});
    }

    /**
     * Same two steps as detachPatrolFromTask, for every site of the task.
     */
    public static synchronized void detachTaskPatrols(long taskId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("site_patrol", "task_id=? and patrol_stamp=0", new String[]{taskId + ""});
        ContentValues values = new ContentValues();
        values.put("task_id", 0);
        db.update("site_patrol", values, "task_id=?", new String[]{taskId + ""});
    }

    /**
     * Matches task, site and patrol_stamp, so a siteLog whose stamp changed since it was stored
     * updates nothing and returns 0. Only detail is rewritten.
     */
    public static synchronized int updatePatrolRecord(SiteLogInfo siteLog) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("detail", SafeJsonObject.toJsonString(siteLog));
        int row = db.update("site_patrol", values, "task_id=? and site_id=? and patrol_stamp=?", new String[]{siteLog.task_id + "", siteLog.site_id + "", siteLog.patrol_stamp + ""});
        return row;
    }

    public static synchronized ArrayList<SiteLogInfo> getAllPatrolLogs() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ArrayList<SiteLogInfo> siteLogs = new ArrayList<>();
        // No filter: returns records of every user, org and task.
        Cursor cursor = db.rawQuery("select * from site_patrol", null);
        while (cursor.moveToNext()) {
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            SiteLogInfo siteLog = SafeJsonObject.parseObject(detail, SiteLogInfo.class);
            siteLogs.add(siteLog);
        }

        cursor.close();

        return siteLogs;
    }

    /**
     * Forwards to deletePatrolsByTask.
     */
    public static void deleteTaskRecords(long taskId) {
        deletePatrolsByTask(taskId);
    }
}
