/*
 * Stores, per organization, the function permissions it has been granted, and answers whether the
 * current org has a given module. saveFunctions replaces an org's whole set at once, while
 * hasFunctionModule queries by the org id kept under "user_org_id" in SharedPrefs.
 */
package com.dalbevik.patrol.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevik.libs.utils.SafeJsonObject;
import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.FunctionInfo;

import java.util.ArrayList;

/**
 * 机构功能权限
 */

public class OrgFunctionDao {
    /**
     * Deletes the org's rows and inserts the new list inside one transaction, so a null or empty
     * list leaves the org with no functions, and a failure rolls back to the old set. When called
     * from OrganizationDao.saveUserOrganizations, it runs as a nested transaction inside that one.
     */
    public synchronized static void saveFunctions(long organizationId, ArrayList<FunctionInfo> functions) {
        if (functions == null) {
            functions = new ArrayList<>();
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("organization_function", "organization_id=?", new String[]{organizationId + ""});
            ContentValues values = new ContentValues();
            for (FunctionInfo function : functions) {
                values.put("organization_id", organizationId);
                values.put("module_id", function.module_id);
                values.put("function_id", function.id);
                values.put("detail", SafeJsonObject.toJsonString(function));
                db.insert("organization_function", null, values);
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
     * 拥有功能
     */
    public static boolean hasFunctionModule(long moduleId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long orgId = SharedPrefs.getLong("user_org_id");
        Cursor cursor = db.rawQuery("select * from organization_function where organization_id=? and module_id=?", new String[]{orgId + "", moduleId + ""});
        // True when at least one function row of this module exists for the current org.
        boolean hasNext = cursor.moveToNext();
        cursor.close();
        return hasNext;
    }
}
