/*
 * Persists a task's per-site logs in "site_log" and a ledger of patrol events in
 * "site_patrol_time". saveTaskSiteLogs rebuilds a task's rows from a TaskInfo. For type 1 it
 * merges existing logs into the task's path; for type 5 it builds named placeholders.
 * loadTaskSiteLogs reads the rows back in site_index order, overlays cached patrols from
 * SitePatrolDao and derives the task's progress fields. The ledger methods record events per
 * account and count recent ones per site.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.auth.PatrolUtils;
import com.dalbevik.patrol.model.entity.InspectionInfo;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.InspectionOption;
import com.dalbevik.patrol.model.entity.InspectionOptionLog;
import com.dalbevik.patrol.model.entity.SiteInfo;
import com.dalbevik.patrol.model.entity.SiteLogInfo;
import com.dalbevik.patrol.model.entity.TaskInfo;

import java.util.ArrayList;

public class SiteLogDao {
    /**
     * Old rows are deleted first, and the rebuild runs in the same transaction, so an exception
     * keeps the previous rows. For a type other than 1 or 5 the rows are deleted, nothing is
     * inserted, and that is committed.
     */
    public synchronized static void saveTaskSiteLogs(TaskInfo task) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        db.beginTransaction();
        try {
            db.delete("site_log", "task_id=?", new String[]{task.task_id + ""});
            if (task.type == 1) {
                // Existing logs are indexed by site_id, and if two share a site the later one
                // wins. Logs for sites no longer on task.path.sites are dropped, since rows are
                // built per path site.
                LongSparseArray<SiteLogInfo> logArray = new LongSparseArray<>();
                for (SiteLogInfo log : task.site_logs) {
                    logArray.put(log.site_id, log);
                }

                for (SiteInfo site : task.path.sites) {
                    SiteLogInfo siteLog = logArray.get(site.id);
                    // Four cases: a site with no log gets a fresh one. A patrolled log
                    // (patrol_stamp > 0) keeps its results but takes current site, inspection and
                    // option data. A skipped log is refreshed from the site. A log neither
                    // patrolled nor skipped is replaced with a fresh one.
                    if (siteLog == null) {
                        siteLog = site.convertLog();
                    } else if (siteLog.patrol_stamp > 0) {
                        siteLog.update(site);

                        LongSparseArray<InspectionInfo> inspectionArray = new LongSparseArray<>();
                        for (InspectionInfo inspection : site.inspections) {
                            inspectionArray.put(inspection.id, inspection);
                        }
                        for (InspectionLog inspectionLog : siteLog.inspection_logs) {
                            InspectionInfo inspection = inspectionArray.get(inspectionLog.inspection_id);
                            // Inspection logs whose inspection is gone from the site, and option
                            // logs whose option is gone, keep their stored values.
                            if (inspection != null) {
                                inspectionLog.update(inspection);

                                LongSparseArray<InspectionOption> optionArray = new LongSparseArray<>();
                                for (InspectionOption option : inspection.options) {
                                    optionArray.put(option.id, option);
                                }
                                for (InspectionOptionLog optionLog : inspectionLog.option_logs) {
                                    InspectionOption option = optionArray.get(optionLog.option_id);
                                    if (option != null) {
                                        optionLog.description = option.description;
                                        optionLog.normal = option.normal;
                                    }
                                }
                            }
                        }
                    } else if (siteLog.skip != null) {
                        siteLog.update(site);
                    } else {
                        siteLog = site.convertLog();
                    }

                    siteLog.canExpand();

                    // The columns copy fields of the log so that queries can filter and sort by
                    // site_index without parsing detail; detail holds the whole log.
                    values.put("task_id", task.task_id);
                    values.put("prescribed_start_stamp", task.prescribed_start_stamp);
                    values.put("prescribed_end_stamp", task.prescribed_end_stamp);
                    values.put("site_id", siteLog.site_id);
                    values.put("site_index", siteLog.site_index);
                    values.put("label_serial_number", siteLog.site_label_serial_number);
                    values.put("qrcode_serial_number", siteLog.site_qrcode_serial_number);
                    values.put("bluetooth_serial_number", siteLog.site_bluetooth_serial_number);
                    values.put("patrol_stamp", siteLog.patrol_stamp);
                    values.put("detail", SafeJsonObject.toJsonString(siteLog));
                    db.insert("site_log", null, values);

                    values.clear();
                }
            } else if (task.type == 5) {
                // A type 5 task always gets at least one site log holding at least one inspection
                // log, so a task sent with none still yields a row. With name "Pump" and an empty
                // remark, both site_name and inspection_name become "Pump". With remark "Check
                // seals", inspection_name takes the remark instead.
                if (task.site_logs == null)
                    task.site_logs = new ArrayList<>();
                if (task.site_logs.isEmpty())
                    task.site_logs.add(new SiteLogInfo());
                for (SiteLogInfo siteLog : task.site_logs) {
                    siteLog.site_name = task.name;
                    if (siteLog.inspection_logs == null)
                        siteLog.inspection_logs = new ArrayList<>();
                    if (siteLog.inspection_logs.isEmpty())
                        siteLog.inspection_logs.add(new InspectionLog());
                    for (InspectionLog inspectionLog : siteLog.inspection_logs) {
                        if (TextUtils.isEmpty(task.remark))
                            inspectionLog.inspection_name = task.name;
                        else
                            inspectionLog.inspection_name = task.remark;
                    }

                    siteLog.canExpand();

                    values.put("task_id", task.task_id);
                    values.put("prescribed_start_stamp", task.prescribed_start_stamp);
                    values.put("prescribed_end_stamp", task.prescribed_end_stamp);
                    values.put("site_id", siteLog.site_id);
                    values.put("site_index", siteLog.site_index);
                    values.put("label_serial_number", siteLog.site_label_serial_number);
                    values.put("qrcode_serial_number", siteLog.site_qrcode_serial_number);
                    values.put("bluetooth_serial_number", siteLog.site_bluetooth_serial_number);
                    values.put("patrol_stamp", siteLog.patrol_stamp);
                    values.put("detail", SafeJsonObject.toJsonString(siteLog));
                    db.insert("site_log", null, values);

                    values.clear();
                }
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes each log's files before the rows, outside a transaction. If parsing or file deletion
     * throws, the cursor is still closed, but the exception propagates and the rows stay.
     */
    public synchronized static void flushTaskSiteLogs(long taskId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from site_log where task_id=? order by site_index", new String[]{taskId + ""});
        try {
            while(cursor.moveToNext()){
                String detail = cursor.getString(cursor.getColumnIndex("detail"));
                SiteLogInfo siteLog = SafeJsonObject.parseObject(detail, SiteLogInfo.class);
                PatrolUtils.deleteLogFiles(siteLog.inspection_logs);
            }
        } finally {
            cursor.close();
        }

        db.delete("site_log", "task_id=?", new String[]{taskId + ""});
    }

    /**
     * 更新任务中指定巡检点的日志详情，返回受影响的行数
     */
    public synchronized static int updateSiteLog(long taskId, SiteLogInfo siteLog) {
        // Only detail is rewritten; patrol_stamp and the serial columns keep what saveTaskSiteLogs
        // stored. Returns 0 when the task has no row for that site.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("detail", SafeJsonObject.toJsonString(siteLog));
        int row = db.update("site_log", values, "task_id=? and site_id=?", new String[]{taskId + "", siteLog.site_id + ""});

        return row;
    }

    /**
     * Works on the database passed in and fills task fields as a side effect. Logs that are
     * patrolled, skipped, pending, pending give nextPatrolPosition 2, and process 1 if it was 0.
     * Logs that are patrolled, skipped leave the position at -1, so omissive becomes 0 and process
     * 4. With no logs, only nextPatrolPosition (-1) is set. Exceptions are printed and the logs
     * read so far are returned.
     */
    public synchronized static ArrayList<SiteLogInfo> loadTaskSiteLogs(SQLiteDatabase db, TaskInfo task) {
        ArrayList<SiteLogInfo> siteLogs = new ArrayList<>();
        Cursor mCursor = null;
        try {
            mCursor = db.rawQuery("select * from site_log where task_id=? order by site_index", new String[]{task.task_id + ""});

            long userMemberId = SharedPrefs.getLong("user_member_id");

            task.nextPatrolPosition = -1;
            while (mCursor.moveToNext()) {
                String detail = mCursor.getString(mCursor.getColumnIndex("detail"));
                SiteLogInfo siteLog = SafeJsonObject.parseObject(detail, SiteLogInfo.class);
                // task_id is taken from the task, not from the JSON.
                siteLog.task_id = task.task_id;
                siteLogs.add(siteLog);

                // Cached patrols are overlaid only for the task's assigned member, and only on
                // logs neither patrolled nor skipped. The overlay runs before the status checks
                // below, so a cached patrol with a stamp counts as patrolled. getUnfinishedPatrol
                // also deletes this task's patrol rows of other users.
                if (userMemberId == task.patrol_member_id) {
                    if (siteLog.patrol_stamp == 0 && siteLog.skip == null) {
                        SiteLogInfo cacheSiteLog = SitePatrolDao.getUnfinishedPatrol(task.task_id, siteLog.site_id);
                        if (cacheSiteLog != null) {
                            siteLog.update(cacheSiteLog);
                        }
                    }
                }
                if (siteLog.patrol_stamp > 0) {
                    if (task.process == 0)
                        task.process = 1;
                    if (siteLog.inspection_problem_count > 0) {
                        if (task.abnormal == 0)
                            task.abnormal = 1;
                    }
                } else if (siteLog.skip != null) {
                } else {
                    if (task.nextPatrolPosition == -1) {
                        // size() - 1 is the index of the log just added; only the first pending
                        // log is recorded.
                        task.nextPatrolPosition = siteLogs.size() - 1;
                    }
                }
            }

            if (!siteLogs.isEmpty() && task.nextPatrolPosition == -1) {
                task.omissive = 0;
                task.process = 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null)
                mCursor.close();
        }

        return siteLogs;
    }

    /*
     * The site_patrol_time rows below: each row is keyed to the signed-in user, org and member
     * read from SharedPrefs, so rows from another account never count for this one.
     */
    public static synchronized long insertSiteLog(SiteLogInfo info, int eventType) {
        // Records one event for the signed-in account and returns the new row id, or -1 if the
        // insert fails.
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
     * Counts this account's rows for the site whose patrol_stamp is after a cutoff in seconds. At
     * 1,000,000 ms the cutoff is (1,000,000 - 300,000) / 1000 = 700, so stamps from 701 up count;
     * stamps must be stored in seconds.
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
     * Becomes true at two events in the window. Patrols one and three minutes ago make it true; if
     * one was six minutes ago the count is 1.
     */
    public static synchronized boolean isPatrolLimited(long siteId, int eventType) {
        return countRecentPatrols(siteId) >= 2;
    }

    /**
     * Takes milliseconds and compares in seconds after integer division, so 90,500 ms becomes 90.
     * Older rows of every account are removed.
     */
    public static synchronized void deleteSiteLogsBefore(long beforeStamp) {
        SQLiteDatabase ds = DatabaseHelper.getInstance().getWritableDatabase();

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
        // max() returns one row even with no matches, so this fallback covers only an empty
        // cursor.
        long stamp = cursor.moveToNext() ? cursor.getLong(0) : 0;
        cursor.close();
        return stamp;
    }
}
