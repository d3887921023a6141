/*
 * Caches task list entries in the task_list table, each row holding filter columns plus the full
 * TaskInfo as JSON in detail, with a page column that syncTaskList writes. syncTaskList makes the
 * rows for one day and page match a given list inside a transaction; the query methods read rows
 * back scoped by org, member and day, taking process from its column and adjusting it with
 * current_task_id and the current time. Stamps are epoch seconds, and a day spans date to
 * date+86399.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.TaskInfo;

import java.util.ArrayList;

// table task_list
public class TaskListDao {
  /**
   * Upsert by task_id as in syncTaskList, but page is not written: an update keeps the row's page
   * and an insert leaves it to the column default.
   */
  public static synchronized void saveTaskList(long orgId, TaskInfo taskInfo) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();

    ContentValues values = new ContentValues();
    values.put("org_id", orgId);
    values.put("task_id", taskInfo.task_id);
    values.put("type", taskInfo.type);
    values.put("process", taskInfo.process);
    values.put("patrol_member_id", taskInfo.patrol_member_id);
    values.put("prescribed_start_stamp", taskInfo.prescribed_start_stamp);
    values.put("prescribed_end_stamp", taskInfo.prescribed_end_stamp);
    values.put("detail", SafeJsonObject.toJsonString(taskInfo));

    Cursor cursor = ds.rawQuery("select * from task_list where task_id=?", new String[] { taskInfo.task_id + ""});
    if (cursor.moveToNext()) {
      ds.update("task_list", values, "task_id=?",
          new String[] { taskInfo.task_id + ""});
    }
    else {
      ds.insert("task_list", null, values);
    }

    cursor.close();
  }

  public static synchronized void markTaskListFinished(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("process", 4);
    ds.update("task_list", values, "task_id=?", new String[] { taskId + ""});
  }

  /**
   * Returns ids in the signed-in org whose end stamp is strictly before startStamp, or an empty
   * list when none match.
   */
  static ArrayList<Long> findTaskIdsBefore(long startStamp) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    // distinct把重复多余记录去掉
    Cursor cursor = ds.rawQuery("select DISTINCT task_id from task_list "
            + "where org_id=? and prescribed_end_stamp<?",
        new String[] { SharedPrefs.getLong("user_org_id") + "", startStamp + "" });
    ArrayList<Long> ids = new ArrayList<>();
    while (cursor.moveToNext()) {
      ids.add(cursor.getLong(cursor.getColumnIndex("task_id")));
    }
    cursor.close();
    return ids;
  }

  public static synchronized void markTaskPending(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("process", 1);
    // The process=0 condition moves only rows still at 0 to 1; rows at 1 or 4 are left unchanged.
    ds.update("task_list", values, "task_id=? and process=0", new String[] { taskId + ""});
  }

  public static synchronized boolean hasTasksOnDate(long date, int pageType) {
    long memberId = SharedPrefs.getLong("user_member_id");
    String sql = "select * from task_list where org_id=? and page=?";
    // Non-dispatch roles see only the signed-in member's tasks; dispatch roles see every member in
    // the org.
    if (!PatrolUtils.isDispatchRole()) {
      sql += " and patrol_member_id=" + memberId;
    }
    // Example: date=86400 checks start stamps 86400 through 172799 inclusive; only existence is
    // tested, by the first moveToNext.
    sql += " and prescribed_start_stamp between ? and ?";

    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery(sql, new String[] {
        SharedPrefs.getLong("user_org_id") + "", pageType + "", date + "", date + 24*60*60 - 1 + ""
    });

    boolean flag = cursor.moveToNext();
    cursor.close();
    return flag;
  }

  public static synchronized ArrayList<TaskInfo> getTodayTaskList() {
    long memberId = SharedPrefs.getLong("user_member_id");
    long currentTaskId = SharedPrefs.getLong("current_task_id");
    long ptime = System.currentTimeMillis()/1000;

    // Same filter and order as TaskDao.getTodayTasks, but on task_list and without the type
    // condition, so the current task comes first when it qualifies.
    String sql = "SELECT * FROM task_list"
        + " WHERE patrol_member_id=? AND (process=0 OR process=1)"
        + " AND prescribed_start_stamp<? AND (prescribed_end_stamp BETWEEN ? AND ?)"
        + " ORDER BY task_id<>?,process DESC,prescribed_start_stamp";

    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery(sql, new String[] {
        memberId + "", (PatrolUtils.getTimeoutSeconds() + ptime) + "",
        ptime + "", (ptime + 24*60*60 - 1) + "", currentTaskId + ""});

    ArrayList<TaskInfo> res = new ArrayList<>();
    while (cursor.moveToNext()) {
      String detail = cursor.getString(cursor.getColumnIndex("detail"));
      TaskInfo taskInfo = SafeJsonObject.parseObject(detail, TaskInfo.class);
      taskInfo.process = cursor.getInt(cursor.getColumnIndex("process"));
      taskInfo.site_logs = SiteLogDao.loadTaskSiteLogs(ds, taskInfo);
      // The promotion to 1 applies to the returned object only; the stored row stays at 0.
      if (taskInfo.process == 0 && currentTaskId == taskInfo.task_id) {
        taskInfo.process = 1;
      }

      if (taskInfo.process == 4) {
        continue;
      }

      res.add(taskInfo);
    }
    cursor.close();

    return res;
  }

  public static synchronized void syncTaskList(long date, int pageType, ArrayList<TaskInfo> list) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();

    try {
      ds.beginTransaction();
      // Ids already stored for this day and page; each one still in the list is removed below, so
      // those left are the rows to delete.
      ArrayList<Long> ids = findTaskIdsOnDate(ds, date, pageType);
      for (TaskInfo taskInfo : list) {
        // Boxing to Long selects remove(Object), so the id is removed by value rather than taken
        // as an index.
        ids.remove(Long.valueOf(taskInfo.task_id));

        Cursor cursor = ds.rawQuery("select * from task_list where task_id=?",
            new String[] { taskInfo.task_id + ""});
        ContentValues values = new ContentValues();
        // org_id comes from SharedPrefs, not a parameter, and page is set so page-filtered queries
        // find the row.
        values.put("org_id", SharedPrefs.getLong("user_org_id"));
        values.put("task_id", taskInfo.task_id);
        values.put("type", taskInfo.type);
        values.put("process", taskInfo.process);
        values.put("patrol_member_id", taskInfo.patrol_member_id);
        values.put("prescribed_start_stamp", taskInfo.prescribed_start_stamp);
        values.put("prescribed_end_stamp", taskInfo.prescribed_end_stamp);
        values.put("detail", SafeJsonObject.toJsonString(taskInfo));
        values.put("page", pageType);
        if (cursor.moveToNext()) {
          ds.update("task_list", values, "task_id=?",
              new String[] { taskInfo.task_id + ""});
        }
        else {
          ds.insert("task_list", null, values);
        }

        cursor.close();
      }

      // tasks no longer returned for this date and page are removed
      for (long taskId : ids) {
        ds.delete("task_list", "task_id=?", new String[]{taskId + ""});
      }
      // Success is marked only after every upsert and delete, so an exception skips it and
      // endTransaction rolls the whole sync back.
      ds.setTransactionSuccessful();
    }
    catch (Exception e) {
      // The exception is printed and not rethrown, so callers get no signal that the sync was
      // rolled back.
      e.printStackTrace();
    }
    finally {
      ds.endTransaction();
    }
  }

  private static ArrayList<Long> findTaskIdsOnDate(SQLiteDatabase ds, long date, int pageType) {
    // distinct把重复多余记录去掉
    Cursor cursor = ds.rawQuery("select DISTINCT task_id from task_list where org_id=?"
            + " and (prescribed_start_stamp between ? and ?) and page=?",
        new String[] { SharedPrefs.getLong("user_org_id") + "",
            date + "", date + 24*60*60 - 1 + "", pageType + "" });

    ArrayList<Long> ids = new ArrayList<>();
    while (cursor.moveToNext()) {
      ids.add(cursor.getLong(cursor.getColumnIndex("task_id")));
    }
    cursor.close();
    return ids;
  }

  public static synchronized int deleteTaskListItem(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    return ds.delete("task_list", "task_id=?", new String[] { taskId + ""});
  }

  /**
   * Runs the getTodayTaskList query and returns the first row not at 4 after promoting the current
   * task's 0 to 1, or null when none qualify.
   */
  public static synchronized TaskInfo getFirstPendingTask() {
    long memberId = SharedPrefs.getLong("user_member_id");
    long currentTaskId = SharedPrefs.getLong("current_task_id");
    long ptime = System.currentTimeMillis()/1000;

    String sql = "SELECT * FROM task_list"
        + " WHERE patrol_member_id=? AND (process=0 OR process=1)"
        + " AND prescribed_start_stamp<? AND (prescribed_end_stamp BETWEEN ? AND ?)"
        + " ORDER BY task_id<>?,process DESC,prescribed_start_stamp";

    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery(sql, new String[] {
        memberId + "", (PatrolUtils.getTimeoutSeconds() + ptime) + "",
        ptime + "", (ptime + 24*60*60 - 1) + "", currentTaskId + ""});

    while (cursor.moveToNext()) {
      String detail = cursor.getString(cursor.getColumnIndex("detail"));
      TaskInfo taskInfo = SafeJsonObject.parseObject(detail, TaskInfo.class);
      taskInfo.process = cursor.getInt(cursor.getColumnIndex("process"));
      taskInfo.site_logs = SiteLogDao.loadTaskSiteLogs(ds, taskInfo);
      if (taskInfo.process == 0 && currentTaskId == taskInfo.task_id) {
        taskInfo.process = 1;
      }

      if (taskInfo.process == 4) {
        continue;
      }

      // The cursor is closed before this early return, since the close after the loop is skipped.
      cursor.close();
      return taskInfo;
    }
    cursor.close();

    return null;
  }

  public static synchronized ArrayList<TaskInfo> getTasksByPage(long date, int pageType) {
    long memberId = SharedPrefs.getLong("user_member_id");
    long currentTaskId = SharedPrefs.getLong("current_task_id");

    // page<? matches pages below pageType, not equal to it, unlike hasTasksOnDate.
    String sql = "SELECT * from task_list where org_id=? and page<?";
    if (!PatrolUtils.isDispatchRole()) {
      sql += " and patrol_member_id=" + memberId;
    }
    long currentTime = System.currentTimeMillis()/1000;
    // Orders process 1, then 0, then the rest; within each, the signed-in member's tasks first,
    // then tasks not yet ended (prescribed_end_stamp<? is 0 for them), then the current task, then
    // earliest start.
    sql += " and prescribed_start_stamp between ? and ?"
        + " order by (CASE process WHEN 1 THEN 1 WHEN 0 THEN 2 ELSE 3 END)"
        + ",patrol_member_id<>?,prescribed_end_stamp<?,task_id<>?,prescribed_start_stamp";

    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery(sql, new String[] {
        SharedPrefs.getLong("user_org_id") + "", pageType + "",
        date + "", (date + 24*60*60 - 1) + "", memberId + "",
        currentTime + "", currentTaskId + ""});
    ArrayList<TaskInfo> res = new ArrayList<>();
    while (cursor.moveToNext()) {
      String detail = cursor.getString(cursor.getColumnIndex("detail"));
      TaskInfo taskInfo = SafeJsonObject.parseObject(detail, TaskInfo.class);

      taskInfo.process = cursor.getInt(cursor.getColumnIndex("process"));

      // Other members' tasks keep the stored process and get no site logs.
      if (memberId != taskInfo.patrol_member_id) {
        res.add(taskInfo);
      }
      else {
        taskInfo.site_logs = SiteLogDao.loadTaskSiteLogs(ds, taskInfo);
        // Same adjustment as TaskDao.getTaskWithStatus: ended tasks at 1, or at 0 with patrol
        // records, become 4; the unended current task at 0 becomes 1.
        if (taskInfo.prescribed_end_stamp < currentTime) {
          if (taskInfo.process == 0) {
            if (SitePatrolDao.hasPatrolRecords(taskInfo.task_id)) {
              taskInfo.process = 4;
            }
          }
          else if (taskInfo.process == 1) {
            taskInfo.process = 4;
          }
        }
        else {
          if (taskInfo.process == 0 && currentTaskId == taskInfo.task_id) {
            taskInfo.process = 1;
          }
        }

        // the running current task goes first
        if (currentTaskId == taskInfo.task_id && taskInfo.process == 1) {
          res.add(0, taskInfo);
        }
        else {
          res.add(taskInfo);
        }
      }
    }

    cursor.close();
    return res;
  }

  public static ArrayList<TaskInfo> getTasks() {
    // Same result as getTodayTaskList; synchronization comes from that call.
    return getTodayTaskList();
  }
}
