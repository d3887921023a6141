/*
 * Stores departments as (org_id, id, name) in the department table, almost always scoped to the
 * current org read from SharedPrefs user_org_id. Writes are upserts: select by org and id, update
 * the name if a row is found, otherwise insert a new row. Reads build DepartmentInfo from the
 * columns. findAllWithMembers and findAllMatching also attach member lists from MemberDao. getAll,
 * put and search only forward to findAll, save and findAllMatching.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;

import java.util.ArrayList;

/**
 * 部门表
 * org_id
 * id 部门id
 * name 部门名称
 */

public class DepartmentDao {

    /**
     * The whole list is saved in one transaction. If any row throws, the exception is logged and
     * the transaction rolls back, so none of the list is saved.
     */
    public static synchronized void saveAll(ArrayList<DepartmentInfo> list) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try{
            long orgId = SharedPrefs.getLong("user_org_id");
            // One ContentValues is reused for every row. It is cleared at the end of each pass, so
            // org_id and id from an insert never leak into the next update.
            ContentValues values = new ContentValues();
            for(DepartmentInfo departmentInfo : list) {
                values.put("name", departmentInfo.name);
                Cursor cursor = db.rawQuery("select id from department where org_id=? and id=?", new String[]{orgId + "", departmentInfo.id + ""});
                if(cursor.moveToNext()) {
                    // An existing row gets only its name changed.
                    db.update("department", values, "org_id=? and id=?", new String[]{orgId + "", departmentInfo.id + ""});
                }   else {
                    // org_id comes from preferences, not from departmentInfo.
                    values.put("org_id", orgId);
                    values.put("id", departmentInfo.id);
                    db.insert("department", null, values);
                }
                cursor.close();
                values.clear();
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            //结束事务，事务的提交或者回滚是依赖于事务成功的标志，若执行setTransactionSuccessful()
            //方法，则事务提交，否则事务会回滚
            db.endTransaction();
        }
    }

    public static ArrayList<DepartmentInfo> findAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from department where org_id=?", new String[]{SharedPrefs.getLong("user_org_id") + ""});
        ArrayList<DepartmentInfo> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            DepartmentInfo info = new DepartmentInfo();
            // Only id and name are filled; org_id is not read back.
            info.id = cursor.getLong(cursor.getColumnIndex("id"));
            info.name = cursor.getString(cursor.getColumnIndex("name"));
            items.add(info);
        }
        cursor.close();
        return items;
    }

    public static String findNameById(long departmentId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from department where org_id=? and id=?", new String[]{SharedPrefs.getLong("user_org_id") + "", departmentId + ""});
        // Returns an empty string, never null, when the department is not found.
        String name = "";
        if(cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();
        return name;
    }

    public static ArrayList<DepartmentInfo> findAllWithMembers() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Ordered by id, so the list order is stable.
        Cursor cursor = db.rawQuery("select * from department where org_id=? order by id", new String[]{SharedPrefs.getLong("user_org_id") + ""});
        ArrayList<DepartmentInfo> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            DepartmentInfo info = new DepartmentInfo();
            info.id = cursor.getLong(cursor.getColumnIndex("id"));
            info.name = cursor.getString(cursor.getColumnIndex("name"));
            // Runs one MemberDao query per department.
            info.members = MemberDao.getMembersByDepartment(info.id);
            items.add(info);
        }
        cursor.close();
        return items;
    }

    public static void deleteByOrgId(long orgId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("department", "org_id=?", new String[]{orgId + ""});
    }

    public static boolean existsByName(String departmentName) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Exact name match, within the current org only.
        Cursor cursor = db.rawQuery("select * from department where org_id=? and name=?", new String[]{SharedPrefs.getLong("user_org_id") + "", departmentName});
        boolean exists = false;
        if(cursor.moveToNext()) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Same upsert as one pass of saveAll, but without a transaction.
     */
    public static synchronized void save(DepartmentInfo departmentInfo) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select id from department where org_id=? and id=?", new String[]{orgId + "", departmentInfo.id + ""});
        ContentValues values = new ContentValues();
        values.put("name", departmentInfo.name);
        if(cursor.moveToNext()) {
            db.update("department", values, "org_id=? and id=?", new String[]{orgId + "", departmentInfo.id + ""});
        }   else {
            values.put("org_id", orgId);
            values.put("id", departmentInfo.id);
            db.insert("department", null, values);
        }
        cursor.close();
    }

    /**
     * 根据成员名称查询各部门下匹配的成员列表
     * @param memberName 成员名称
     * @return 部门列表
     */
    public static ArrayList<DepartmentInfo> findAllMatching(String memberName) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from department where org_id=? order by id", new String[]{SharedPrefs.getLong("user_org_id") + ""});
        ArrayList<DepartmentInfo> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            DepartmentInfo info = new DepartmentInfo();
            info.id = cursor.getLong(cursor.getColumnIndex("id"));
            info.name = cursor.getString(cursor.getColumnIndex("name"));
            // The member search runs for every department before the name filter is checked.
            info.members = MemberDao.searchMembers(info.id , memberName);
            // With an empty name, every department is kept and needExpand is not touched. With a
            // name, departments with no matching member are dropped. For example, if "Li" matches
            // only in department 3, the list holds just that department with needExpand true.
            if (!TextUtils.isEmpty(memberName)) {
                if (info.members.isEmpty()) {
                    continue;
                } else  {
                    info.needExpand = true;
                }
            }
            items.add(info);
        }
        cursor.close();
        return items;
    }

    /**
     * 删除所有部门
     */
    public static void deleteAll() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Deletes only the current org's departments, not the whole table.
        db.delete("department", "org_id=?", new String[]{SharedPrefs.getLong("user_org_id") + ""});
    }

    public static void deleteById(long departmentId) {
        // An id of 0 is ignored and nothing is deleted.
        if (departmentId == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("department", "org_id=? and id=?", new String[]{SharedPrefs.getLong("user_org_id") + "", departmentId + ""});
    }

    public static void updateName(long departmentId, String departmentName) {
        if (departmentId == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", departmentName);
        // Unlike deleteById, this matches on id alone, so every org's row with that id is renamed.
        db.update("department", values, "id=?", new String[]{departmentId + ""});
    }

    public static ArrayList<DepartmentInfo> getAll() {
        return findAll();
    }

    /**
     * Wraps the two values in a DepartmentInfo so the upsert in save applies.
     */
    public static void put(long departmentId, String departmentName) {
        DepartmentInfo departmentInfo = new DepartmentInfo();
        departmentInfo.id = departmentId;
        departmentInfo.name = departmentName;
        save(departmentInfo);
    }

    public static ArrayList<DepartmentInfo> search(String memberName) {
        return findAllMatching(memberName);
    }
}
