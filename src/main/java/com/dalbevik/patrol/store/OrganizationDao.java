/*
 * Keeps the signed-in user's memberships in the local organization table, one row per org, with
 * the org summary, department, role, points and configurations flattened into columns.
 * saveUserOrganizations replaces all of a user's rows and also refreshes each org's function list
 * through OrgFunctionDao. The readers rebuild MemberInfo objects and parse configurations back
 * from JSON text. Every query, update and delete is limited to the user id stored under "user_id"
 * in SharedPrefs, and the current org comes from "user_org_id". getFirst and update convert to and
 * from UserOrgMember.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.DepartmentInfo;
import com.dalbevik.patrol.model.entity.MemberInfo;
import com.dalbevik.patrol.model.entity.OrgConfigInfo;
import com.dalbevik.patrol.model.entity.OrgInfo;
import com.dalbevik.patrol.model.entity.UserOrgDetail;
import com.dalbevik.patrol.model.entity.UserOrgMember;

import java.util.ArrayList;

/**
 * 用户机构
 */

public class OrganizationDao {
    /**
     * Replaces every row of this user in one transaction, so a null or empty list clears them all;
     * an exception is printed and the transaction is rolled back. Members missing an organization
     * or department get empty objects assigned, which also changes the caller's objects, so the
     * later reads of their name fields do not fail.
     */
    public synchronized static void saveUserOrganizations(long userId, ArrayList<MemberInfo> members) {
        if (members == null) {
            members = new ArrayList<>();
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("organization", "user_id=?", new String[]{userId + ""});
            ContentValues values = new ContentValues();
            for (MemberInfo member : members) {
                values.put("user_id", userId);
                values.put("organization_id", member.organization_id);
                if (member.organization == null) {
                    member.organization = new OrgInfo();
                }
                values.put("organization_name", member.organization.name);
                values.put("service_expire", member.organization.service_expire);
                values.put("trial", member.organization.trial);
                // Configurations are stored as JSON text and parsed back by getUserOrganizations
                // and getCurrentOrganization.
                values.put("configurations", SafeJsonObject.toJsonString(member.organization.configurations));
                // Functions go to their own table as part of this loop, so each org in the list
                // has its previous functions replaced.
                OrgFunctionDao.saveFunctions(member.organization_id, member.organization.functions);
                values.put("department_id", member.department_id);
                if (member.department == null) {
                    member.department = new DepartmentInfo();
                }
                values.put("department_name", member.department.name);
                values.put("member_id", member.id);
                values.put("role_id", member.role_id);
                values.put("employee_number", member.employee_number);
                values.put("point", member.point);
                values.put("level", member.level);
                db.insert("organization", null, values);
                values.clear();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 当前用户的机构列表
     */
    public static ArrayList<MemberInfo> getUserOrganizations() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Returns an empty list when nothing is stored for the user id in prefs. In each result,
        // organization and department are set, while configurations stays unset when the column is
        // empty or null.
        Cursor cursor = db.rawQuery("select * from organization where user_id=?", new String[]{SharedPrefs.getLong("user_id") + ""});
        ArrayList<MemberInfo> members = new ArrayList<>();
        while (cursor.moveToNext()) {
            MemberInfo member = new MemberInfo();
            member.organization_id = cursor.getLong(cursor.getColumnIndex("organization_id"));
            if (member.organization == null) {
                member.organization = new OrgInfo();
            }
            member.organization.id = member.organization_id;
            member.organization.name = cursor.getString(cursor.getColumnIndex("organization_name"));
            member.organization.service_expire = cursor.getLong(cursor.getColumnIndex("service_expire"));
            member.organization.trial = cursor.getInt(cursor.getColumnIndex("trial"));
            String configurations = cursor.getString(cursor.getColumnIndex("configurations"));
            // TextUtils.isEmpty is true for both null and "", so a row with no stored
            // configurations is not parsed.
            if (!TextUtils.isEmpty(configurations)) {
                member.organization.configurations = SafeJsonObject.parseArray(configurations, OrgConfigInfo.class);
            }
            member.department_id = cursor.getLong(cursor.getColumnIndex("department_id"));
            if (member.department == null) {
                member.department = new DepartmentInfo();
            }
            member.department.id = member.department_id;
            member.department.name = cursor.getString(cursor.getColumnIndex("department_name"));
            member.id = cursor.getLong(cursor.getColumnIndex("member_id"));
            member.role_id = cursor.getLong(cursor.getColumnIndex("role_id"));
            member.employee_number = cursor.getString(cursor.getColumnIndex("employee_number"));
            member.point = cursor.getInt(cursor.getColumnIndex("point"));
            member.level = cursor.getInt(cursor.getColumnIndex("level"));
            members.add(member);
        }
        cursor.close();
        return members;
    }

    /**
     * 是否拥有机构
     */
    public static boolean hasAnyOrganization() {
        // True if the user has at least one stored row.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long userId = SharedPrefs.getLong("user_id");
        Cursor cursor = db.rawQuery("select * from organization where user_id=?", new String[]{userId + ""});
        boolean hasNext = cursor.moveToNext();
        cursor.close();
        return hasNext;
    }

    /**
     * Same check as hasAnyOrganization, narrowed to one org id.
     */
    public static boolean hasOrganization(long organizationId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long userId = SharedPrefs.getLong("user_id");
        Cursor cursor = db.rawQuery("select * from organization where user_id=? and organization_id=?", new String[]{userId + "", organizationId + ""});
        boolean hasNext = cursor.moveToNext();
        cursor.close();
        return hasNext;
    }

    /**
     * Changes only the user's own row whose member_id matches; other users' rows with the same
     * member id are left as they are.
     */
    public static void setEmployeeNumber(long memberId, String employeeNumber) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("employee_number", employeeNumber);
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and member_id=?", new String[]{userId + "", memberId + ""});
    }

    /**
     * 当前机构
     */
    public static MemberInfo getCurrentOrganization() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long userId = SharedPrefs.getLong("user_id");
        long currentOrgId = SharedPrefs.getLong("user_org_id");
        // The ORDER BY key organization_id<>? is 0 for the current org and 1 for the rest, so the
        // current org sorts first. With current org 12 and rows 5, 12 and 30, the keys are 1, 0
        // and 1, and row 12 is returned. When the current org has no row, another org of the user
        // is returned instead; null comes back only when the user has no rows at all.
        Cursor cursor = db.rawQuery("select * from organization where user_id=? ORDER BY organization_id<>?", new String[]{userId + "", currentOrgId + ""});
        if (cursor.moveToNext()) {
            MemberInfo member = new MemberInfo();
            member.organization_id = cursor.getLong(cursor.getColumnIndex("organization_id"));
            if (member.organization == null) {
                member.organization = new OrgInfo();
            }
            member.organization.id = member.organization_id;
            member.organization.name = cursor.getString(cursor.getColumnIndex("organization_name"));
            member.organization.service_expire = cursor.getLong(cursor.getColumnIndex("service_expire"));
            member.organization.trial = cursor.getInt(cursor.getColumnIndex("trial"));
            String configurations = cursor.getString(cursor.getColumnIndex("configurations"));
            if (!TextUtils.isEmpty(configurations)) {
                member.organization.configurations = SafeJsonObject.parseArray(configurations, OrgConfigInfo.class);
            }

            member.department_id = cursor.getLong(cursor.getColumnIndex("department_id"));
            if (member.department == null) {
                member.department = new DepartmentInfo();
            }
            member.department.id = member.department_id;
            member.department.name = cursor.getString(cursor.getColumnIndex("department_name"));
            member.id = cursor.getLong(cursor.getColumnIndex("member_id"));
            member.role_id = cursor.getLong(cursor.getColumnIndex("role_id"));
            member.employee_number = cursor.getString(cursor.getColumnIndex("employee_number"));
            member.point = cursor.getInt(cursor.getColumnIndex("point"));
            member.level = cursor.getInt(cursor.getColumnIndex("level"));

            cursor.close();
            return member;
        }
        cursor.close();
        return null;
    }

    /**
     * 删除机构信息
     */
    public static void removeOrganization(long organizationId) {
        // Only this user's row for the org is removed; the org's rows in organization_function are
        // left in place.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long userId = SharedPrefs.getLong("user_id");
        db.delete("organization", "user_id=? and organization_id=?", new String[]{userId + "", organizationId + ""});
    }

    /**
     * Finds the row by member id, unlike updateRole, which finds it by organization id.
     */
    public static void setMemberRole(long memberId, long roleId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("role_id", roleId);
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and member_id=?", new String[]{userId + "", memberId + ""});
    }

    /**
     * Stores both the department id and name, so reads need no department lookup; department must
     * be non-null.
     */
    public static void setMemberDepartment(long memberId, DepartmentInfo department) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("department_id", department.id);
        values.put("department_name", department.name);
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and member_id=?", new String[]{userId + "", memberId + ""});
    }

    public static void setMemberPointLevel(long memberId, int point, int level) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("point", point);
        values.put("level", level);
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and member_id=?", new String[]{userId + "", memberId + ""});
    }

    /**
     * The string is stored as given, so it must be the JSON array form that parseArray reads back;
     * saveConfigurations serializes a list instead.
     */
    public static void setConfigurations(long memberId, String configurations) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("configurations", configurations);
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and member_id=?", new String[]{userId + "", memberId + ""});
    }

    /**
     * The stored membership of the signed-in user in the given org, or null when there is none.
     */
    public static MemberInfo getOrganization(long organizationId) {
        // A linear scan over all of the user's rows, each fully parsed; returns the first whose
        // organization_id matches.
        for (MemberInfo member : getUserOrganizations()) {
            if (member.organization_id == organizationId) {
                return member;
            }
        }
        return null;
    }

    /**
     * The org's stored configurations; empty when the org is not stored or has none.
     */
    public static ArrayList<OrgConfigInfo> getConfigurations(long organizationId) {
        MemberInfo member = getOrganization(organizationId);
        // getUserOrganizations always sets organization, so only configurations needs the null
        // check.
        if (member == null || member.organization.configurations == null) {
            return new ArrayList<>();
        }
        return member.organization.configurations;
    }

    public static void saveConfigurations(long organizationId, ArrayList<OrgConfigInfo> configurations) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        // Finds the row by org id, not by member id as setConfigurations does.
        values.put("configurations", SafeJsonObject.toJsonString(configurations));
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and organization_id=?", new String[]{userId + "", organizationId + ""});
    }

    /**
     * Alias of removeOrganization; isJoined below likewise aliases hasOrganization.
     */
    public static void delete(long organizationId) {
        removeOrganization(organizationId);
    }

    public static boolean isJoined(long organizationId) {
        return hasOrganization(organizationId);
    }

    /**
     * The current org first, else any other stored org of the user; null when none is left.
     */
    public static UserOrgMember getFirst() {
        // Goes through getCurrentOrganization, so the current-first order applies here too. The
        // department object is shared by reference rather than copied, and only the fields
        // assigned below are carried over.
        MemberInfo member = getCurrentOrganization();
        if (member == null) {
            return null;
        }
        UserOrgMember userOrgMember = new UserOrgMember();
        userOrgMember.organization_id = member.organization_id;
        userOrgMember.organization = new UserOrgDetail();
        userOrgMember.organization.id = member.organization_id;
        userOrgMember.organization.name = member.organization.name;
        userOrgMember.organization.service_expire = member.organization.service_expire;
        userOrgMember.organization.configurations = member.organization.configurations;
        userOrgMember.department_id = member.department_id;
        userOrgMember.department = member.department;
        userOrgMember.level = member.level;
        userOrgMember.role_id = member.role_id;
        userOrgMember.employee_number = member.employee_number;
        userOrgMember.point = member.point;
        return userOrgMember;
    }

    /**
     * Writes the org name, service expiry and configurations of an edited membership back to its
     * row.
     */
    public static void update(UserOrgMember member) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        // member.organization must be non-null; role, department and points keep their stored
        // values.
        values.put("organization_name", member.organization.name);
        values.put("service_expire", member.organization.service_expire);
        values.put("configurations", SafeJsonObject.toJsonString(member.organization.configurations));
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and organization_id=?", new String[]{userId + "", member.organization_id + ""});
    }

    /**
     * Sets the role on this user's row for the given org.
     */
    public static void updateRole(long organizationId, long roleId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("role_id", roleId);
        long userId = SharedPrefs.getLong("user_id");
        db.update("organization", values, "user_id=? and organization_id=?", new String[]{userId + "", organizationId + ""});
    }

    /**
     * Point and level of the signed-in member.
     */
    public static void updateLevel(int point, int level) {
        // The member id comes from "user_member_id" in prefs, so this updates the signed-in
        // member's row through setMemberPointLevel.
        setMemberPointLevel(SharedPrefs.getLong("user_member_id"), point, level);
    }

    /**
     * Reads the user id straight from prefs; no table is queried.
     */
    public static long getCurrentUserId() {
        return SharedPrefs.getLong("user_id");
    }

    public static boolean isLoggedIn() {
        // True when a non-empty token is stored; TextUtils.isEmpty treats a null value like "".
        return !TextUtils.isEmpty(SharedPrefs.getString("user_token"));
    }
}
