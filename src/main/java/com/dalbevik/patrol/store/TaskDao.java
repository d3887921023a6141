/*
 * Stores patrol tasks in the task table as a few filter columns plus the whole TaskInfo serialized
 * as JSON in detail, and rebuilds TaskInfo from that JSON on read. The status readers take process
 * from its column, attach site logs through SiteLogDao, and adjust process for the signed-in
 * member using the SharedPrefs values user_member_id and current_task_id and the current time in
 * seconds. All methods are synchronized on the class.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.PathInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;

import java.util.ArrayList;

// table task
public class TaskDao {
  /**
   * Fills null site_logs, path and path.sites on the caller's own object before serializing, so
   * the stored JSON carries empty lists, and the caller sees these changes too.
   */
  public static synchronized void saveTask(long orgId, TaskInfo taskInfo) {
    if (taskInfo.site_logs == null)
      taskInfo.site_logs = new ArrayList<>();
    if (taskInfo.path == null)
      taskInfo.path = new PathInfo();
    if (taskInfo.path.sites == null)
      taskInfo.path.sites = new ArrayList<>();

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

    // Upsert by task_id: a matching row is updated in place, otherwise one is inserted, so
    // repeated saves do not add rows.
    Cursor cursor = ds.rawQuery("select * from task where task_id=?", new String[] { taskInfo.task_id + ""});
    if (cursor.moveToNext()) {
      ds.update("task", values, "task_id=?",
          new String[] { taskInfo.task_id + ""});
    }
    else {
      ds.insert("task", null, values);
    }

    cursor.close();
  }

  public static synchronized void markTaskFinished(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    ContentValues values = new ContentValues();
    // Only the process column changes; the detail JSON keeps its old process, which is why
    // getTaskWithStatus and getTodayTasks read process from the column.
    values.put("process", 4);
    ds.update("task", values, "task_id=?", new String[] { taskId + ""});
  }

  public static synchronized TaskInfo getTask(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery("select * from task where task_id=?", new String[] { taskId  + "" });
    TaskInfo taskInfo = null;
    if (cursor.moveToNext()) {
      String detail = cursor.getString(cursor.getColumnIndex("detail"));
      // Returns null when no row has this task_id; process here is whatever the JSON held.
      taskInfo = SafeJsonObject.parseObject(detail, TaskInfo.class);
    }
    cursor.close();

    return taskInfo;
  }

  public static synchronized TaskInfo getTaskWithStatus(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery("select * from task where task_id=?", new String[] { taskId  + "" });
    TaskInfo taskInfo = null;
    if (cursor.moveToNext()) {
      String detail = cursor.getString(cursor.getColumnIndex("detail"));
      taskInfo = SafeJsonObject.parseObject(detail, TaskInfo.class);
      taskInfo.process = cursor.getInt(cursor.getColumnIndex("process"));

      taskInfo.site_logs = SiteLogDao.loadTaskSiteLogs(ds, taskInfo);
      // Adjusts only tasks assigned to the signed-in member. Past the end stamp, 0 becomes 4 if
      // SitePatrolDao has patrol records and 1 always becomes 4; before it, 0 becomes 1 for the
      // current task. Example: end=1000, now=1200, process 0 with records gives 4.
      if (SharedPrefs.getLong("user_member_id") == taskInfo.patrol_member_id) {
        if (taskInfo.prescribed_end_stamp < System.currentTimeMillis()/1000) {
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
          if (taskInfo.process == 0 && SharedPrefs.getLong("current_task_id") == taskInfo.task_id) {
            taskInfo.process = 1;
          }
        }
      }
    }
    cursor.close();

    return taskInfo;
  }

  public static synchronized int deleteTask(long taskId) {
    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    return ds.delete("task", "task_id=?", new String[] { taskId + ""});
  }

  public static synchronized ArrayList<TaskInfo> getTodayTasks() {
    long memberId = SharedPrefs.getLong("user_member_id");
    long currentTaskId = SharedPrefs.getLong("current_task_id");
    long ptime = System.currentTimeMillis() / 1000;

    // Selects the member's type 1 tasks at process 0 or 1 that start before now plus the timeout
    // and end between now and now+86399. task_id<>? is 0 for the current task, so it sorts first,
    // then process 1 before 0, then earliest start.
    String sql = "SELECT * FROM task WHERE patrol_member_id=? AND (process=0 OR process=1) AND type=1"
        + " AND prescribed_start_stamp<? AND (prescribed_end_stamp BETWEEN ? AND ?)"
        + " ORDER BY task_id<>?,process DESC,prescribed_start_stamp";

    SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();
    Cursor cursor = ds.rawQuery(sql, new String[] {
        memberId + "", (PatrolUtils.getTimeoutSeconds() + ptime) + "",
        ptime + "", (ptime + 24 * 60 * 60 - 1) + "", currentTaskId + ""});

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
}
