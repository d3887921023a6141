/*
 * Caches organization members in the local member table, keyed by member id and tagged with the
 * org id stored under "user_org_id" in SharedPrefs. saveMembers flattens a department list into
 * upserts, the readers turn rows back into MemberInfo objects, and each setter or delete changes
 * rows with a single statement. Listing, searching and clearCurrentOrg are limited to the current
 * org, read from prefs at call time. Lookups and updates by member id or department id match rows
 * in any org. The four short methods at the end delegate to the named ones.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.MemberInfo;

import java.util.ArrayList;

/**
 * 成员信息
 */

public class MemberDao {

    /**
     * Upserts every member of every department in one transaction: an id already stored gets an
     * update, a new one an insert, and rows absent from the list stay as they are. Any exception
     * is printed, and the transaction then ends without being marked successful, so the whole
     * batch is rolled back. The method is synchronized on the class, so two batch saves do not
     * interleave.
     */
    public synchronized static void saveMembers(ArrayList<DepartmentInfo> departments) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            long orgId = SharedPrefs.getLong("user_org_id");
            ContentValues values = new ContentValues();
            for (DepartmentInfo department : departments) {
                for (MemberInfo member : department.members) {
                    // One ContentValues is reused for all members, so it is cleared at the end of
                    // each pass; without that, fields of the previous member would carry into the
                    // next row.
                    values.put("org_id", orgId);
                    values.put("department_id", department.id);
                    values.put("name", member.name);
                    values.put("mobile", member.mobile);
                    values.put("avatar", member.avatar);
                    values.put("sex", member.sex);
                    values.put("role_id", member.role_id);
                    values.put("point", member.point);
                    values.put("level", member.level);
                    values.put("employee_number", member.employee_number);

                    Cursor cursor = db.rawQuery("select id from member where id=?", new String[]{member.id + ""});
                    if (cursor.moveToNext()) {
                        db.update("member", values, "id=?", new String[]{member.id + ""});
                    } else {
                        // The id is added only for inserts; an update finds the row by id in its
                        // where clause and leaves the key as it is.
                        values.put("id", member.id);
                        db.insert("member", null, values);
                    }
                    cursor.close();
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
     * Deletes the members of the org passed in, whereas clearCurrentOrg reads the org from prefs.
     */
    public static void deleteByOrgId(long orgId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("member", "org_id=?", new String[]{orgId + ""});
    }

    /**
     * Returns null when no row has this id. The lookup is not limited to the current org, and
     * department_id is taken from the stored row.
     */
    public static MemberInfo getMemberById(long id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from member where id=?", new String[]{id + ""});
        MemberInfo member = null;
        if (cursor.moveToNext()) {
            member = new MemberInfo();
            member.id = id;
            member.name = cursor.getString(cursor.getColumnIndex("name"));
            member.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            member.sex = cursor.getInt(cursor.getColumnIndex("sex"));
            member.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            member.department_id = cursor.getLong(cursor.getColumnIndex("department_id"));
            member.role_id = cursor.getLong(cursor.getColumnIndex("role_id"));
            member.point = cursor.getInt(cursor.getColumnIndex("point"));
            member.level = cursor.getInt(cursor.getColumnIndex("level"));
            member.employee_number = cursor.getString(cursor.getColumnIndex("employee_number"));
        }
        cursor.close();
        return member;
    }

    /**
     * Lists the current org's members in one department, or an empty list when none match.
     * department_id is set from the argument, which equals the stored value because the query
     * filters on it.
     */
    public static ArrayList<MemberInfo> getMembersByDepartment(long departmentId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select * from member where org_id=? and department_id=?", new String[]{orgId + "", departmentId + ""});
        ArrayList<MemberInfo> members = new ArrayList<>();
        while (cursor.moveToNext()) {
            MemberInfo member = new MemberInfo();
            member.id = cursor.getLong(cursor.getColumnIndex("id"));
            member.name = cursor.getString(cursor.getColumnIndex("name"));
            member.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            member.sex = cursor.getInt(cursor.getColumnIndex("sex"));
            member.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            member.department_id = departmentId;
            member.role_id = cursor.getLong(cursor.getColumnIndex("role_id"));
            member.point = cursor.getInt(cursor.getColumnIndex("point"));
            member.level = cursor.getInt(cursor.getColumnIndex("level"));
            member.employee_number = cursor.getString(cursor.getColumnIndex("employee_number"));
            members.add(member);
        }
        cursor.close();
        return members;
    }

    /**
     * 清空成员的部门
     */
    public static void clearDepartment(long departmentId) {
        // Zero is skipped, so members already without a department (stored as 0) are never
        // matched. For department 7, every row with department_id 7, in any org, is moved to 0.
        if (departmentId == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("department_id", 0);
        db.update("member", values, "department_id=?", new String[]{departmentId + ""});
    }

    /**
     * 设置成员身份
     */
    public static void setMemberRole(long memberId, long roleId) {
        // Only the member table is changed; the signed-in user's row in the organization table has
        // its own setters in OrganizationDao.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("role_id", roleId);
        db.update("member", values, "id=?", new String[]{memberId + ""});
    }

    /**
     * 清除当前机构所有成员
     */
    public static void clearCurrentOrg() {
        // The org id is read from prefs at call time, so calling this after that key has changed
        // clears the new org instead of the old one.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        db.delete("member", "org_id=?", new String[]{orgId + ""});
    }

    /**
     * 删除成员
     */
    public static void deleteMember(long memberId) {
        // Deletes every row with this id; saveMembers updates rather than inserts when it finds an
        // id already stored.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("member", "id=?", new String[]{memberId + ""});
    }

    /**
     * 搜索成员
     */
    public static ArrayList<MemberInfo> searchMembers(long departmentId, String keywords) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        // The keywords are wrapped in %, so the name can match anywhere: "li" becomes "%li%" and
        // matches both "Lina" and "Ali", since SQLite LIKE ignores ASCII case by default. A % or _
        // inside the keywords also acts as a wildcard.
        Cursor cursor = db.rawQuery("select * from member where org_id=? and department_id=? and name like ?", new String[]{orgId + "", departmentId + "", "%" + keywords + "%"});
        ArrayList<MemberInfo> members = new ArrayList<>();
        while (cursor.moveToNext()) {
            MemberInfo member = new MemberInfo();
            member.id = cursor.getLong(cursor.getColumnIndex("id"));
            member.name = cursor.getString(cursor.getColumnIndex("name"));
            member.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            member.sex = cursor.getInt(cursor.getColumnIndex("sex"));
            member.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
            member.department_id = departmentId;
            member.role_id = cursor.getLong(cursor.getColumnIndex("role_id"));
            member.point = cursor.getInt(cursor.getColumnIndex("point"));
            member.level = cursor.getInt(cursor.getColumnIndex("level"));
            member.employee_number = cursor.getString(cursor.getColumnIndex("employee_number"));
            members.add(member);
        }
        cursor.close();
        return members;
    }

    /**
     * 设置成员部门
     */
    public static void setMemberDepartment(long memberId, long departmentId) {
        // Unlike clearDepartment, a departmentId of 0 is written as given, which detaches only
        // this member.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("department_id", departmentId);
        db.update("member", values, "id=?", new String[]{memberId + ""});
    }

    /**
     * Same as getMemberById; the three methods below are likewise thin aliases of deleteMember,
     * setMemberRole and setMemberDepartment.
     */
    public static MemberInfo getMember(long id) {
        return getMemberById(id);
    }

    public static void delete(long memberId) {
        deleteMember(memberId);
    }

    public static void updateRole(long memberId, long roleId) {
        setMemberRole(memberId, roleId);
    }

    public static void updateDepartment(long memberId, long departmentId) {
        setMemberDepartment(memberId, departmentId);
    }
}
