/*
 * Owns the app's SQLite schema through a lazily created singleton SQLiteOpenHelper, which every
 * DAO here fetches with getInstance. onCreate builds every table from scratch. onUpgrade uses a
 * fall-through switch so each known old version runs only the steps after it, and any other
 * version drops and rebuilds everything. cleanOldRecords computes a seven-day cutoff, deletes old
 * site logs right away, then starts cleanExpiredFiles on an io thread. That step clears uploaded
 * media and cache under the work directory and removes tasks older than the cutoff that have no
 * patrol records.
 */
package com.dalbevik.patrol.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dalbevik.libs.utils.AppInitializer;
import com.dalbevik.libs.utils.DbUtils;
import com.dalbevik.libs.utils.FileUtils;
import com.dalbevik.libs.utils.ImageCompressor;
import com.dalbevik.patrol.model.entity.InspectionLog;
import com.dalbevik.patrol.model.entity.SiteFile;
import com.dalbevik.patrol.model.entity.SiteLogInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

/**
 * Process-wide singleton over "dalbevik_patrol.db" at schema version 40. Changing that number runs
 * onUpgrade.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built helper.
     */
    private static volatile DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "dalbevik_patrol.db", null, 40);
    }

    /**
     * The first call reads AppInitializer.appContext, so that context must be set before any DAO
     * runs.
     */
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(AppInitializer.appContext);
                }
            }
        }
        return instance;
    }

    /**
     * 清理已上传的历史文件, 并删除给定时间之前且无巡检记录的任务
     * @param before 时间戳(秒)
     * @return 文件大小
     */
    public Observable<Long> cleanExpiredFiles(long before) {
        // The emitted value is ignored and the captured before is used instead. All work runs on
        // io, and the resulting size is delivered on the main thread.
        return Observable.just(before).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(unused -> {
            /**
             * 获取已经上传的文件路径
             */
            ArrayList<String> allFiles = new ArrayList<>();
            ArrayList<SiteLogInfo> allLogs = SitePatrolDao.getAllPatrolLogs();
            for (SiteLogInfo logInfo : allLogs) {
                for (InspectionLog log : logInfo.inspection_logs) {
                    for (SiteFile siteFile : log.voiceFiles) {
                        // Only files with status 1 and a non-empty path are collected; the same
                        // test applies to video and signature files below.
                        if (siteFile.status == 1 && !TextUtils.isEmpty(siteFile.path)) {
                            allFiles.add(siteFile.path);
                        }
                    }
                    for (SiteFile siteFile : log.videoFiles) {
                        if (siteFile.status == 1 && !TextUtils.isEmpty(siteFile.path)) {
                            // For videos the thumbnail path is collected along with the video
                            // path.
                            allFiles.add(siteFile.thumbnail);
                            allFiles.add(siteFile.path);
                        }
                    }
                    for (SiteFile siteFile : log.signatureFiles) {
                        if (siteFile.status == 1 && !TextUtils.isEmpty(siteFile.path)) {
                            allFiles.add(siteFile.path);
                        }
                    }
                }
            }
            File workDir = FileUtils.getDalbeVikDir(AppInitializer.appContext);
            // The collected paths, the canonical work directory and the flag true go to FileUtils;
            // the long it returns becomes this Observable's value.
            long size = FileUtils.getSizeOrDelete(workDir.getCanonicalPath(), allFiles, true);
            ImageCompressor.create(AppInitializer.appContext, workDir).clearCache();

            // before is in seconds here.
            ArrayList<Long> expiredTaskIds = TaskListDao.findTaskIdsBefore(before);
            for (Long taskId : expiredTaskIds) {
                boolean hasRecord = SitePatrolDao.hasPatrolRecords(taskId);
                // A task that still has any patrol record is kept whole.
                if (hasRecord) {
                    continue;
                }
                // Removes the task from the list cache, the task cache and its site logs, in that
                // order.
                TaskListDao.deleteTaskListItem(taskId);
                TaskDao.deleteTask(taskId);
                SiteLogDao.flushTaskSiteLogs(taskId);
            }
            return size;
        }).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only on a fresh install. Many tables keep a detail text column for the serialized
        // entity, next to the plain columns used for filtering.
        Log.i("result", "创建数据表");
        String sql = "create table organization(user_id integer,organization_id integer,organization_name text,department_id integer,department_name text,member_id integer,role_id integer,service_expire integer,trial integer,employee_number text,point integer,level integer,configurations text)";
        db.execSQL(sql);
        sql = "create table organization_function(organization_id integer,module_id integer,function_id integer,detail text)";
        db.execSQL(sql);

        sql = "create table department(org_id integer,id integer,name text)";
        db.execSQL(sql);

        sql = "create table member(org_id integer,department_id integer,id integer,name text,avatar text,mobile text,sex integer,role_id integer,point integer,level integer,employee_number text)";
        db.execSQL(sql);

        sql = "create table site_group(org_id integer,id integer,name text)";
        db.execSQL(sql);

        sql = "create table inspection(org_id integer,id integer,detail text)";
        db.execSQL(sql);

        sql = "create table site(org_id integer,group_id integer,id integer,name text,label_serial_number text,qrcode_serial_number text,bluetooth_serial_number text,detail text)";
        db.execSQL(sql);

        sql = "create table site_inspection(org_id integer,site_id integer,detail text)";
        db.execSQL(sql);

        sql = "create table device_process(org_id integer,id integer,detail text)";
        db.execSQL(sql);

        //缓存任务列表
        sql = "create table task_list(org_id integer,task_id integer,type integer,process integer,patrol_member_id integer,prescribed_start_stamp integer,prescribed_end_stamp integer,detail text,page integer)";
        db.execSQL(sql);

        //缓存任务
        sql = "create table task(org_id integer,task_id integer,type integer,process integer,patrol_member_id integer,prescribed_start_stamp integer,prescribed_end_stamp integer,detail text)";
        db.execSQL(sql);

        sql = "create table site_log(task_id integer,site_id integer,type integer,label_serial_number text,qrcode_serial_number text,bluetooth_serial_number text,prescribed_start_stamp integer,prescribed_end_stamp integer,patrol_stamp integer,detail text,site_index integer)";
        db.execSQL(sql);

        sql = "create table problem(problem_id integer,status integer,operate_type integer,trace_department_id integer,trace_member_id integer,prescribed_start_stamp integer,prescribed_end_stamp integer,detail text)";
        db.execSQL(sql);

        sql = "create table site_patrol(user_id integer,org_id integer,member_id integer,task_id integer,type integer,site_id integer,patrol_stamp integer,detail text)";
        db.execSQL(sql);

        sql = "create table site_patrol_time(user_id integer,org_id integer,member_id integer,type integer,site_id integer,patrol_stamp integer,patrol_way integer,remark text)";
        db.execSQL(sql);

        sql = "create table comment(user_id integer,org_id integer,problem_id integer,member_id integer,create_time integer,comment_id integer,status integer,detail text)";
        db.execSQL(sql);

        sql = "create table task_alarm(user_id integer,task_id integer,alarm_stamp integer)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("result", "更新数据表---开始---");
        String sql;
        // The cases deliberately have no break, so an old version runs every later step. For
        // example, version 36 creates site_patrol_time, then creates comment and drops
        // problem_list and fix, then stops. newVersion is never read.
        switch (oldVersion) {
            case 31:
            case 32:
            case 33:
            case 34:
                sql = "DROP TABLE IF EXISTS task_status";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS organization";
                db.execSQL(sql);
                sql = "create table organization(user_id integer,organization_id integer,organization_name text,department_id integer,department_name text,member_id integer,role_id integer,service_expire integer,trial integer,employee_number text,point integer,level integer,configurations text)";
                db.execSQL(sql);
            // Version 35 starts here, because organization already has its current columns.
            case 35:
                sql = "create table organization_function(organization_id integer,module_id integer,function_id integer,detail text)";
                db.execSQL(sql);
            case 36:
            case 37:
                sql = "create table site_patrol_time(user_id integer,org_id integer,member_id integer,type integer,site_id integer,patrol_stamp integer,patrol_way integer,remark text)";
                db.execSQL(sql);
            case 38:
            case 39:
                sql = "create table comment(user_id integer,org_id integer,problem_id integer,member_id integer,create_time integer,comment_id integer,status integer,detail text)";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS problem_list";
                db.execSQL(sql);
                sql = "DROP TABLE IF EXISTS fix";
                db.execSQL(sql);
                break;
            default:
                // Any version outside 31–39 loses all local data: every table is dropped and
                // rebuilt by onCreate.
                DbUtils.dropAllTables(db);
                onCreate(db);
                break;
        }
        Log.i("result", "更新数据表---完成---");
    }

    /**
     * Removes only department and member rows for the given org.
     */
    public static void deleteByOrgId(long orgId) {
        DepartmentDao.deleteByOrgId(orgId);
        MemberDao.deleteByOrgId(orgId);
    }

    /**
     * 清理7天之前巡检记录,释放空间
     */
    public void cleanOldRecords() {
        // The cutoff is in seconds: 7 * 3600 * 24 = 604800, so at now = 1,700,000,000 the cutoff
        // is 1,699,395,200.
        long before = System.currentTimeMillis() / 1000 - 7 * 3600 * 24;

        // SiteLogDao takes milliseconds here, hence * 1000, while cleanExpiredFiles below takes
        // seconds.
        SiteLogDao.deleteSiteLogsBefore(before * 1000);

        // The subscription only starts the cleanup; this method returns before files and tasks are
        // removed, and the returned size is not used.
        cleanExpiredFiles(before).subscribe(new photo.picker.http.BaseSubscriber<>());
    }
}
